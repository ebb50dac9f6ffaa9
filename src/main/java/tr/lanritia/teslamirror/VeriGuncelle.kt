/*
 * Downloads the radar and corridor data files into app storage at most once every six hours, on a
 * background thread. gerekirseBak uses sonDeneme to space out tries and calisiyor to prevent
 * overlap, then runs tazele for each file. tazele downloads with indir and checks that the parsed
 * file holds at least one entry. It skips identical content and swaps a changed file in through a
 * temporary copy. When either file changed, yeniVeriVar is raised for the service that rebuilds
 * from the data.
 */
package tr.lanritia.teslamirror

import android.content.Context
import java.io.File
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import tr.lanritia.teslamirror.uyari.KoridorVeritabani
import tr.lanritia.teslamirror.uyari.RadarGozcusu
import tr.lanritia.teslamirror.uyari.RadarVeritabani

/** Radar ve koridor verisini en çok 6 saatte bir sunucudan tazeler (filesDir'e). */
object VeriGuncelle {

    private const val TABAN = "https://radar.example/veri/"
    /**
     * 6 × 60 × 60 × 1000 = 21 600 000 ms, six hours.
     */
    private const val ARA_MS = 6 * 60 * 60 * 1000L

    /** Yeni veri yerine kondu; MapsUyariServisi gözcüyü yeniden kurar ve bunu sıfırlar. */
    @Volatile
    var yeniVeriVar = false

    @Volatile
    private var sonDeneme = 0L

    /**
     * True while a refresh thread runs; the finally block clears it even if something throws.
     */
    @Volatile
    private var calisiyor = false

    fun gerekirseBak(ctx: Context) {
        val simdi = System.currentTimeMillis()
        // sonDeneme starts at 0, so the first call tries at once; a failed try also waits 6 hours.
        if (calisiyor || simdi - sonDeneme < ARA_MS) return
        sonDeneme = simdi
        calisiyor = true
        val uyg = ctx.applicationContext
        Thread {
            try {
                // Both files are tried in turn even if the first fails; each result says only
                // whether that file changed.
                val radar = tazele(uyg, RadarGozcusu.GUNCEL_DOSYA) { RadarVeritabani.oku(it).radarlar.isNotEmpty() }
                val koridor = tazele(uyg, RadarGozcusu.GUNCEL_KORIDOR) { KoridorVeritabani.oku(it).koridorlar.isNotEmpty() }
                if (radar || koridor) yeniVeriVar = true
            } finally {
                calisiyor = false
            }
        }.start()
    }

    /** İndirilen dosya okunur ve yerindekinden farklıysa yerine koyar; dönüş: değişti mi. */
    private fun tazele(ctx: Context, ad: String, dolu: (Reader) -> Boolean): Boolean {
        try {
            val yeni = indir(TABAN + ad) ?: return false
            // The bytes go through the given check before anything is written; a parse exception
            // counts as empty, so a broken download leaves the current file in place.
            if (!(try { dolu(yeni.inputStream().reader()) } catch (e: Exception) { false })) {
                Gunluk.yaz("veri: indirilen $ad boş ya da bozuk, eskisi kalıyor")
                return false
            }
            val hedef = File(ctx.filesDir, ad)
            // Content equal byte for byte is not rewritten and does not raise yeniVeriVar.
            if (hedef.exists() && hedef.readBytes().contentEquals(yeni)) {
                Gunluk.yaz("veri: $ad zaten güncel")
                return false
            }
            // Writing to a .tmp file next to the target and then renaming keeps a half-written
            // file from sitting under the real name.
            val gecici = File(ctx.filesDir, "$ad.tmp")
            gecici.writeBytes(yeni)
            // If the rename fails, the temporary copy is deleted and the old file stays.
            if (!gecici.renameTo(hedef)) {
                gecici.delete()
                Gunluk.hata("veri: $ad yerine konamadı")
                return false
            }
            Gunluk.yaz("veri tazelendi: $ad (${yeni.size} bayt)")
            return true
        } catch (e: Exception) {
            Gunluk.hata("veri: $ad yazılamadı", e)
            return false
        }
    }

    private fun indir(adres: String): ByteArray? = try {
        val b = URL(adres).openConnection() as HttpURLConnection
        b.connectTimeout = 15_000
        b.readTimeout = 30_000
        // no-cache asks any cache on the way for a fresh copy instead of a stored one.
        b.setRequestProperty("Cache-Control", "no-cache")
        try {
            if (b.responseCode != 200) {
                Gunluk.yaz("veri: $adres yok (HTTP ${b.responseCode})")
                null
            } else {
                // The whole body is held in memory as one array, which tazele both checks and
                // writes.
                b.inputStream.use { it.readBytes() }
            }
        } finally {
            b.disconnect()
        }
    } catch (e: Exception) {
        Gunluk.yaz("veri sunucusuna ulaşılamadı: $adres (${e.javaClass.simpleName})")
        null
    }
}
