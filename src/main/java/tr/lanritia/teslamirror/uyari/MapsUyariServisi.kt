package tr.lanritia.teslamirror.uyari

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Destek
import tr.lanritia.teslamirror.Guncelleme
import tr.lanritia.teslamirror.Gunluk
import tr.lanritia.teslamirror.RotaSorusu
import tr.lanritia.teslamirror.VeriGuncelle
import tr.lanritia.teslamirror.Yonlendir

class MapsUyariServisi : AccessibilityService() {

    private lateinit var ayar: Ayarlar
    private val sonUyari = HashMap<String, Long>()
    private val sustumNot = HashMap<String, Long>()
    private var sonNotEdilen: String? = null
    private val kapaliNot = HashMap<String, Long>()  // kapalı tür için son not zamanı
    private val gorulen = HashSet<String>()          // tekilleştirilmiş döküm birikimi
    private var dokumDoldu = false  // döküm sınırı doldu mu — bir kez not düşülür, sonra yazılmaz
    private var ses: Seslendirici? = null
    private var gozcu: RadarGozcusu? = null
    private var sonRadarAcik = false
    private var dokumDosya: File? = null
    private val olaySayac = AtomicLong(0L)
    private val el = Handler(Looper.getMainLooper())
    private val saat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private val rotaTakip = RotaTakibi()
    private val ekranSessizligi = EkranSessizligi()

    // Son tam pencere taramasının zamanı
    private var sonTarama = 0L

    // Denetleyici döngüsü: güncelleme/veri kontrolü, ekran denetimi, radar eşitleme,
    // pencere ölçümü ve parlaklık. 3 sn'de bir.
    private val nabiz = object : Runnable {
        override fun run() {
            try {
                Guncelleme.bak(this@MapsUyariServisi)       // apk güncelleme kontrolü
                Destek.yoneticiKontrolu(this@MapsUyariServisi)
                VeriGuncelle.gerekirseBak(this@MapsUyariServisi)  // radar veri tazeliği
                ekraniDenetle()                              // sessiz ekran + internet uyarısı
                radariEsitle()                               // yeni veri/anahtar → gözcüyü yeniden kur
                val penceredeMaps = aktifPencereMaps()
                HaritaDurumu.pencereOlcumu(penceredeMaps)
                // A positive window check refreshes sonMapsOlay, so the 8 s fallback below
                // restarts from the last successful measurement.
                if (penceredeMaps == true) sonMapsOlay = System.currentTimeMillis()
                // Ölçülemezse son Maps olayından 8 sn geçince Maps yok sayılır.
                val mapsDuzeyi = penceredeMaps ?: (System.currentTimeMillis() - sonMapsOlay < 8000L)
                if (ayar.ekraniKis && mapsDuzeyi) {
                    if (!Parlaklik.pilBol(this@MapsUyariServisi, ayar.kismaPilEsigi)) {
                        Parlaklik.kis(this@MapsUyariServisi, ayar.kisiklik)
                    } else {
                        Parlaklik.geriVer(this@MapsUyariServisi)
                    }
                } else {
                    Parlaklik.geriVer(this@MapsUyariServisi)
                }
            } catch (e: Exception) {
                Gunluk.hata("nabız", e)
            }
            // The repost sits outside the try, so the loop keeps running after an exception. Only
            // onDestroy's removeCallbacks stops it.
            el.postDelayed(this, 3000)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        ayar = Ayarlar(this)
        ses = Seslendirici(this).also { it.baslat() }
        UyariGecmisi.kur(this)   // tespit tarihçesi
        HedefGecmisi.kur(this)   // rota hedef tarihçesi
        dokumDosya = try { File(getExternalFilesDir(null), "maps_dokum.txt") } catch (e: Exception) { null }
        bagli = true
        Parlaklik.geriVer(this)  // servis yeniden bağlanınca yarım kalan kısıklığı geri ver
        RotaSorusu.kanaliKur(this)
        Guncelleme.kanaliKur(this)
        // Ekran kapanınca parlaklığı hemen geri ver
        try { registerReceiver(ekranAlicisi, IntentFilter(Intent.ACTION_SCREEN_OFF)) } catch (e: Exception) { Gunluk.hata("ekran kapanma dinleyicisi kurulamadı", e) }
        // Called once here so the watcher does not wait for the first 3 s tick.
        radariEsitle()                // anahtar açıksa gözcüyü kur
        el.post(nabiz)
        Gunluk.yaz("Maps uyarı servisi bağlandı (döküm: ${dokumDosya?.absolutePath ?: "yok"})")
    }

    // Kısılan parlaklığı ekran KAPANIRKEN de geri ver — nabız ölçümleri arasında kapanırsa
    // kısık kalmasın. Servis kapanırken ayrıca onDestroy'dan geri veriliyor.
    private val ekranAlicisi = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i?.action == Intent.ACTION_SCREEN_OFF) Parlaklik.geriVer(this@MapsUyariServisi)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val olay = olaySayac.incrementAndGet()
        // Logs the 1st event and then every 200th (200, 400, …), counting events from every
        // package, not just Maps.
        if (olay == 1L || olay % 200 == 0L) {
            Gunluk.yaz("uyarı servisi: $olay olay (son paket=${event.packageName})")
        }
        if (event.packageName?.toString() != MAPS) return
        sonMapsOlay = System.currentTimeMillis()
        HaritaDurumu.olayGeldi(sonMapsOlay)
        if (!ayar.uyariAcik) return

