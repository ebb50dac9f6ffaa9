package tr.lanritia.teslamirror.uyari

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Gunluk

/** Yakında bildirilmiş yol denetimlerini (trafik uygulaması) veri sunucusuna sorar. */
object TrafikUygulama {

    private const val ADRES = "https://radar.example/denetim"

    /** Ayarlardaki düğme: sonucu tek cümleyle ana iş parçacığında verir. */
    fun simdiSor(ctx: Context, hedef: String?, bitti: (String) -> Unit) {
        val uyg = ctx.applicationContext
        Thread {
            val (_, cumle) = sorgula(uyg, hedef)
            Handler(Looper.getMainLooper()).post { bitti(cumle) }
        }.start()
    }

    /** Yeni rotada: ayar açıksa sorar, denetim bildirilmişse söyler. */
    fun gerekirseSor(ctx: Context, hedef: String, sesVer: () -> Seslendirici?) {
        if (!Ayarlar(ctx).yolDenetimi) return
        val uyg = ctx.applicationContext
        Thread {
            val (bildirildi, cumle) = sorgula(uyg, hedef)
            Gunluk.yaz("yol denetimi ($hedef): $cumle")
            if (bildirildi) Handler(Looper.getMainLooper()).post { sesVer()?.radarSoyle(cumle) }
        }.start()
    }

    /** (denetim bildirildi mi, cümle). Ağ işi; arka planda çağrılır. */
    private fun sorgula(ctx: Context, hedef: String?): Pair<Boolean, String> {
        val (enlem, boylam) = konum(ctx)
            ?: return false to "Konumun bilinmiyor; konum izni açıkken bir kez konum bulunmasını bekle."
        val adres = ADRES + "?enlem=" + "%.6f".format(Locale.US, enlem) +
            "&boylam=" + "%.6f".format(Locale.US, boylam) +
            (hedef?.let { "&hedef=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        val denetimler = try {
            val b = URL(adres).openConnection() as HttpURLConnection
            b.connectTimeout = 15_000
            b.readTimeout = 15_000
            try {
                if (b.responseCode != 200) throw IllegalStateException("HTTP ${b.responseCode}")
                val liste = JSONObject(b.inputStream.bufferedReader().use { it.readText() }).getJSONArray("denetimler")
                (0 until liste.length()).map { i ->
                    val d = liste.getJSONObject(i)
                    RadarKarari.mesafe(enlem, boylam, d.getDouble("enlem"), d.getDouble("boylam")) to d.optString("yer")
                }
            } finally {
                b.disconnect()
            }
        } catch (e: Exception) {
            Gunluk.yaz("denetim sunucusuna ulaşılamadı (${e.javaClass.simpleName})")
            return false to "Denetim sunucusuna ulaşılamadı."
        }
        if (denetimler.isEmpty()) return false to "Yakında bildirilmiş yol denetimi yok."
        val (metre, yerAdi) = denetimler.minBy { it.first }
        val uzaklik = if (metre < 1000) "${metre.roundToInt()} m"
            else "%.1f km".format(Locale("tr", "TR"), metre / 1000)
        val yer = if (yerAdi.isBlank()) "" else " ($yerAdi)"
        return true to "Yakında ${denetimler.size} yol denetimi bildirildi; en yakını $uzaklik ötede$yer."
    }

    /** Son bilinen konum: önce gözcünün, yoksa telefonun (GPS, sonra ağ). */
    private fun konum(ctx: Context): Pair<Double, Double>? {
        val e = UyariGecmisi.sonEnlem
        val b = UyariGecmisi.sonBoylam
        if (e != 0.0 || b != 0.0) return e to b
        return try {
            val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
            val k = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            k?.let { it.latitude to it.longitude }
        } catch (_: SecurityException) {
            null
        }
    }
}
