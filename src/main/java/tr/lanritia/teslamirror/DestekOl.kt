/*
 * Wraps a Google Play BillingClient for one-time INAPP products. baslat connects, then queries
 * product details and silently replays owned purchases. satinAl launches a purchase using the
 * details cached by that query. Both new purchases and history pass through isle, which
 * acknowledges the purchase if needed and reports a Destekci result. Every outcome reaches the
 * caller only through the dinleyici callback, so baslat must run before satinAl or geriYukle, and
 * bitir clears both the callback and the client. sessizGeriYukle uses its own short-lived client
 * and saves the highest owned level through kaydet instead of the callback.
 */
package tr.lanritia.teslamirror

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/*
 * Play Billing üzerinden tek seferlik destek ürünleri: ürün sorgusu,
 * satın alma, onay ve geçmişten geri yükleme.
 */
object DestekOl {

    /** Play'deki ürün IDleri. */
    const val KAHVE = "destek_kahve"
    const val YEMEK = "destek_yemek"
    const val DESTEKCI = "destek_destekci"
    const val MELEK = "destek_melek"

    /** Web yedeği. */
    const val WEB = "https://destek.example/destekol.html"

    /**
     * This order fixes the order of products inside Hazir, because urunleriSor maps over this list
     * rather than over what Play returns.
     */
    val URUNLER = listOf(KAHVE, YEMEK, DESTEKCI, MELEK)

    sealed class Sonuc {
        /** Ürünler Play'den geldi (liste boş olabilir). */
        data class Hazir(val urunler: List<ProductDetails>) : Sonuc()
        // derece equals derece(urun), from 1 to 4. yeni is true for purchases arriving through the
        // purchase listener and false when replayed from history.
        data class Destekci(val urun: String, val derece: Int, val yeni: Boolean) : Sonuc()
        data class Hata(val mesaj: String) : Sonuc()
        object Vazgecildi : Sonuc()
    }

    /** Ürünün destek derecesi; bilinmeyen ürün 0. */
    fun derece(urun: String): Int = when (urun) {
        KAHVE -> 1
        YEMEK -> 2
        DESTEKCI -> 3
        MELEK -> 4
        else -> 0
    }

    /**
     * Levels 4 and above share one label, levels 1 to 3 share another, and 0 or below gives an
     * empty string. For example, derece(MELEK) is 4, which takes the first branch.
     */
    fun rozet(derece: Int): String = when {
        derece >= 4 -> "Melek Yatırımcı"
        derece == 3 -> "Destekçi"
        derece == 2 -> "Destekçi"
        derece == 1 -> "Destekçi"
        else -> ""
    }

    private var istemci: BillingClient? = null
    /**
     * Only a successful product query fills this map, keyed by productId. Until it holds the
     * requested product, satinAl answers with Hata.
     */
    private var detaylar: Map<String, ProductDetails> = emptyMap()

    @Volatile var kullanilabilir = false
        private set

    /** Sonuç dinleyicisi; baslat ile bağlanır, bitir ile kalkar. */
    internal var dinleyici: ((Sonuc) -> Unit)? = null

