/*
 * Screen for an optional one-time purchase: it connects to the store through DestekOl, lists the
 * offered products as buttons and shows a thank-you panel with a badge once a purchase is known.
 * DestekOl.baslat takes a callback that is moved onto the UI thread and handed to goster. bitir in
 * onDestroy ends that session. A purchase result is stored through DestekOl.kaydet into Ayarlar
 * before the panel reads the level back, and a web button opens DestekOl.WEB as a fallback.
 */
package tr.lanritia.teslamirror

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import tr.lanritia.teslamirror.databinding.ActivityDestekolBinding
import tr.lanritia.teslamirror.gorsel.Kenarlar

/** Gönüllü, tek seferlik destek ekranı; hiçbir özellik desteğe bağlı değildir. */
class DestekOlActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDestekolBinding

    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        binding = ActivityDestekolBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Kenarlar.uygula(binding.root)

        // A stored level above 0 shows the panel at once, before the store answers, with the
        // wording for an earlier supporter.
        val derece = Ayarlar(this).destekDerece
        if (derece > 0) tesekkurGoster(derece, yeni = false)
        binding.durum.text = "Mağazaya bağlanılıyor…"
        binding.btnGeriYukle.setOnClickListener {
            binding.durum.text = "Önceki destekler aranıyor…"
            // This only starts a query; its answer arrives later through the callback given to
            // baslat.
            DestekOl.geriYukle()
        }
        binding.btnWeb.setOnClickListener {
            try {
                // When no app can open the link, the address is shown as text instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DestekOl.WEB)))
            } catch (e: ActivityNotFoundException) {
                binding.durum.text = "Tarayıcı açılamadı. Adres: ${DestekOl.WEB}"
            }
        }
        binding.btnKapat.setOnClickListener { finish() }
        // Billing callbacks may arrive on another thread.
        DestekOl.baslat(this) { sonuc -> runOnUiThread { goster(sonuc) } }
    }

    override fun onDestroy() {
        // bitir runs before super.onDestroy, so the store session started in onCreate ends
        // together with the screen.
        DestekOl.bitir()
        super.onDestroy()
    }

    private fun goster(sonuc: DestekOl.Sonuc) {
        when (sonuc) {
            is DestekOl.Sonuc.Hazir -> urunleriGoster(sonuc.urunler)
            is DestekOl.Sonuc.Destekci -> {
                // The level shown is read back from Ayarlar after kaydet, so the panel shows the
                // stored value rather than the raw result.
                val ayar = Ayarlar(this)
                DestekOl.kaydet(ayar, sonuc.urun, sonuc.derece)
                tesekkurGoster(ayar.destekDerece, sonuc.yeni)
                binding.durum.text = if (sonuc.yeni) "Desteğin ulaştı." else "Desteğin bu hesapta kayıtlı."
            }
            is DestekOl.Sonuc.Hata -> binding.durum.text = sonuc.mesaj
            // Vazgecildi is an object, so it is matched by equality instead of with is.
            DestekOl.Sonuc.Vazgecildi -> binding.durum.text = "Ödemeden vazgeçildi; hiçbir ücret alınmadı."
        }
    }

    private fun urunleriGoster(urunler: List<ProductDetails>) {
        // Old buttons are removed first, so a repeated Hazir result does not add them twice.
        binding.basamakKutu.removeAllViews()
        // An empty list means store payment is not available here; the text points to the web
        // button and no product buttons are added.
        if (urunler.isEmpty()) {
            binding.durum.text = "Bu cihazda mağaza üzerinden ödeme şu an kullanılamıyor. " +
                "İstersen aşağıdaki web düğmesiyle destek olabilirsin."
            return
        }
        binding.durum.text = "Tek seferlik; abonelik değil. Destek olmasan da her özellik açık kalır."
        for (u in urunler) {
            binding.basamakKutu.addView(Button(this).apply {
                // The label is the name and the formatted price; a product without one-time offer
                // details shows no price.
                text = "${u.name}  ·  ${u.oneTimePurchaseOfferDetails?.formattedPrice ?: ""}"
                isAllCaps = false
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // this@DestekOlActivity is needed because inside apply, this refers to the Button.
                setOnClickListener { DestekOl.satinAl(this@DestekOlActivity, u.productId) }
            })
        }
    }

    /**
     * yeni changes only the opening words; the badge name comes from DestekOl.rozet for the given
     * level.
     */
    private fun tesekkurGoster(derece: Int, yeni: Boolean) {
        binding.tesekkurKutu.visibility = View.VISIBLE
        binding.tesekkurBaslik.text = "★  ${DestekOl.rozet(derece)}"
        binding.tesekkurYazi.text = (if (yeni) "Çok teşekkürler! " else "Teşekkürler! ") +
            "«${DestekOl.rozet(derece)}» rozetin ana ekranda görünecek. " +
            "OZEA Radar herkes için ücretsiz kalıyor; desteğin onu ayakta tutuyor."
    }
}
