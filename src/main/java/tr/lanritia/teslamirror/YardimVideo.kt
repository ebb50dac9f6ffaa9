package tr.lanritia.teslamirror

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Yardım videolarını sunucudan indirip uygulamanın iç deposunda saklar.
 * Diskte hazır olan video doğrudan verilir; yoksa arkaplanda indirilir.
 */
object YardimVideo {
    private const val TABAN = "https://radar.example/yardim/"
    private const val KLASOR = "yardim" // uygulamanın iç deposu (filesDir) altında
    private const val AZAMI_BAYT = 6 * 1024 * 1024 // bundan büyük videolar indirilmez
    // eşzamanlı çift indirimi önler; ana thread ekler, indiren thread çıkarır
    @Volatile private var inenler: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    private fun dosya(ctx: Context, ad: String) = File(File(ctx.filesDir, KLASOR), "$ad.mp4")

    /** Dosya diskteyse (ve 10 KB'tan büyükse) döner; yoksa null. */
    fun hazirMi(ctx: Context, ad: String): File? = dosya(ctx, ad).takeIf { it.exists() && it.length() > 10_000 }

    /** Diskte varsa [hazir]'a verir; yoksa arkaplanda indirir, inince anaekranda verir. */
    fun hazirla(ctx: Context, ad: String, hazir: (File) -> Unit) {
        hazirMi(ctx, ad)?.let { hazir(it); return }
        // add returns false while a download for this name is already running; that caller's
        // callback is then dropped, not queued.
        if (!inenler.add(ad)) return
        val uyg = ctx.applicationContext
        Thread {
            // The callback runs on the main thread and only when a file came back. On failure
            // nothing is called, and the name is freed so a later call can retry.
            indir(uyg, ad)?.let { Handler(Looper.getMainLooper()).post { hazir(it) } }
            inenler.remove(ad)
        }.start()
    }

    private fun indir(ctx: Context, ad: String): File? {
        return try {
            val hedef = dosya(ctx, ad)
            hedef.parentFile?.mkdirs()
            // Writing under a ".inen" name keeps hazirMi, which checks only the final name, from
            // seeing a half-written video.
            val gecici = File(hedef.absolutePath + ".inen")
            val baglanti = (URL(TABAN + "$ad.mp4").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 30_000
            }
            try {
                if (baglanti.responseCode != 200) { Gunluk.yaz("yardım videosu yok ($ad, HTTP ${baglanti.responseCode})"); return null }
                // Bildirilen boyut sınırı aşıyorsa hiç indirme
                if (baglanti.contentLengthLong > AZAMI_BAYT) {
                    Gunluk.hata("yardım videosu çok büyük ($ad, ${baglanti.contentLengthLong} B) — atlandı"); return null
                }
                baglanti.inputStream.use { giris -> gecici.outputStream().use { cikti -> giris.copyTo(cikti) } }
                // Same 10,000-byte floor as hazirMi; smaller bodies are discarded.
                if (gecici.length() < 10_000) { gecici.delete(); return null }
                if (!gecici.renameTo(hedef)) { // taşıma başarısızsa kopyala
                    gecici.copyTo(hedef, overwrite = true); gecici.delete()
                }
                Gunluk.yaz("yardım videosu indi: $ad (${hedef.length()} B)")
                hedef
            } finally {
                baglanti.disconnect()
            }
        } catch (e: Exception) {
            Gunluk.yaz("yardım videosu indirilemedi ($ad): ${e.javaClass.simpleName}")
            null
        }
    }

}