        val simdi = System.currentTimeMillis()
        // Olay paketindeki metinler hızlı tespit içindir; eşleşme yoksa tam pencere
        // taraması en fazla TARAMA_ARA_MS'de bir yapılır.
        val olayMetinleri = LinkedHashSet<String>()
        event.text?.forEach { c -> c?.toString()?.trim()?.let { if (it.isNotEmpty()) olayMetinleri.add(it) } }

        val olayUyarisi = if (olayMetinleri.isEmpty()) null else UyariKurallari.ara(olayMetinleri)
        // A match in the event's own text always forces a full window scan. Without one, a scan is
        // skipped if the last one ran less than 400 ms ago, and this event's text is then ignored
        // too.
        if (olayUyarisi == null && simdi - sonTarama < TARAMA_ARA_MS) return
        sonTarama = simdi
        // Seeded with the event's texts so they are kept even if the window scan finds nothing.
        val sonuc = LinkedHashSet<String>(olayMetinleri)

        // Tüm ekranlardaki pencerelerden Maps ağaçlarını topla.
        try {
            val pencereler = getWindowsOnAllDisplays()
            for (di in 0 until pencereler.size()) {
                for (w in pencereler.valueAt(di)) {
                    val root = try { w.root } catch (e: Exception) { null } ?: continue
                    if (root.packageName?.toString() != MAPS) {
                        // Non-Maps roots are recycled at once. Maps roots are recycled only after
                        // their subtree has been read.
                        root.recycle()
                    } else {
                        metinTopla(root, sonuc, AZAMI_DERINLIK, AZAMI_DUGUM)
                        try { root.recycle() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            Gunluk.hata("pencere gezinti hatası", e)
        }

        // Döküm + rota
        if (sonuc.isEmpty()) return
        dokumeYaz(sonuc)
        rotayiIzle(sonuc, simdi)

        val uyari = UyariKurallari.ara(sonuc) ?: return
        val tur = uyari.tur
        // Kapalı tür de dökümde görünsün: dakikada en fazla bir not
        if (!ayar.turAcik(tur.anahtar)) {
            // The default of 0 lets the first note for a disabled type through. After that it is
            // at most one note per type every 60 s.
            if (simdi - (kapaliNot[tur.anahtar] ?: 0L) > 60_000) {
                kapaliNot[tur.anahtar] = simdi
                dokumeNot("SUSTUM: ${tur.anahtar} türü kapalı — \"${uyari.metin}\"")
            }
            return
        }

        // Zayıf uyarılar en az ZAYIF_TEKRAR_MS arayla söylenir; diğerleri ayardaki aralıkla.
        val asgari = if (uyari.zayif) ZAYIF_TEKRAR_MS else ayar.uyariTekrarSn * 1000L
        // With no earlier entry the elapsed time is huge, so the first warning of a type is always
        // spoken.
        val oncekiUyariAn = sonUyari[tur.anahtar] ?: 0L
        val gecen = simdi - oncekiUyariAn
        if (gecen >= asgari) {
            sonUyari[tur.anahtar] = simdi
            Gunluk.yaz("UYARI [${tur.anahtar}/${uyari.nereden}]: \"${uyari.metin}\"")
            dokumeNot("UYARI [${tur.anahtar}/${uyari.nereden}] \"${uyari.metin}\"")
            UyariGecmisi.ekle(tur.anahtar, uyari.metin)
            Titresim.uyar(this, tur.anahtar)
            ses?.bildirimSoyle(tur)
            // Uyarı ekranda da gösterilir; mesafe bilinmiyorsa -1.
            val metre = UyariKurallari.mesafeMetre(sonuc)
            EkranKaplamasi.goster(
                this, tur.anahtar, uyari.metin,
                mesafeM = metre ?: -1
            )
        } else if (gecen > 2000 &&
            sustumNot[tur.anahtar] != simdi - gecen
        ) {
            // Aynı önceki uyarı için susturma notu bir kez düşülür.
            sustumNot[tur.anahtar] = simdi - gecen
            // simdi - gecen equals the stored time of the warning that was spoken, so it
            // identifies that warning and only one note is written for it. Nothing is noted in the
            // first 2 s after the warning.
            dokumeNot("SUSTUM: ${tur.anahtar} ${gecen / 1000} sn önce söylendi — \"${uyari.metin}\"")
        }
    }

    /**
     * Ağacı sınırlı gez, metinleri (text + contentDescription) topla: en fazla azamiDerinlik
     * derinlik ve azamiDugum düğüm.
     */
    private fun metinTopla(
        d: AccessibilityNodeInfo,
        hedef: MutableSet<String>,
        azamiDerinlik: Int,
        azamiDugum: Int
    ) {
        var sayilan = 0
        fun tara(n: AccessibilityNodeInfo, derinlik: Int) {
            // sayilan is shared by every recursive call, so 2,500 caps the whole traversal rather
            // than each branch. The root is depth 0, so up to 46 levels (0..45) are read.
            if (derinlik > azamiDerinlik || sayilan >= azamiDugum) return
            sayilan++
            n.text?.toString()?.trim()?.let { if (it.isNotEmpty()) hedef.add(it) }
            n.contentDescription?.toString()?.trim()?.let { if (it.isNotEmpty()) hedef.add(it) }
            val sayi = n.childCount
            for (i in 0 until sayi) {
                val c = try {
                    n.getChild(i)
                } catch (e: Exception) {
                    null
                }
                if (c != null) {
                    tara(c, derinlik + 1)
                    // Each child is recycled right after its subtree is read. The root is left to
                    // the caller.
                    try {
                        c.recycle()
                    } catch (_: Exception) {
                    }
                }
            }
        }
        tara(d, 0)
    }

    private fun dokumeYaz(metinler: Set<String>) {
        if (!ayar.uyariDokum) return
        val dosya = dokumDosya ?: return
        // Satır sınırı dolunca bir kez not düşülür, sonra yazılmaz.
        if (gorulen.size >= AZAMI_DOKUM_SATIR) {
            if (!dokumDoldu) { dokumDoldu = true; dokumeNot("döküm sınırı doldu ($AZAMI_DOKUM_SATIR) — bundan sonrası yazılmıyor") }
            return
        }
        // Ham log değil, tekilleştirilmiş döküm: her metin bir kez yazılır.
        val yeni = metinler.filter { gorulen.add(it) }
        if (yeni.isEmpty()) return
        val damga = saat.format(Date())
        // The whole batch shares one timestamp and is appended in a single write.
        try { dosya.appendText(yeni.joinToString("") { "$damga\t$it\n" }) } catch (e: Exception) {
            Gunluk.hata("döküm yazılamadı", e)
        }
    }

    /** Rota: görülen hedefi izler; hazır olanı tarihçeye alır ve gerekirse sorar. */
    private fun rotayiIzle(metinler: Set<String>, simdi: Long) {
        // The route tracker is told about the last destination sent before it is fed new texts.
        Yonlendir.sonGonderilen?.let { rotaTakip.zatenGonderildi(it, Yonlendir.sonGonderilenAn) }

        val hedef = Rota.hedef(metinler)
        navigasyonSuruyor = Rota.navigasyonBasladiMi(metinler)
        // Hedef değiştiğinde dökümde bir kez not düş.
        if (hedef != null && hedef != sonNotEdilen) {
            sonNotEdilen = hedef
            dokumeNot("hedef görüldü: $hedef")
        }
        val hazir = rotaTakip.besle(hedef, Rota.navigasyonBasladiMi(metinler), simdi)
        if (hazir != null) {
            HedefGecmisi.ekle(hazir, simdi)
            TrafikUygulama.gerekirseSor(this, hazir) { ses }
            if (ayar.rotaSor && Yonlendir.teslaVarMi(this)) {
                dokumeNot("ROTA SORUSU: $hazir")
                RotaSorusu.sor(this, hazir)
            }
        }
    }

    /**
     * Ekran sessizliği + internet uyarısı. Ekran sessizliği hareket halinde bildirilirse
     * sürücüye söylenir ve ekranda gösterilir; internet yoksa ona göre konuşulur.
     */
    private fun ekraniDenetle() {
        // Turning the setting off also clears both public flags, so readers never see stale
        // values.
        if (!ayar.ekranUyarisi) { ekranSessiz = false; internetYok = false; return }
        val hiz = RadarGozcusu.sonHiz
        val hareketli = ekranSessizligi.besle(System.currentTimeMillis(), hiz, sonMapsOlay)
        ekranSessiz = ekranSessizligi.sessizlikVar
        // İnternet yalnızca sessiz ekranda ya da hareketliyken denetlenir.
        internetYok = (ekranSessiz || hareketli) && !agVarMi()
        // Haritalar ekranda değilken sessizlik uyarısı verilmez, yalnızca günlüğe yazılır.
        if (hareketli && !HaritaDurumu.penceredeMi()) {
            Gunluk.yaz("ekran sessizliği susturuldu — Haritalar ekranda değil")
            return
        }
        if (hareketli) {
            Gunluk.yaz("ekran sessizligi: hareket var ($hiz km/s), internet=${!internetYok}")
            if (internetYok) {
                ses?.radarSoyle("İnternet yok. Haritalar yeni bildirim alamıyor, polis ve kaza uyarıları şu an çalışmıyor. Sabit radar uyarıları çalışmaya devam ediyor.")
                EkranKaplamasi.goster(this, "internet", "Polis ve kaza uyarıları şu an çalışmıyor")
            } else {
                ses?.radarSoyle("Haritalar ekranını göremiyorum. Polis ve kaza uyarıları şu an çalışmıyor. Sabit radar uyarıları çalışmaya devam ediyor.")
                EkranKaplamasi.goster(this, "sessiz", "Haritalar ekranını göremiyorum")
            }
        }
    }

    /** Etkin ağ var mı VE internet yetenekli mi (captive/kısıtlı ağ değil). */
    private fun agVarMi(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
                as? android.net.ConnectivityManager ?: return false
            val etkin = cm.activeNetwork ?: return false
            // Missing capabilities count as connected, so no false "no internet" warning is given.
            val yet = cm.getNetworkCapabilities(etkin) ?: return true   // emin değilsek kaçırma
            // Both are required: a network that is up but not validated counts as having no
            // internet.
            yet.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                yet.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            // A failed read also counts as connected.
            Gunluk.hata("ağ durumu okunamadı", e); true  // okunamazsa "yok" deme
        }
    }

    /** Döküme tanı notu düşer. */
    private fun dokumeNot(not: String) {
        if (!ayar.uyariDokum) return
        // Notes go straight to the file and are not counted in gorulen, so they are still written
        // after the dump limit is reached.
        try { dokumDosya?.appendText("${saat.format(Date())}\t>>> $not\n") } catch (_: Exception) {}
    }

    /** Radar gözcüsünü; radar anahtarı değiştiyse ya da yeni indirilen veride yeniden kurar. */
    private fun radariEsitle() {
        // Veri yeniden indiyse gözcüyü yeniden kur.
        if (VeriGuncelle.yeniVeriVar) {
            // The flag is cleared even when no watcher exists. The rebuild then happens through
            // the null check below.
            VeriGuncelle.yeniVeriVar = false
            if (gozcu != null) { gozcu?.durdur(); gozcu = null; Gunluk.yaz("radar gozcusu yeniden kuruluyor (veri tazelendi)") }
        }
        val acik = ayar.radarAcik
        // Anahtar değiştiyse gözcüyü kapat; aşağıda yeniden kurulur.
        if (gozcu != null && sonRadarAcik != ayar.radarAcik) {
            gozcu?.durdur(); gozcu = null
            Gunluk.yaz("radar anahtarı değişti (${ayar.radarAcik}) — gözcü yeniden kuruluyor")
        }
        sonRadarAcik = ayar.radarAcik
        if (acik && gozcu == null) {
            // The lambda reads ses each time it runs, so after onDestroy the watcher sees null.
            val g = RadarGozcusu(this) { ses }
            g.baslat()
            gozcu = g
            Gunluk.yaz("konum gözcüsü açıldı (radar=${ayar.radarAcik})")
        } else if (!acik && gozcu != null) {
            gozcu?.durdur(); gozcu = null
            Gunluk.yaz("konum gözcüsü kapatıldı (konum isteyen özellik kalmadı)")
        }
    }

    /**
     * Pencerelerde Maps olup olmadığı. AccessibilityEvent'ler gelmese de denetleyici
     * döngüsü bakar (parlaklık bu bilgiye bağlı). Paket adı okunabilen pencere yoksa ya da
     * pencere gezintisi hata verirse null → mevcut durum korunur.
     */
    private fun aktifPencereMaps(): Boolean? {
        var gorulduPencere = false
        var mapsVar = false
        try {
            val pencereler = getWindowsOnAllDisplays()
            // The label lets the first Maps window exit both loops at once.
            loop@ for (i in 0 until pencereler.size()) {
                for (w in pencereler.valueAt(i)) {
                    val root = try { w.root } catch (_: Exception) { null } ?: continue
                    val paket = root.packageName?.toString()
                    // Only the package name is needed, so the root is recycled straight away.
                    try { root.recycle() } catch (_: Exception) {}
                    if (paket != null) gorulduPencere = true
                    if (paket == MAPS) {
                        mapsVar = true
                        break@loop
                    }
                }
            }
        } catch (_: Exception) {
            return null
        }

        // Returns null when no window had a readable package, so callers fall back to the
        // event-based estimate.
        return if (gorulduPencere) mapsVar else null
    }

    override fun onDestroy() {
        // bagli is cleared first and ticks are removed before teardown, so no tick runs against
        // released resources.
        bagli = false
        el.removeCallbacks(nabiz)
        try { unregisterReceiver(ekranAlicisi) } catch (_: Exception) {}
        Parlaklik.geriVer(this)   // servis ölürken parlaklığı asla yarı karanlıkta bırakma
        EkranKaplamasi.kapat()    // sürücünün gördüğü uyarı balonu servisle birlikte gitsin
        HaritaDurumu.sifirla()
        gozcu?.durdur(); gozcu = null
        ses?.kapat(); ses = null
        Gunluk.yaz("Maps uyarı servisi kapandı")
        super.onDestroy()
    }

    override fun onInterrupt() {}

    companion object {
        private const val MAPS = "com.google.android.apps.maps"
        private const val AZAMI_DUGUM = 2500
        private const val AZAMI_DERINLIK = 45
        private const val AZAMI_DOKUM_SATIR = 12_000  // döküme yazılan tekil satır sınırı
        // Zayıf uyarıların asgari tekrar aralığı
        private const val ZAYIF_TEKRAR_MS = 300_000L
        private const val HEDEF_TAZE_MS = 600_000L
        // Olay metni eşleşmezse tam pencere taraması en fazla bu aralıkla yapılır.
        private const val TARAMA_ARA_MS = 400L

        /** Servis bağlı mı. */
        @Volatile
        var bagli: Boolean = false
            private set

        /** Son Maps olayının ya da Maps penceresi ölçümünün zamanı. */
        @Volatile
        var sonMapsOlay: Long = 0

        /** Haritalar son taramada navigasyon oturumunda mıydı. */
        @Volatile
        var navigasyonSuruyor: Boolean = false
            private set

        /** Son ekran denetiminde ekran sessizliği vardı mı. */
        @Volatile
        var ekranSessiz: Boolean = false
            private set

        /** Son ekran denetiminde internet yok sayıldı mı. */
        @Volatile
        var internetYok: Boolean = false
            private set
    }
}