    fun baslat(ctx: Context, geri: (Sonuc) -> Unit) {
        dinleyici = geri
        // A ready client is reused and only the products are queried again. Calling baslat again
        // swaps the callback and refreshes Hazir, but it does not replay history.
        if (istemci?.isReady == true) {
            urunleriSor(); return
        }
        val c = BillingClient.newBuilder(ctx.applicationContext)
            .setListener { r, liste -> satinAlmaGeldi(r, liste) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build()
            )
            .build()
        // The client is stored before startConnection so that urunleriSor and geriYukle, called
        // from the setup callback, can find it.
        istemci = c
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                kullanilabilir = r.responseCode == BillingClient.BillingResponseCode.OK
                if (kullanilabilir) {
                    urunleriSor()
                    geriYukle(sessiz = true) // açılışta sahip geçmişi kendiliğinden
                } else {
                    Gunluk.yaz("destek: Play bağlantısı yok (${r.responseCode})")
                    // A failed setup still sends an empty Hazir, so a caller waiting for products
                    // gets an answer.
                    dinleyici?.invoke(Sonuc.Hazir(emptyList()))
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is cleared here. After a disconnect isReady is false, so the next
                // baslat builds a new client.
                kullanilabilir = false
            }
        })
    }

    fun bitir() {
        dinleyici = null
        // The call is wrapped so that a throwing endConnection still leaves istemci null.
        try { istemci?.endConnection() } catch (_: Exception) {}
        istemci = null
    }

    private fun urunleriSor() {
        val c = istemci ?: return
        val liste = URUNLER.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        c.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(liste).build()
        ) { r, sonuc ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                Gunluk.hata("destek: ürünler alınamadı (${r.responseCode} ${r.debugMessage})")
                dinleyici?.invoke(Sonuc.Hazir(emptyList()))
            } else {
                // Products that Play does not return are simply left out. For example, if only
                // MELEK and KAHVE come back, Hazir holds KAHVE then MELEK.
                detaylar = sonuc.getProductDetailsList().associateBy { it.productId }
                // URUNLER sırasıyla teslim.
                val tam = URUNLER.mapNotNull { detaylar[it] }
                dinleyici?.invoke(Sonuc.Hazir(tam))
            }
        }
    }

    /** Play ödeme ekranını aç. */
    fun satinAl(a: Activity, urun: String) {
        val c = istemci
        val det = detaylar[urun]
        // This branch is reached before baslat, after bitir, or for a product that the last query
        // did not return.
        if (c == null || det == null) {
            dinleyici?.invoke(Sonuc.Hata("Ürün hazır değil"))
            return
        }
        val akis = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(det).build()
                )
            ).build()
        val r = c.launchBillingFlow(a, akis)
        // Only a launch failure is reported here. The purchase outcome arrives later through
        // satinAlmaGeldi.
        if (r.responseCode != BillingClient.BillingResponseCode.OK) {
            dinleyici?.invoke(Sonuc.Hata("Ödeme ekranı açılamadı (${r.responseCode})"))
        }
    }

    /** Geçmiş satın almaları sorgula; sessiz ise hata bildirilmez. */
    fun geriYukle(sessiz: Boolean = false) {
        val c = istemci ?: return
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
        ) { r, liste ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                if (!sessiz) dinleyici?.invoke(Sonuc.Hata("Geçmiş alınamadı (${r.responseCode})"))
                return@queryPurchasesAsync
            }
            var bulundu = false
            // Every qualifying purchase is processed, so one Destekci result may arrive per owned
            // product. bulundu only records whether any purchase qualified.
            for (p in liste) if (isle(p, yeni = false)) bulundu = true
            if (!bulundu && !sessiz) {
                dinleyici?.invoke(Sonuc.Hata("Bu hesapta destek kaydı yok"))
            }
        }
    }

    private fun satinAlmaGeldi(r: BillingResult, liste: List<Purchase>?) {
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list delivers nothing.
                liste?.forEach { isle(it, yeni = true) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                dinleyici?.invoke(Sonuc.Vazgecildi)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                // Zaten sahip — geçmişten yeniden işlenir.
                geriYukle(sessiz = true)
            else -> dinleyici?.invoke(Sonuc.Hata("Ödeme tamamlanmadı (${r.responseCode})"))
        }
    }

    private fun isle(p: Purchase, yeni: Boolean): Boolean {
        // A pending purchase is neither acknowledged nor reported, and the method returns false.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return false
        // The first product with a nonzero derece is chosen. A purchase containing only unknown
        // products returns false.
        val urun = p.products.firstOrNull { derece(it) > 0 } ?: return false
        // The acknowledgement runs asynchronously and a failure is only logged. The Destekci
        // result below is sent without waiting for it.
        if (!p.isAcknowledged) {
            istemci?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(p.purchaseToken).build()
            ) { ack ->
                if (ack.responseCode != BillingClient.BillingResponseCode.OK) {
                    Gunluk.hata("destek: onaylanamadı (${ack.responseCode}) — Play iade edebilir")
                }
            }
        }
        dinleyici?.invoke(Sonuc.Destekci(urun, derece(urun), yeni))
        return true
    }

    /**
     * Ekran dışı tek seferlik yoklama: sahip olunan en yüksek destek
     * ayarlara kaydedilir, ardından bağlantı kapatılır.
     */
    fun sessizGeriYukle(ctx: Context) {
        // This method touches neither istemci nor dinleyici, so it works without baslat and leaves
        // any open client alone.
        val ayar = Ayarlar(ctx)
        val c = BillingClient.newBuilder(ctx.applicationContext)
            .setListener { _, _ -> } // yoklamada satın alma rolümüz yok
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            ).build()
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    try { c.endConnection() } catch (_: Exception) {}
                    return
                }
                c.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build()
                ) { pr, liste ->
                    if (pr.responseCode == BillingClient.BillingResponseCode.OK) {
                        for (p in liste) {
                            if (p.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                            // The selection rule matches isle, but nothing is acknowledged here.
                            // Because kaydet keeps only the highest level, the order of the loop
                            // does not change the outcome.
                            val urun = p.products.firstOrNull { derece(it) > 0 } ?: continue
                            kaydet(ayar, urun, derece(urun))
                        }
                    }
                    // The connection is closed whether or not the query succeeded.
                    try { c.endConnection() } catch (_: Exception) {}
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Dereceyi yalnızca artır. */
    fun kaydet(ayar: Ayarlar, urun: String, derece: Int) {
        // The comparison is strictly greater. With 3 stored, an owned level of 2 changes nothing,
        // while 4 replaces both the level and the product. destekTarih is set only while it is
        // still 0, so it keeps the time of the first save.
        if (derece > ayar.destekDerece) {
            ayar.destekDerece = derece
            ayar.destekUrun = urun
            if (ayar.destekTarih == 0L) ayar.destekTarih = System.currentTimeMillis()
        }
    }
}
