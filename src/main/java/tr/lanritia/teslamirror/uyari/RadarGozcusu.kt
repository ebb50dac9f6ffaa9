package tr.lanritia.teslamirror.uyari

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.math.roundToInt
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Gunluk

/**
 * Telefondaki sabit hız radarı uyarıcısı.
 *
 * Service yaşadıkça konumu dinler; yaklaşan bir radar, hız sınırı aşımı ya da
 * ortalama hız koridoru olayı varsa günlüğe yazar, kaplama gösterir ve sesli uyarır.
 *
 * Radar uyarıları açıkken konum SÜRÜŞ kipinde (GPS, ~1 sn) dinlenir; kapalıyken
 * NÖBET kipinde (pasif dinleme + periyodik GPS örneği) başlar, hareket görülünce
 * sürüşe geçer.
 */
class RadarGozcusu(
    private val ctx: Context,
    private val sesVer: () -> Seslendirici?,
) {
    private val ayarlar = Ayarlar(ctx)
    private val hizTakip = HizTakibi()
    private val hafiza = RadarHafizasi()
    private var vt: RadarVeritabani? = null

    // --- ortalama hız koridoru ---
    private var takip: KoridorTakibi? = null
    /**
     * Time of the last speed-limit warning. It spaces warnings ASIM_ARA_MS apart.
     */
    private var sonAsimUyari = 0L

    /** Deneysel hız sınırı katmanı; yüklenemediyse null. */
    private var hizVt: HizSiniri? = null
    /**
     * 0 means no overrun is in progress. Otherwise it holds the fix time when the overrun started.
     */
    private var asimBasi = 0L

    /** Bir önceki fix (adım mesafesi için). */
    private var oncekiEnlem = 0.0
    private var oncekiBoylam = 0.0

    /** Hareket eşiğinin aşıldığı son fix'in anı. */
    @Volatile private var sonHareketAn = 0L

    private val el = Handler(Looper.getMainLooper())
    private var yonetici: LocationManager? = null
    @Volatile private var durduruldu = false

    enum class Kip { KAPALI, NOBET, SURUS }

    fun baslat() {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            durum = "konum izni yok"
            Gunluk.hata("radar gözcüsü: konum izni yok — sabit radar uyarısı ÇALIŞMAYACAK")
            return
        }
        // A watcher stopped by durdur() listens again once started anew.
        durduruldu = false
        // Veritabanları arka plan thread'inde okunur; konum dinleyicisi ana thread'de açılır.
        Thread {
            if (ayarlar.radarAcik) {
                val radarlar = vtOku()
                vt = radarlar
                yukluSayi = radarlar.radarlar.size
                if (radarlar.bozukSatir > 0)
                    Gunluk.hata("radar.csv: ${radarlar.bozukSatir} bozuk satır atlandı")
                Gunluk.yaz("radar veritabanı yüklendi: ${radarlar.radarlar.size} nokta")
                val koridorlar = koridorOku()
                takip = KoridorTakibi(koridorlar)
                koridorSayi = koridorlar.koridorlar.size
                if (koridorlar.bozukSatir > 0)
                    Gunluk.hata("koridor.csv: ${koridorlar.bozukSatir} bozuk satır atlandı")
                Gunluk.yaz("hız koridoru yüklendi: ${koridorlar.koridorlar.size} koridor")
                // Deneysel hız sınırı katmanı. Eksikse sessizce kapalı kalır.
                val profiller = hizOku()
                hizVt = profiller
                hizParcaSayi = profiller?.parcalar?.size ?: 0
                if (hizParcaSayi > 0)
                    Gunluk.yaz("hız sınırı katmanı yüklendi: $hizParcaSayi parça")
                else
                    Gunluk.yaz("hız sınırı katmanı yok — sınır uyarısı kapalı")
            } else {
                // Radar uyarıları kapalıyken de konum alınır; yalnız radara ait yüklemeler atlanır.
                vt = null; takip = null; hizVt = null
                // gecerliSinir is reset so the status screen shows no limit.
                yukluSayi = 0; koridorSayi = 0; hizParcaSayi = 0; gecerliSinir = 0
                Gunluk.yaz("radar uyarıları kapalı — yalnız konum izleniyor")
            }
            // Posted to the main thread only after the databases are loaded; the durduruldu check
            // keeps a listener from being registered if durdur() ran while loading.
            el.post { if (!durduruldu) konumDinle() }
        }.start()
    }

    /** Haritalar ekranda değilse duyuru susturulur. */
    private fun duyurulabilir(ne: String): Boolean {
        if (HaritaDurumu.acikMi()) return true
        Gunluk.yaz("$ne susturuldu — Haritalar ekranda değil")
        return false
    }

    private fun vtOku(): RadarVeritabani {
        // İndirilmiş güncel sürüm (filesDir) varsa gömülü sürümden önce o okunur.
        try {
            val guncel = File(ctx.filesDir, GUNCEL_DOSYA)
            // Files of 100 bytes or less are ignored and the built-in asset is read instead.
            if (guncel.exists() && guncel.length() > 100L) {
                return RadarVeritabani.oku(InputStreamReader(FileInputStream(guncel), Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Gunluk.hata("güncel $GUNCEL_DOSYA okunamadı, gömülü sürüme dönülüyor", e)
        }
        return try {
            RadarVeritabani.oku(ctx.assets.open("radar.csv").reader())
        } catch (e: Exception) {
            Gunluk.hata("radar.csv okunamadı — sabit radar uyarısı ÇALIŞMAYACAK", e)
            durum = "veritabanı okunamadı"
            // An empty database keeps the watcher running with no radar warnings.
            RadarVeritabani(emptyList())
        }
    }

    /** Koridorlar. Aynı şema: indirilmiş (filesDir) sürüm gömülünün önüne geçer. */
    private fun koridorOku(): KoridorVeritabani {
        try {
            val guncel = File(ctx.filesDir, GUNCEL_KORIDOR)
            if (guncel.exists() && guncel.length() > 100L)
                return KoridorVeritabani.oku(
                    InputStreamReader(FileInputStream(guncel), Charsets.UTF_8))
        } catch (e: Exception) {
            Gunluk.hata("güncel $GUNCEL_KORIDOR okunamadı, gömülü sürüme dönülüyor", e)
        }
        return try {
            // The built-in asset has the same name as the filesDir copy.
            KoridorVeritabani.oku(ctx.assets.open(GUNCEL_KORIDOR).reader())
        } catch (e: Exception) {
            Gunluk.hata("$GUNCEL_KORIDOR okunamadı — ortalama hız takibi ÇALIŞMAYACAK", e)
            KoridorVeritabani(emptyList())
        }
    }

    private fun konumDinle() {
        val y = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (y == null) { durum = "konum yöneticisi yok"; return }
        yonetici = y
        // Radar uyarıları açıksa doğrudan sürüş kipi; değilse nöbetle başlanır.
        if (ayarlar.radarAcik) {
            surusKipi("radar uyarıları açık")
            return
        }
        nobetKipi()
    }

    /** Konum dinleyicisi; gelen her konum [konumGeldi]'de işlenir. */
    private val dinleyici = object : LocationListener {
        override fun onLocationChanged(konum: Location) = konumGeldi(konum)
        override fun onProviderDisabled(saglayici: String) {
            durum = "konum servisi kapalı"; Gunluk.hata("radar gözcüsü: konum servisi kapatıldı")
        }
        override fun onProviderEnabled(saglayici: String) {}
        @Deprecated("eski imza") override fun onStatusChanged(saglayici: String?, durumKodu: Int, ek: Bundle?) {}
    }

    /** Sürüş kipi: GPS_PROVIDER'dan ~1 sn aralıkla sürekli konum; nöbet örneklemesi durur. */
    private fun surusKipi(neden: String) {
        val y = yonetici ?: return
        // Already in SURUS: no re-registration.
        if (kip == Kip.SURUS) return
        try {
            // Removing first keeps one listener registration when switching from NOBET.
            y.removeUpdates(dinleyici)
            // A minimum distance of 0 keeps fixes coming while standing still, which the return to
            // NOBET needs.
            y.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, dinleyici, Looper.getMainLooper())
            kip = Kip.SURUS
            el.removeCallbacks(nobetOrnegi)
            durum = "GPS bekleniyor"
            Gunluk.yaz("konum: SÜRÜŞ kipi ($neden)")
        } catch (e: SecurityException) { durum = "konum izni yok"; Gunluk.hata("konum isteyemedi", e) }
        catch (e: Exception) { durum = "GPS açılamadı"; Gunluk.hata("konum isteyemedi", e) }
    }

    /** Nöbet kipi: pasif dinleme + [NOBET_ARA_MS]'de bir taze GPS örneği. */
    private fun nobetKipi() {
        val y = yonetici ?: return; if (kip == Kip.NOBET) return
        try {
            y.removeUpdates(dinleyici)
            // The passive provider only delivers fixes that other requests produce. Regular GPS
            // samples come from nobetOrnegi.
            y.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2_000L, 0f, dinleyici, Looper.getMainLooper())
            kip = Kip.NOBET
            durum = "nöbette (hareket bekleniyor)"
            Gunluk.yaz("konum: NÖBET kipi (pasif dinleme + 120 sn'de bir örnek)")
            // Removing before posting leaves a single sampling chain, even if NOBET is entered
            // again.
            el.removeCallbacks(nobetOrnegi); el.postDelayed(nobetOrnegi, NOBET_ARA_MS)
        } catch (e: SecurityException) { durum = "konum izni yok"; Gunluk.hata("konum isteyemedi", e) }
        catch (e: Exception) { durum = "GPS açılamadı"; Gunluk.hata("konum isteyemedi", e) }
    }

    /** Nöbet kipinde [NOBET_ARA_MS]'de bir taze GPS konumu ister; kip değişince durur. */
    private val nobetOrnegi = object : Runnable {
        override fun run() {
            // Stops the chain for good once the mode changes or the watcher stops. Leaving NOBET
            // also removes the pending post.
            if (durduruldu || kip != Kip.NOBET) return
            try {
                // The callback may arrive after durdur(); it re-checks durduruldu before use.
                yonetici?.getCurrentLocation(LocationManager.GPS_PROVIDER, null, ctx.mainExecutor) { loc ->
                    if (loc != null && !durduruldu) konumGeldi(loc)
                }
            } catch (e: SecurityException) {
                Gunluk.hata("nöbet örneği alınamadı", e)
            } catch (e: Exception) {
                Gunluk.yaz("nöbet örneği alınamadı: ${e.javaClass.simpleName}")
            }
            // Rescheduled even when the request threw, so one failure doesn't end sampling.
            el.postDelayed(this, NOBET_ARA_MS)
        }
    }

    /** Deneysel hız sınırı katmanı. Eksikse/bozuksa null döner — o zaman sınır
     *  uyarısı kapalı kalır, geri kalan radar uyarıları çalışmaya devam eder. */
    private fun hizOku(): HizSiniri? = try {
        // Read only from assets; there is no filesDir copy. Any failure gives null without
        // logging.
        val hv = HizSiniri.oku(ctx.assets.open("hiz.csv").reader())
        if (hv.bozukSatir > 0) Gunluk.hata("hiz.csv: ${hv.bozukSatir} bozuk satır atlandı")
        hv
    } catch (e: Exception) { null }

    /** Her konumda çağrılır: o anki yolun sınırını bulur; hız sınırı [ASIM_KMS] kadar
     *  aşıp bu en az [ASIM_SURE_MS] sürerse en çok [ASIM_ARA_MS]'de bir uyarır. */
    private fun hiziDenetle(loc: Location, heading: Double, hiz: Double) {
        val vt = hizVt ?: return
        val sinir = vt.sinir(loc.latitude, loc.longitude, heading)?.limit
        // Only the value returned by hizTakip is used and shown, not the raw lookup, which may be
        // null.
        val besleSinir = hizTakip.besle(sinir)
        gecerliSinir = besleSinir
        // 0 or less means no known limit: any overrun in progress is dropped.
        if (besleSinir <= 0) { asimBasi = 0L; return }
        // Example: with a limit of 50 and ASIM_KMS 15, only speeds above 65 km/s count. Dropping
        // back to 65 or below clears asimBasi, so the 8 s must run without a break.
        if (hiz <= besleSinir + ASIM_KMS) { asimBasi = 0L; return }
        // sonKonumAn was just set by konumGeldi, so this is the current fix's time.
        val simdi = sonKonumAn
        // The first fix over the limit only starts the timer; the earliest warning comes at least
        // ASIM_SURE_MS later.
        if (asimBasi == 0L) { asimBasi = simdi; return }
        if (simdi - asimBasi < ASIM_SURE_MS) return
        if (simdi - sonAsimUyari < ASIM_ARA_MS) return
        // Set before the Haritalar check, so a muted warning still blocks the next one for
        // ASIM_ARA_MS.
        sonAsimUyari = simdi
        if (!duyurulabilir("hız aşımı")) return
        val konusma = "Hız sınırı $besleSinir, hızın ${hiz.roundToInt()}."
        Gunluk.yaz("HIZ AŞIMI: $konusma")
        UyariGecmisi.ekle("hiz", konusma)
        Titresim.uyar(ctx, "radar")
        EkranKaplamasi.goster(ctx, "hiz", "Hız sınırını aşıyorsun",
            "${hiz.roundToInt()}/$besleSinir")
        val ses = sesVer()
        if (ayarlar.ayrintiliAnlat) ses?.radarSoyle(konusma)
        else ses?.kisaSoyle("Yavaşla")
    }

    internal fun konumGeldi(konum: Location) {
        val simdi = System.currentTimeMillis()
        sonKonumAn = simdi
        // Son bilinen konum, hız ve yön uyarı geçmişine yazılır.
        UyariGecmisi.sonEnlem = konum.latitude
        UyariGecmisi.sonBoylam = konum.longitude
        // Location.speed is in m/s; 20 m/s × 3.6 = 72 km/s. A fix without speed counts as 0, so it
        // never counts as movement.
        val hiz = if (konum.hasSpeed()) konum.speed * 3.6 else 0.0
        sonHiz = hiz.toInt()
        UyariGecmisi.sonHizKmS = sonHiz
        // -1 marks a missing bearing; radar matching is skipped for such fixes.
        val heading = if (konum.hasBearing()) konum.bearing.toDouble() else -1.0
        UyariGecmisi.sonYon = heading
        // Bir önceki fix'e metre mesafesi; 500 m ve üstü sıçramalar kaplamaya 0 olarak verilir.
        val adimM = if (oncekiEnlem == 0.0) 0.0 else
            RadarKarari.mesafe(oncekiEnlem, oncekiBoylam, konum.latitude, konum.longitude)
        // A previous latitude of 0.0 means no earlier fix, so the first step is 0.
        oncekiEnlem = konum.latitude; oncekiBoylam = konum.longitude
        EkranKaplamasi.konumGuncelle(konum.latitude, konum.longitude, heading,
            if (adimM < 500.0) adimM else 0.0)
        // The timestamp that NOBETE_DON_MS is measured from.
        if (hiz >= HAREKET_HIZ) sonHareketAn = simdi
        // NÖBET ↔ SÜRÜŞ kip değişimi: hareket görülünce sürüşe geçilir; radar uyarıları
        // kapalıyken [NOBETE_DON_MS] hareketsizlik nöbete döndürür.
        if (kip == Kip.NOBET && hiz >= HAREKET_HIZ) surusKipi("hareket algılandı")
        else if (kip == Kip.SURUS && !ayarlar.radarAcik && sonHareketAn > 0 &&
            simdi - sonHareketAn > NOBETE_DON_MS) nobetKipi()
        // With no radar database, corridor, speed-limit and radar checks are all skipped and only
        // the status text is kept current.
        val v = vt ?: run {
            durum = if (hiz < RadarKarari.ASGARI_HIZ_KMS) "nöbette ($sonHiz km/s)"
                    else "yolda ($sonHiz km/s, radar uyarıları kapalı)"
            return
        }
        // Corridor and speed-limit checks run before the 20 km/s and heading checks, so they still
        // run when stopped or when there is no bearing.
        koridoruIsle(konum, heading)
        hiziDenetle(konum, heading, hiz)
        if (hiz < RadarKarari.ASGARI_HIZ_KMS) { durum = "duruyor ($sonHiz km/s)"; return }
        if (heading < 0.0) { durum = "yön bilgisi yok"; return }

        val esik = RadarKarari.esikMetre(hiz)
        // Durum ekranı için 2,5 km içindeki ilk ilgili radar.
        val onumuzdeki = v.yakindakiler(konum.latitude, konum.longitude, 2_500.0)
            .firstOrNull {
                // OSM-sourced radars count only when the osmRadarlari setting is on.
                !(it.first.kaynak == "osm" && !ayarlar.osmRadarlari) &&
                    RadarKarari.ilgiliMi(it.first, konum.latitude, konum.longitude, heading, hiz)
            }
        onumuzdekiRadarM = onumuzdeki?.second?.toInt() ?: 0
        onumuzdekiRadarLimit = onumuzdeki?.first?.limit ?: 0
        val yakin = v.yakindakiler(konum.latitude, konum.longitude, esik)
        for ((r, mesafe) in yakin) {
            if (r.kaynak == "osm" && !ayarlar.osmRadarlari) continue
            if (!RadarKarari.ilgiliMi(r, konum.latitude, konum.longitude, heading, hiz)) continue
            // hafiza decides whether this radar may be announced again at this time.
            if (!hafiza.soylenebilirMi(r, simdi)) continue
            // Returns rather than continues, so one muted radar ends processing for this fix and
            // durum is not updated.
            if (!duyurulabilir("sabit radar")) return

            val konusma = RadarKarari.cumle(r, mesafe, hiz)
            Gunluk.yaz("RADAR UYARISI: $konusma")
            UyariGecmisi.ekle("sabit", konusma)
            Titresim.uyar(ctx, "sabit")
            val ses = sesVer()
            if (ayarlar.ayrintiliAnlat) ses?.radarSoyle(konusma)
            else ses?.kisaSoyle(RadarKarari.kisaCumle(r))
            // Kaplamada radarın kendi konumu gösterilir.
            EkranKaplamasi.goster(ctx, "sabit", RadarKarari.kisaCumle(r),
                if (r.limit > 0) "sınır ${r.limit}" else "",
                r.enlem, r.boylam)
            durum = konusma
            // At most one radar is announced per fix: the first relevant one in yakindakiler order
            // that hafiza allows.
            return
        }
        // The count includes points filtered out above as OSM, not relevant or already announced.
        durum = "yolda ($sonHiz km/s, ${yakin.size} yakın nokta)"
    }

    /** Ortalama hız koridoru takibi: olaylar günlüğe ve uyarı geçmişine yazılır,
     *  aşım ve koridor sonu duyurulur. */
    private fun koridoruIsle(loc: Location, heading: Double) {
        val t = takip ?: return
        // Corridor timing uses the fix time set in konumGeldi.
        val olay = t.konum(loc.latitude, loc.longitude, heading, sonKonumAn)
        val k = t.koridor
        koridorDurum = if (k == null) "" else "koridor içinde · ortalama ${t.ortalama} / sınır ${k.limit}"
        when (olay) {
            null -> {}
            is KoridorOlayi.Girildi -> Gunluk.yaz("hız koridoruna girildi: ${olay.koridor}")
            is KoridorOlayi.Cikildi -> {
                Gunluk.yaz("koridor bitti: ${olay.cumle}")
                UyariGecmisi.ekle("koridor", olay.cumle)
                if (duyurulabilir("koridor bitti") && ayarlar.ayrintiliAnlat)
                    sesVer()?.radarSoyle(olay.cumle)
            }
            is KoridorOlayi.Asim -> {
                Gunluk.yaz("KORİDOR AŞIMI: ${olay.cumle}")
                UyariGecmisi.ekle("koridor", olay.cumle)
                // Returns from koridoruIsle: a muted overrun is still logged and recorded, but
                // nothing is shown or spoken.
                if (!duyurulabilir("koridor aşımı")) return
                EkranKaplamasi.goster(ctx, "koridor", olay.cumle,
                    t.koridor?.let { "ort ${t.ortalama}/${it.limit}" } ?: "")
                val ses = sesVer()
                if (ayarlar.ayrintiliAnlat) ses?.radarSoyle(olay.cumle)
                else ses?.kisaSoyle("Yavaşla")
            }
            is KoridorOlayi.Birakildi ->
                Gunluk.yaz("koridordan sapıldı, takip bırakıldı: ${olay.koridor}")
        }
    }

    fun durdur() {
        // Set first so pending posts and late location callbacks are ignored.
        durduruldu = true
        el.removeCallbacks(nobetOrnegi)
        // Resetting kip lets surusKipi/nobetKipi register again after a new baslat().
        kip = Kip.KAPALI
        // A failure while removing is ignored so the rest of shutdown still runs.
        try { yonetici?.removeUpdates(dinleyici) } catch (_: Exception) {}
        yonetici = null
        hafiza.unut()
        takip?.sifirla(); koridorDurum = ""
        durum = "durduruldu"
    }

    companion object {
        /** Nöbet kipinde taze GPS örneği aralığı. */
        const val NOBET_ARA_MS = 120_000L
        /**
         * Lower than the 20 km/s below which radar matching is skipped.
         */
        const val HAREKET_HIZ = 12.0       // km/s — hareket sayılan en düşük hız
        const val NOBETE_DON_MS = 5 * 60_000L // bu kadar hareketsizlik → nöbete dön

        const val GUNCEL_DOSYA = "radar.csv"         // filesDir'deki güncel kopya
        const val GUNCEL_KORIDOR = "koridor.csv"     // aynı şema, filesDir'e düşer

        // Hız sınırı aşım uyarısı: hız sınır + ASIM_KMS üstünde en az 8 sn sürmeli;
        // aşım uyarıları arası 3 dk.
        const val ASIM_KMS = 15.0
        const val ASIM_SURE_MS = 8_000L
        const val ASIM_ARA_MS = 180_000L

        const val CANLI_SAYILIR_MS = 600_000L
        const val SICAK_ARA_MS = 3_600_000L
        const val SICAK_TAZELE_MS = 3_600_000L

        // Durum ekranı için son bilinen değerler.
        @Volatile var durum = "başlatılmadı"; private set
        @Volatile var yukluSayi = 0; private set

        /** Son GPS fix'inin anı (epoch ms). */
        @Volatile var sonKonumAn = 0L; private set
        @Volatile var sonHiz = 0; private set

        /** Koridor veritabanındaki koridor sayısı. */
        @Volatile var koridorSayi = 0; private set

        /** Koridor içindeyken ortalama / sınır özeti; dışındayken boş. */
        @Volatile var koridorDurum = ""; private set

        /** Yüklü deneysel hız sınırı parça sayısı. */
        @Volatile var hizParcaSayi = 0; private set

        /** O anki yola ait deneysel hız sınırı (km/s); bilinmiyorsa 0. */
        @Volatile var gecerliSinir = 0

        @Volatile var onumuzdekiRadarM = 0
        @Volatile var onumuzdekiRadarLimit = 0; private set

        @Volatile var kip: Kip = Kip.KAPALI
            private set
    }
}
