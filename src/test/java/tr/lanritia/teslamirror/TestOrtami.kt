package tr.lanritia.teslamirror

import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import sunucu.SahteSunucu
import tr.lanritia.teslamirror.uyari.EkranKaplamasi
import tr.lanritia.teslamirror.uyari.HaritaDurumu
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.RadarGozcusu
import tr.lanritia.teslamirror.uyari.UyariGecmisi

/**
 * Testlerin ortak hazırlığı. Robolectric tekil nesneleri (object) testler arasında sıfırlamaz;
 * her test önceki testin dosya yolunu ve durumunu görmesin diye [sifirla] çağrılır.
 */
object TestOrtami {

    /** Bir object'in ya da companion'ın (statik) alanını yazar. */
    fun yaz(sinif: Class<*>, ad: String, deger: Any?) {
        val alan = sinif.getDeclaredField(ad)
        alan.isAccessible = true
        alan.set(null, deger)
    }

    /** [sunucu] false: ağ kullanmayan ayrı bir sandbox (ör. instrumentedPackages) 443'e ikinci kez bağlanmasın. */
    fun sifirla(sunucu: Boolean = true) {
        SahteSunucu.kok = java.io.File("stubs/sunucu")
        if (sunucu) SahteSunucu.baslat()
        yaz(UyariGecmisi::class.java, "dosya", null)
        yaz(UyariGecmisi::class.java, "uygulama", null)
        synchronizedClear(UyariGecmisi::class.java, "son")
        UyariGecmisi.sonEnlem = 0.0; UyariGecmisi.sonBoylam = 0.0; UyariGecmisi.sonHizKmS = 0; UyariGecmisi.sonYon = -1.0
        yaz(tr.lanritia.teslamirror.uyari.HedefGecmisi::class.java, "dosya", null)
        yaz(Guncelleme::class.java, "hazirSurum", null)
        yaz(Guncelleme::class.java, "sonBakis", 0L)
        yaz(VeriGuncelle::class.java, "sonDeneme", 0L)
        yaz(Destek::class.java, "sonBakis", 0L)
        for (s in listOf(Guncelleme::class.java, VeriGuncelle::class.java, Destek::class.java)) yaz(s, "calisiyor", false)
        VeriGuncelle.yeniVeriVar = false
        yaz(MapsUyariServisi::class.java, "bagli", false)
        yaz(MapsUyariServisi::class.java, "navigasyonSuruyor", false)
        yaz(MapsUyariServisi::class.java, "ekranSessiz", false)
        yaz(MapsUyariServisi::class.java, "internetYok", false)
        MapsUyariServisi.sonMapsOlay = 0L
        for ((ad, deger) in listOf("durum" to "başlatılmadı", "yukluSayi" to 0, "sonKonumAn" to 0L, "sonHiz" to 0,
                "koridorSayi" to 0, "koridorDurum" to "", "hizParcaSayi" to 0, "gecerliSinir" to 0,
                "onumuzdekiRadarM" to 0, "onumuzdekiRadarLimit" to 0, "kip" to RadarGozcusu.Kip.KAPALI))
            yaz(RadarGozcusu::class.java, ad, deger)
        HaritaDurumu.sifirla()
        synchronizedClear(EkranKaplamasi::class.java, "seritler")
        yaz(EkranKaplamasi::class.java, "pencere", null)
        yaz(Yonlendir::class.java, "sonGonderilen", null)
        yaz(Yonlendir::class.java, "sonGonderilenAn", 0L)
    }

    private fun synchronizedClear(sinif: Class<*>, ad: String) {
        val alan = sinif.getDeclaredField(ad); alan.isAccessible = true
        (alan.get(null) as MutableCollection<*>).clear()
    }

    /** Ana döngüyü [ms] kadar ilerletir; arka plan iş parçacıklarına (ağ) da zaman tanır. */
    fun bekle(ms: Long, adim: Long = 100) {
        var kalan = ms
        while (kalan > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(adim, TimeUnit.MILLISECONDS)
            kalan -= adim
        }
    }

    /** Arka plandaki ağ işi bitene (koşul doğru olana) dek ana döngüyü döndürür; en çok [ms]. */
    fun bekleKi(ms: Long = 20_000, kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + ms
        while (!kosul() && System.currentTimeMillis() < son) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
