/*
 * Runs the main screen, which shows the status card, counters, radar summary, alert history and
 * cards that appear only in certain states. onCreate sets up the binding, settings, history stores
 * and click handlers. While the activity is resumed, the nabiz runnable calls tazele every 1.5
 * seconds. tazele reads shared state from Kurulum, UyariGecmisi, RadarGozcusu, MapsUyariServisi
 * and Guncelleme and rewrites every section of the screen. The extra cards are built as views in
 * code, and each pass empties their container before filling it again. sonGorulenUyari and sonPano
 * carry state from one pass to the next: the first decides whether to pulse the counter, and the
 * second stops the clipboard card from reappearing.
 */
package tr.lanritia.teslamirror

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import tr.lanritia.teslamirror.databinding.ActivityMainBinding
import tr.lanritia.teslamirror.gorsel.Kenarlar
import tr.lanritia.teslamirror.gorsel.RadarGorunumu
import tr.lanritia.teslamirror.uyari.HedefGecmisi
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.Parlaklik
import tr.lanritia.teslamirror.uyari.RadarGozcusu
import tr.lanritia.teslamirror.uyari.UyariGecmisi

/**
 * Ana ekran: durum kartı, sayılar, radar özeti, geçmiş ve duruma göre açılan kartlar.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener, post or nabiz run can use it, because every one of
     * them goes through b.
     */
    private lateinit var b: ActivityMainBinding
    private lateinit var ayar: Ayarlar

    /**
     * Time of the newest alert already seen by this activity instance. Below zero means the first
     * pass has not run yet, so that pass only records a baseline and plays no animation; with an
     * empty history the baseline is zero.
     */
    private var sonGorulenUyari = -1L

    /** Son gösterdiğimiz pano konumu — aynı yer için ikinci kez sormayalım. */
    private var sonPano: String? = null

    /** Ekran açıkken her 1,5 saniyede bir her şeyi tazeler. */
    private val nabiz = object : Runnable {
        // Calls tazele and then posts itself again, so the loop keeps running until onPause
        // removes it.
        override fun run() {
            tazele()
            // The next run is posted only after tazele finishes, so the gap between runs is 1500
            // ms plus the time the refresh takes, not a fixed rate.
            b.root.postDelayed(this, 1500)
        }
    }

    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Kenarlar.uygula(b.root)
        ayar = Ayarlar(this)

        // The history stores and notification channels are set up here, before onResume runs the
        // first tazele that reads them.
        UyariGecmisi.kur(this)
        HedefGecmisi.kur(this)
        Guncelleme.kanaliKur(this)
        Destek.kanaliKur(this)

        // Runs the automatic update check without the manual flag that guncellemeyiDenetle passes.
        Guncelleme.bak(this)

        // Restores DestekOl state without showing anything, so destegiGoster can read
        // ayar.destekDerece later.
        DestekOl.sessizGeriYukle(this)

        b.btnAyarlar.setOnClickListener { startActivity(Intent(this, AyarlarActivity::class.java)) }

        surumRozetiYaz()
        b.surumRozet.setOnClickListener { guncellemeyiDenetle() }

        b.btnKurulum.setOnClickListener { kurulumuAc() }
        b.btnHaritalar.setOnClickListener { haritalariAc() }

        // Radar uyarılarını buradan hızlıca açıp kapatmak için.
        b.radarHizli.setOnCheckedChangeListener { _, acik ->
            if (acik != ayar.radarAcik) {
                // The check above stops a feedback loop. radarOzetiYaz sets isChecked from
                // ayar.radarAcik, which fires this listener with a value already equal to the
                // setting, so nothing is written and no extra tazele runs.
                ayar.radarAcik = acik
                tazele()
            }
        }

        // Son 20 dakikadaki en fazla iki uyarıyı radarda yeniden göster.
        b.root.post {
            // Keeps alerts newer than 20 minutes, sorts them oldest first and keeps the last two.
            // For example, with alerts 5, 10 and 30 minutes old, the 10-minute one is shown and
            // then the 5-minute one, so the newest plays last.
            val an = System.currentTimeMillis()
            UyariGecmisi.sonKayitlar()
                .filter { an - it.an < 20 * 60_000L }
                .sortedBy { it.an }
                .takeLast(2)
                .forEach { b.radar.uyariGoster(it.tur) }
        }

        // Only on first launch. The post lets onCreate finish before the setup screen opens.
        if (!ayar.kurulumGosterildi) b.root.post { kurulumuAc() }
    }

    override fun onResume() {
        super.onResume()
        Parlaklik.geriVer(this)
        // Refreshes at once so the screen is current on return, then the nabiz loop continues
        // every 1.5 seconds.
        tazele()
        b.root.postDelayed(nabiz, 1500)
        // The support reminder waits 900 ms, after the first refresh has drawn the screen.
        b.root.postDelayed({ DestekHatirlatici.gerekirseSor(this) }, 900L)
    }

    override fun onPause() {
        // Stops the refresh loop while the screen is not visible. Without this, nabiz would keep
        // posting itself after the activity is paused.
        b.root.removeCallbacks(nabiz)
        super.onPause()
    }

    private fun kurulumuAc() =
        startActivity(Intent(this, KurulumActivity::class.java))

    private fun surumRozetiYaz() {
        // When Guncelleme reports a ready version, the badge shows it in the accent color.
        // Otherwise it shows the fixed version label in the faded color.
        val hazir = Guncelleme.hazirSurum
        if (hazir != null) {
            b.surumRozet.text = "▲ $hazir hazır"
            b.surumRozet.setTextColor(getColor(R.color.vurgu))
        } else {
            b.surumRozet.text = "v1.0.43"
            b.surumRozet.setTextColor(getColor(R.color.yazi_soluk))
        }
    }

    /** Elle güncelleme denetimi; sonuç bir iletişim kutusunda gösterilir. */
    private fun guncellemeyiDenetle() {
        b.surumRozet.text = "denetleniyor…"
        // Disabled so a second tap cannot start another check. The callback enables it again.
        b.surumRozet.isEnabled = false
        // Passes true for a manual check. The callback rewrites the badge, refreshes the screen
        // and shows the result text in a dialog.
        Guncelleme.bak(this, true) { sonuc ->
            b.surumRozet.isEnabled = true
            surumRozetiYaz()
            tazele()
            uyar(sonuc)
        }
    }

    /**
     * True only if the last event from MapsUyariServisi came within 8 seconds. An event 5 s ago
     * gives true, and one 9 s ago gives false.
     */
    private fun haritalarOndeMi(): Boolean =
        System.currentTimeMillis() - MapsUyariServisi.sonMapsOlay < 8_000

    private fun tazele() {
        // Kurulum.eksikler is computed once here and shared by durumYaz and kurulumKartiYaz.
        // destegiGoster calls it again on its own.
        val eksikler = Kurulum.eksikler(this)
        surumRozetiYaz()
        durumYaz(eksikler)
        kurulumKartiYaz(eksikler)
        sayilariYaz()
        radarOzetiYaz()
        gecmisYaz()
        yedegiGoster()
        guncellemeyiGoster()
        destegiGoster()
        panoyuGoster()
    }

    // ---- ampul ----

    private fun durumYaz(eksikler: List<Kurulum.Adim>) {
        // The status checks run in a fixed order, and the first match returns. Nothing working
        // gives KAPALI, a missing required step gives KAPALI, a silent maps screen gives HAZIR in
        // yellow, maps not in front gives HAZIR, and otherwise the state is DINLEMEDE.
        val zorunluEksik = eksikler.count { it.zorunlu }

        if (Kurulum.calismiyor(this)) {
            b.durumKart.setBackgroundResource(R.drawable.kart_kotu)
            b.radar.hal = RadarGorunumu.Hal.KAPALI
            b.durumBaslik.setTextColor(getColor(R.color.kotu))
            b.durumBaslik.text = "Kapalı"
            b.durumAciklama.text =
                "Sesli uyarı izni verilmedi, bu yüzden hiçbir uyarı çalışmıyor. " +
                "Kurulumu tamamlarsan iki dakikada hazır olur."
            return
        }

        // Reached only when Kurulum.calismiyor is false, so this card counts only the required
        // steps still missing.
        if (zorunluEksik > 0) {
            b.durumKart.setBackgroundResource(R.drawable.kart_kotu)
            b.radar.hal = RadarGorunumu.Hal.KAPALI
            b.durumBaslik.setTextColor(getColor(R.color.kotu))
            b.durumBaslik.text = "Eksik var"
            b.durumAciklama.text = "$zorunluEksik zorunlu adım kaldı. Hepsi bitince dinlemeye geçer."
            return
        }

        // Gidiliyor ama Haritalar ekranı okunamıyor: yalnız GPS'e dayalı uyarılar çalışır.
        if (MapsUyariServisi.ekranSessiz) {
            b.durumKart.setBackgroundResource(R.drawable.kart_cam_vurgu)
            b.radar.hal = RadarGorunumu.Hal.HAZIR
            b.durumBaslik.setTextColor(getColor(R.color.uyari_sari))

            // internetYok is only checked inside the ekranSessiz case, where it chooses between
            // two explanations that keep the same yellow card.
            if (MapsUyariServisi.internetYok) {
                b.durumBaslik.text = "İnternet yok"
                b.durumAciklama.text =
                    "Gidiyorsun ama telefonun internete bağlı değil. Haritalar yeni polis/kaza " +
                    "bildirimi alamıyor, o yüzden bu uyarılar şu an ÇALIŞMIYOR — eksik olan ben " +
                    "değilim, veri.\n\nSabit radar ve hız koridoru uyarıları internet istemez; " +
                    "GPS ile çalışmaya devam ediyor."
            } else {
                b.durumBaslik.text = "Yarım çalışıyorum"
                b.durumAciklama.text =
                    "Gidiyorsun ama Haritalar ekranını göremiyorum. Polis, kaza ve kapalı şerit " +
                    "uyarıları şu an ÇALIŞMIYOR.\n\nEn olası sebep Android Auto: Haritalar araç " +
                    "ekranına geçtiğinde ekranını okuyamıyorum. Telefonu tutucuda kullanıp Android " +
                    "Auto'ya bağlanmazsan hepsi çalışır.\n\nSabit radar ve hız koridoru uyarıları " +
                    "bundan etkilenmez, çalışmaya devam ediyor."
            }
            return
        }

        // Maps is not silent, but no maps event came in the last 8 seconds, so the screen waits in
        // HAZIR.
        if (!haritalarOndeMi()) {
            b.durumKart.setBackgroundResource(R.drawable.kart_cam)
            b.radar.hal = RadarGorunumu.Hal.HAZIR
            b.durumBaslik.setTextColor(getColor(R.color.vurgu))
            b.durumBaslik.text = "Hazır · Haritalar'ı bekliyorum"
            b.durumAciklama.text =
                "Kurulum tamam. Uyarıyı verebilmem için Haritalar EKRANDA açık olmalı; " +
                "arka plandayken Haritalar ekranını güncellemez, ben de bildirimi göremem.\n\n" +
                "Sabit radar ve koridor uyarısı bundan bağımsız, GPS ile her zaman çalışır."
            return
        }

        b.durumKart.setBackgroundResource(R.drawable.kart_iyi)
        b.radar.hal = RadarGorunumu.Hal.DINLEMEDE
        b.durumBaslik.setTextColor(getColor(R.color.iyi))
        b.durumBaslik.text = "Dinlemede"
        // The line with today's count is added only when at least one alert was given today.
        val bugun = UyariGecmisi.bugunSayisi()
        b.durumAciklama.text =
            "Haritalar ekranda. Polis, radar veya hız kamerası bildirimi çıkarsa sesle söyleyeceğim." +
            if (bugun > 0) "\n\nBugün $bugun uyarı verdim." else ""
    }

    // ---- kurulum ----

    private fun kurulumKartiYaz(eksikler: List<Kurulum.Adim>) {
        // With no missing steps at all, the setup card is hidden and nothing else is written.
        if (eksikler.isEmpty()) {
            b.kurulumKart.visibility = View.GONE
            return
        }
        val zorunluEksik = eksikler.count { it.zorunlu }
        b.kurulumKart.visibility = View.VISIBLE
        // With 3 missing steps, 2 of them required, the text reads "2 zorunlu adım kaldı, 1 isteğe
        // bağlı." and the button asks to finish setup.
        if (zorunluEksik > 0) {
            b.kurulumBaslik.text = "Kurulum tamamlanmadı"
            b.kurulumAciklama.text =
                "$zorunluEksik zorunlu adım kaldı" +
                (if (eksikler.size > zorunluEksik) ", ${eksikler.size - zorunluEksik} isteğe bağlı" else "") +
                ". Adımları tek tek, göstererek anlatıyorum."
            b.btnKurulum.text = "Kurulumu tamamla"
        } else {
            // Every missing step is optional here, so their titles are listed in lower case,
            // separated by commas.
            b.kurulumBaslik.text = "İsteğe bağlı ${eksikler.size} adım"
            b.kurulumAciklama.text =
                "Uyarılar çalışıyor. Bu adımlar bazı ek özellikleri açar: ${eksikler.joinToString(", ") { it.baslik.lowercase() }}."
            b.btnKurulum.text = "Göster"
        }
    }

    // ---- sayılar ----

    private fun sayilariYaz() {
        val bugun = UyariGecmisi.bugunSayisi()
        // Any exception while reading all records shows 0 instead of ending the refresh.
        val toplam = try { UyariGecmisi.tumKayitlar().size } catch (e: Exception) { 0 }

        b.istBugun.text = bugun.toString()
        b.istToplam.text = toplam.toString()
        b.istRadar.text = RadarGozcusu.yukluSayi.toString()

        // Yeni uyarı düştüyse sayı bir nefes büyüsün.
        val enYeni = UyariGecmisi.sonKayitlar().maxByOrNull { it.an }
        // An alert is new only if its time is later than the stored one, so the same record never
        // triggers twice.
        if (enYeni != null && enYeni.an > sonGorulenUyari) {
            // Skipped on the first pass after creation. The existing newest record only becomes
            // the baseline and does not replay or pulse.
            if (sonGorulenUyari >= 0) {
                b.radar.uyariGoster(enYeni.tur)

                // The count starts at 1.3 times its size and eases back to normal over 380 ms,
                // which gives a short pulse.
                b.istBugun.scaleX = 1.3f
                b.istBugun.scaleY = 1.3f
                b.istBugun.animate().scaleX(1f).scaleY(1f).setDuration(380)
                    .setInterpolator(DecelerateInterpolator()).start()
            }
            sonGorulenUyari = enYeni.an
        }
        if (sonGorulenUyari < 0) sonGorulenUyari = 0
    }

    private fun radarOzetiYaz() {
        // Toggle'ı dışarıdan değiştirildiyse (ayarlardan) görünüşünü de oturt.
        if (b.radarHizli.isChecked != ayar.radarAcik) b.radarHizli.isChecked = ayar.radarAcik

        // The first matching case wins: alerts off, then no database loaded, then the live
        // summary.
        b.radarOzet.text = when {
            !ayar.radarAcik -> "Uyarılar kapalı. Şehir dışına çıkarken aç."
            RadarGozcusu.yukluSayi == 0 -> "Açık ama veritabanı okunamadı — uyarı gelmez."
            else -> {
                val koridor = RadarGozcusu.koridorSayi
                val hiz = RadarGozcusu.sonHiz
                // GPS counts as live only if a fix exists and is newer than 15 seconds. A
                // sonKonumAn of zero means there has never been one.
                val canli = RadarGozcusu.sonKonumAn > 0 &&
                    System.currentTimeMillis() - RadarGozcusu.sonKonumAn < 15_000
                val konum = if (canli) "GPS var, $hiz km/s" else "GPS bekleniyor"
                val sinir = RadarGozcusu.gecerliSinir
                buildString {
                    append("$koridor koridor · $konum")
                    // The limit is added when it is known. When it is not known but speed parts
                    // are loaded, "unknown" is added, and otherwise nothing is added. Example: "12
                    // koridor · GPS var, 87 km/s · sınır 90".
                    when {
                        sinir > 0 -> append(" · sınır $sinir")
                        RadarGozcusu.hizParcaSayi > 0 -> append(" · sınır bilinmiyor")
                    }
                }
            }
        }
    }

    private fun gecmisYaz() {
        val kayitlar = UyariGecmisi.sonKayitlar()
        if (kayitlar.isEmpty()) {
            b.gecmis.text =
                "Henüz uyarı yok.\n\n" +
                "Bir polis/radar bildirimi yakaladığımda burada saatiyle görünecek — " +
                "böylece yolda bir şey çıkmadan da çalıştığımı görebilirsin."
            return
        }
        // Local midnight of today. satir uses it to tell whether a record is from today.
        val baslangicBugun = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Shows at most 12 records, in the order sonKayitlar returns them, with a blank line
        // between entries.
        b.gecmis.text = kayitlar.take(12).joinToString("\n\n") {
            UyariGecmisi.satir(it, it.an >= baslangicBugun)
        }
    }

    // ---- kart yardımcıları ----

    private fun Int.px(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * A vertical card with 18 dp padding on all sides. ustBosluk is given in dp and turned into
     * pixels.
     */
    private fun kart(ustBosluk: Int, vurgulu: Boolean = false) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(if (vurgulu) R.drawable.kart_cam_vurgu else R.drawable.kart_cam)
            setPadding(18.px(), 18.px(), 18.px(), 18.px())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ustBosluk.px() }
        }

    private fun kartBaslik(yazi: String) =
        TextView(this).apply {
            text = yazi
            textSize = 17f
            setTextColor(getColor(R.color.yazi))
            setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Secondary text. The top gap ust is in dp and defaults to 6.
     */
    private fun kartMetin(yazi: String, ust: Int = 6) =
        TextView(this).apply {
            text = yazi
            textSize = 13.5f
            setTextColor(getColor(R.color.yazi_soluk))
            setLineSpacing(3.px().toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ust.px() }
        }

    /**
     * birincil chooses dark text on the primary background, or accent text on the secondary
     * background. Setting stateListAnimator to null turns off the default press elevation
     * animation, and the height is fixed at 52 dp.
     */
    private fun kartDugme(yazi: String, ust: Int, birincil: Boolean = true, eylem: () -> Unit) =
        Button(this).apply {
            text = yazi
            isAllCaps = false
            textSize = 15.5f
            setTextColor(if (birincil) 0xFF061018.toInt() else getColor(R.color.vurgu))
            setBackgroundResource(if (birincil) R.drawable.dugme_birincil else R.drawable.dugme_ikincil)
            stateListAnimator = null
            setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { eylem() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 52.px()
            ).apply { topMargin = ust.px() }
        }

    /**
     * Panodaki ilk öğeden bir konum ayıklar; pano okunamazsa ya da konum yoksa null.
     */
    private fun panodakiKonum(): String? = try {
        // The as? cast and the null-safe chain give null when there is no clipboard service, when
        // the clip is empty, or when the first item has no text.
        val pano = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        val icerik = pano?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        Konum.ayikla(null, icerik)
    } catch (e: Exception) {
        // A read failure is logged and treated as no location, so the card stays hidden.
        Gunluk.hata("pano okunamadı", e)
        null
    }

    private fun panoyuGoster() {
        // The container is emptied on every 1.5-second pass. Without this, a new card would stack
        // up each time.
        b.panoKutu.removeAllViews()
        val konum = panodakiKonum()
        // Haritalar zaten navigasyondaysa iş bitmiş sayılır.
        if (konum == null || konum == sonPano || MapsUyariServisi.navigasyonSuruyor) {
            // Hidden when there is no location, when this same text was already used or dismissed,
            // or while navigation runs. sonPano lives only in this instance, so a recreated screen
            // can offer the same location again.
            b.panoKutu.visibility = View.GONE
            return
        }
        b.panoKutu.visibility = View.VISIBLE

        b.panoKutu.addView(kart(ustBosluk = 12, vurgulu = true).apply {
            addView(kartBaslik("Panoda bir konum var"))
            addView(TextView(this@MainActivity).apply {
                text = konum
                textSize = 13f
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                setTextColor(getColor(R.color.yazi_soluk))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 6.px() }
            })
            // The label mentions sending to the car only when the setting is on and
            // Yonlendir.teslaVarMi confirms it.
            val etiket = if (ayar.teslayaGonder && Yonlendir.teslaVarMi(this@MainActivity))
                "Git · araca da gönder" else "Git"
            addView(kartDugme(etiket, ust = 12) {
                // sonPano is set before the rebuild, so the immediate panoyuGoster call hides the
                // card.
                sonPano = konum
                hedefeGit(konum, "panodaki konum")
                panoyuGoster()
            })
            addView(kartDugme("Kapat", ust = 8, birincil = false) {
                sonPano = konum
                panoyuGoster()
            })
        })
    }

    private fun guncellemeyiGoster() {
        b.guncellemeKutu.removeAllViews()
        val surum = Guncelleme.hazirSurum
        // With no ready version, the update card is hidden.
        if (surum == null) { b.guncellemeKutu.visibility = View.GONE; return }
        b.guncellemeKutu.visibility = View.VISIBLE

        b.guncellemeKutu.addView(kart(ustBosluk = 12, vurgulu = true).apply {
            addView(kartBaslik("Yeni sürüm çıktı: $surum"))
            // playdenMi chooses both the explanation and the button label for where the update
            // comes from.
            val playden = Guncelleme.playdenMi(this@MainActivity)
            addView(kartMetin(
                if (playden) "Şu an 1.0.43. Bu kurulum Play Store'dan geldiği " +
                    "için güncelleme de oradan gelir — siteden indirilen dosya bunun üstüne kurulamaz. " +
                    "Play'de henüz «Güncelle» yazmıyorsa birkaç dakika sonra tekrar bak."
                else "Şu an 1.0.43. İndirme sayfası tarayıcıda açılır; " +
                    "dosyayı indirip kurarsın. Ayarların ve geçmişin korunur."
            ))
            addView(kartDugme(
                if (playden) "Play Store'da aç" else "İndirme sayfasını aç",
                ust = 12
            ) {
                // indirmeyiAc may return a message. When it does, the message is shown in a
                // dialog.
                val mesaj = Guncelleme.indirmeyiAc(this@MainActivity)
                if (mesaj != null) uyar(mesaj)
            })
        })
    }

    private fun destegiGoster() {
        b.destekKutu.removeAllViews()

        // Destek verildiyse kutu yerine rozet gösterilir.
        if (ayar.destekDerece > 0) {
            b.destekRozet.visibility = View.VISIBLE
            b.destekRozet.text = "★  ${DestekOl.rozet(ayar.destekDerece)}"
            b.destekRozet.setOnClickListener {
                startActivity(Intent(this, DestekOlActivity::class.java))
            }
        } else {
            b.destekRozet.visibility = View.GONE
        }

        // Zorunlu kurulum adımı eksikken destek kartı gösterilmez.
        val zorunluEksik = Kurulum.eksikler(this).any { it.zorunlu }

        // The card is hidden after support was given, after the user dismissed it, or while a
        // required setup step is missing.
        if (ayar.destekDerece > 0 || ayar.destekGizle || zorunluEksik) {
            b.destekKutu.visibility = View.GONE; return
        }
        b.destekKutu.visibility = View.VISIBLE

        b.destekKutu.addView(kart(ustBosluk = 12).apply {
            addView(kartBaslik("Bu uygulama ücretsiz"))
            addView(kartMetin(
                "Reklam yok, kilitli özellik yok. İşine yaradıysa ayakta kalmasına destek " +
                "olabilirsin — tek seferlik, abonelik değil."
            ))
            addView(kartDugme("Destek ol", ust = 12) {
                startActivity(Intent(this@MainActivity, DestekOlActivity::class.java))
            })
            addView(kartDugme("Şimdi değil", ust = 8, birincil = false) {
                // Storing the dismissal and rebuilding at once hides the card on this pass and on
                // every later one.
                ayar.destekGizle = true
                destegiGoster()
            })
        })
    }

    private fun yedegiGoster() {
        b.yedekKutu.removeAllViews()

        // Yalnız boş kurulumda yedek önerilir.
        if (!Yedek.bosKurulum(this)) {
            b.yedekKutu.visibility = View.GONE
            return
        }

        val bulunan = Yedek.bulunanYedek(this) ?: run {
            b.yedekKutu.visibility = View.GONE
            return
        }
        b.yedekKutu.visibility = View.VISIBLE

        b.yedekKutu.addView(kart(ustBosluk = 12, vurgulu = true).apply {
            addView(kartBaslik("Yedek bulundu"))
            addView(kartMetin(
                "Bu kurulumda henüz kayıt yok ama İndirilenler'de bir OZEA Radar yedeği duruyor. " +
                "Ayarların ve uyarı geçmişin oradan geri gelir."
            ))
            addView(kartDugme("Geri yükle", ust = 12) {
                // Shows the text that iceAktar returns, then refreshes so the restored settings
                // and history appear at once.
                uyar(Yedek.iceAktar(this@MainActivity, bulunan))
                tazele()
            })
        })
    }

    // ---- ev/iş/favori ----

    /** Favoriler, ardından Haritalar'ı düz açma ve favorileri düzenleme seçenekleri. */
    private fun haritalariAc() {
        val favoriler = ayar.favoriListesi()
        // With no favorites, the maps app opens directly and no chooser dialog is shown.
        if (favoriler.isEmpty()) return haritalariDuzAc()

        // Favorite names come first, followed by two fixed entries. With 3 favorites, indexes 0 to
        // 2 start navigation, 3 opens maps plainly and 4 opens the editor.
        val secenekler = favoriler.map { it.first } + listOf("Haritaları düz aç", "Favorileri düzenle…")
        AlertDialog.Builder(this)
            .setTitle("Nereye gidiyorsun?")
            .setItems(secenekler.toTypedArray()) { _, i ->
                when (i) {
                    favoriler.size     -> haritalariDuzAc()
                    favoriler.size + 1 -> favorileriDuzenle()
                    else               -> hedefeGit(favoriler[i].second, favoriler[i].first)
                }
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    private fun haritalariDuzAc() {
        // Looks up the launch intent by package name. A null result means the app is not
        // installed, and a message is shown.
        val acici = packageManager.getLaunchIntentForPackage(Yonlendir.MAPS)
        if (acici != null) startActivity(acici) else uyar("Google Haritalar bulunamadı")
    }

    /**
     * Hedefi geçmişe yazar, ayar açıksa araca gönderir, sonra Haritalar'da açar.
     */
    private fun hedefeGit(hedef: String, ad: String) {
        // The name is recorded before any sending, so it is saved even if sending to the car
        // fails.
        HedefGecmisi.ekle(ad)

        // Because of &&, Yonlendir.teslayaGonder is only called when the setting is on.
        val teslayaGittiMi = ayar.teslayaGonder && Yonlendir.teslayaGonder(this, hedef)
        if (teslayaGittiMi) Gunluk.yaz("hedef araca gönderildi: $ad")

        // Araca gönderildiyse Haritalar biraz gecikmeyle açılır.
        b.root.postDelayed({
            // Waits 700 ms after a successful send to the car, and 0 ms otherwise. haritalardaAc
            // returns a message to show, or null.
            Yonlendir.haritalardaAc(this, hedef)?.let { uyar(it) }
        }, if (teslayaGittiMi) 700L else 0L)
    }

    private fun favorileriDuzenle() {
        // The field edits the raw favorites text, one "Ad|enlem,boylam" line per place. The save
        // button stores it exactly as typed.
        val alan = EditText(this).apply {
            setText(ayar.favoriler)
            setTextColor(getColor(R.color.yazi))
            textSize = 15f
            setPadding(20.px(), 12.px(), 20.px(), 12.px())
        }
        AlertDialog.Builder(this)
            .setTitle("Favoriler")
            .setMessage("Satır başına bir yer:\n\nAd|enlem,boylam\n\n" +
                "Koordinat kullan — yer adı Haritalar'da başka bir yere gidebilir, koordinat gitmez.")
            .setView(alan)
            .setPositiveButton("Kaydet") { _, _ ->
                ayar.favoriler = alan.text.toString()
                uyar("Kaydedildi")
            }
            .setNeutralButton("Gittiğin yerlerden ekle") { _, _ ->
                sonHedeflerdenEkle()
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    /**
     * Daha önce yol tarifi başlatılan yerleri en yeniden başlayarak gösterir; seçileni favorilere ekler.
     */
    private fun sonHedeflerdenEkle() {
        val gecmis = HedefGecmisi.tumu()
        if (gecmis.isEmpty()) {
            uyar("Henüz kayıtlı gidiş yok. Bir yere yol tarifi al, sonra buraya dön.")
            return
        }

        // Sorted newest first. distinct keeps the first, newest copy of each name, and at most 15
        // names are offered.
        val adlar = gecmis.sortedByDescending { it.an }.map { it.ad }.distinct().take(15)
        AlertDialog.Builder(this)
            .setTitle("Hangi yeri ekleyeyim?")
            .setItems(adlar.toTypedArray()) { _, i ->
                val ham = adlar[i]
                // Kısa ad, listede okunabilir kalsın.
                val kisa = ham.split(",").first().trim().take(30)
                // For "Ev, Sokak 5" the short name is "Ev", and the line "Ev|Ev, Sokak 5" is
                // appended. A name with no comma is kept whole, cut to 30 characters.
                val mevcut = ayar.favoriler.trimEnd()
                // A newline is written only before existing text, and trimEnd has removed trailing
                // blank lines, so the list gains no empty lines.
                ayar.favoriler = buildString {
                    if (mevcut.isNotEmpty()) appendLine(mevcut)
                    append("$kisa|$ham")
                }
                uyar("Favorilere eklendi: $kisa")
                tazele()
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    override fun onRequestPermissionsResult(
        kod: Int, izinler: Array<out String>, sonuc: IntArray,
    ) {
        super.onRequestPermissionsResult(kod, izinler, sonuc)
        // Refreshes after a permission dialog so that the status and setup cards show the new
        // permissions at once.
        tazele()
    }

    private fun uyar(metin: String) {
        // A plain message dialog used for results and errors across this screen.
        AlertDialog.Builder(this).setMessage(metin).setPositiveButton("Tamam", null).show()
    }
}
