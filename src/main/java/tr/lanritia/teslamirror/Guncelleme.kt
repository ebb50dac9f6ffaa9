/*
 * Checks a remote version file over HTTP on a background thread. If its version code is higher
 * than the installed one, it records the new version name and posts a notification that opens
 * either the Play Store listing or the download page. bak is the entry point: it throttles through
 * sonBakis and calisiyor, then runs denetle, which fetches the file through surumBilgisi (main
 * address, then fallback) and notifies through haberVer. indirmeNiyeti picks the target from
 * playdenMi, and both the notification and indirmeyiAc use it. haberVer posts on the KANAL channel
 * that kanaliKur creates.
 */
package tr.lanritia.teslamirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Uygulamanın kendi sürüm denetimi: surum.json'a bakar, yeni sürüm varsa
 * bildirim gösterir. Play Store'dan kurulduysa bildirim Play Store'u,
 * değilse indirme sayfasını açar.
 */
object Guncelleme {

    private const val KANAL = "guncelleme"
    private const val BILDIRIM = 72
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which bak compares with the time since sonBakis.
     */
    private const val ARA_MS = 60 * 60 * 1000L       // oturumda saatte bir
    const val INDIRME_ADRESI = "https://guncelleme.example/indir.php"

    /** Denetimde görülen yeni sürüm adı; yoksa null. */
    @Volatile
    var hazirSurum: String? = null
        /**
         * The setter is private, so only denetle changes it; other threads read it through the
         * volatile field.
         */
        private set

    /**
     * Wall-clock time of the last check that was started. Starting at 0 lets the first call always
     * pass the hourly limit.
     */
    @Volatile
    private var sonBakis = 0L

    /**
     * True while a check thread runs. The thread's finally block clears it.
     */
    @Volatile
    private var calisiyor = false

    /**
     * Failures are only logged and never thrown. Calling it again with the same ID does not create
     * a second channel.
     */
    fun kanaliKur(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val kanal = NotificationChannel(
                KANAL,
                "Güncelleme",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Yeni sürüm çıktığında haber verir."
                setShowBadge(false)
            }
            nm.createNotificationChannel(kanal)
        } catch (e: Exception) {
            Gunluk.hata("güncelleme kanalı kurulamadı", e)
        }
    }

    /**
     * Denetimi başlatır (ağ işi arka planda; denetim bittiğinde
     * [bitti] ana iş parçacığında çağrılır). Oturumda en çok saatte bir
     * bakar; [zorla] bu sınırı atlar. Zaten sürüyorsa yenisini başlatmaz.
     */
    fun bak(ctx: Context, zorla: Boolean = false, bitti: ((String) -> Unit)? = null) {
        // Posts the callback to the main looper so callers can update UI from it. When bitti is
        // null, every message is dropped.
        val duyur: (String) -> Unit = { m ->
            bitti?.let { cb -> Handler(Looper.getMainLooper()).post { cb(m) } }
        }
        val simdi = System.currentTimeMillis()
        // A second call while a check runs only gets this message; it does not wait for the
        // running check's result.
        if (calisiyor) {
            duyur("Denetim zaten sürüyor.")
            return
        }
        // For example, a call 30 minutes after the last check gives 1,800,000 < 3,600,000 and
        // returns without calling bitti at all.
        if (!zorla && simdi - sonBakis < ARA_MS) return
        // The time is stored before any network work, so a failed check still uses up the hour.
        sonBakis = simdi
        calisiyor = true
        Thread {
            try {
                val uygulama = ctx.applicationContext
                val mesaj = denetle(uygulama)
                Gunluk.yaz("güncelleme denetlendi: $mesaj")
                duyur(mesaj)
            } catch (e: Exception) {
                Gunluk.hata("güncelleme bakılamadı", e)
                duyur("Denetlenemedi: ${e.javaClass.simpleName}")
            } finally {
                // In finally, so an exception in denetle still lets the next call start a new
                // check.
                calisiyor = false
            }
        }.start()
    }

    /** Asıl denetim: uzak sürüm kodunu yüklü sürümün koduyla karşılaştırır. */
    private fun denetle(ctx: Context): String {
        // Null only when both addresses fail.
        val json = surumBilgisi()
            ?: return "Sunucuya ulaşılamadı. İnternet bağlantını kontrol et."

        // A missing or non-numeric surum_kod gives 0, which counts as up to date. A missing
        // surum_ad falls back to the code, e.g. 44 becomes "44".
        val uzak = json.optInt("surum_kod", 0)
        val uzakAd = json.optString("surum_ad", uzak.toString())

        // 43: yüklü sürümün kodu (1.0.43)
        if (uzak <= 43) {
            // Clears any name left by an earlier check, so an older "new version" is not shown.
            hazirSurum = null
            return "En güncel sürümdesin: 1.0.43"
        }

        // For example, surum_kod 44 with surum_ad "1.0.44" stores "1.0.44", logs it and posts the
        // notification.
        hazirSurum = uzakAd
        Gunluk.yaz("yeni sürüm var: $uzakAd (kod $uzak), şu an 1.0.43")
        // optString returns an empty string when "not" is missing, so haberVer then skips the
        // expanded text.
        haberVer(ctx, uzakAd, json.optString("not"))
        return "$uzakAd çıktı. Kurmak için bildirime ya da ana ekrandaki karta dokun."
    }

    /** surum.json'u önce ana adresten, olmazsa yedek adresten dener. */
    private fun surumBilgisi(): JSONObject? {
        // The fallback is tried only when the main address returns null: a non-200 status, an
        // exception or a body that is not valid JSON.
        surumBilgisi("https://guncelleme.example/surum.json")?.let { return it }
        return surumBilgisi("https://yedek.example/surum.json")
    }

    /**
     * Any exception, including a JSON parse error, is logged with the address and turned into
     * null.
     */
    private fun surumBilgisi(adres: String): JSONObject? = try {
        // Önbelleği es geç.
        val baglanti = URL(adres).openConnection() as HttpURLConnection
        baglanti.connectTimeout = 15_000
        baglanti.readTimeout = 15_000
        baglanti.requestMethod = "GET"
        baglanti.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Reading responseCode sends the request. Any status other than 200 is logged and
            // gives null.
            if (baglanti.responseCode != 200) {
                Gunluk.yaz("sürüm dosyası yok ($adres, HTTP ${baglanti.responseCode})")
                null
            } else {
                // Reads the whole body as text. use closes the reader afterwards.
                val govde = baglanti.inputStream.bufferedReader().use { it.readText() }
                JSONObject(govde)
            }
        } finally {
            // Runs on both the 200 and the non-200 path.
            baglanti.disconnect()
        }
    } catch (e: Exception) {
        Gunluk.yaz("ulaşılamadı: $adres (${e.javaClass.simpleName})")
        null
    }

    /** Bu kurulum Play Store'dan mı geldi? (Doğrulanamazsa false: güvenli yol indirme sayfası.) */
    fun playdenMi(ctx: Context): Boolean = try {
        // True only when the recorded installer is the Play Store's package name.
        ctx.packageManager.getInstallSourceInfo(ctx.packageName)
            .installingPackageName == "com.android.vending"
    } catch (e: Exception) {
        false
    }

    /** Güncelleme nereden geldiyse oraya yönelten niyet. */
    private fun indirmeNiyeti(ctx: Context): Intent = if (playdenMi(ctx)) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context, such as the
        // application context used on the check thread.
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(INDIRME_ADRESI))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * İndirme yolunu açar. Başarıda bildirimi de siler ve null döner;
     * açılamazsa kullanıcıya gösterilecek durum metnini döner.
     */
    fun indirmeyiAc(ctx: Context): String? {
        try {
            // Throws, for example, when no installed app handles the URI; the catch below turns
            // that into a message.
            ctx.startActivity(indirmeNiyeti(ctx))
        } catch (e: Exception) {
            Gunluk.hata("indirme sayfası açılamadı", e)
            // playdenMi is checked again only to choose which message to return.
            return if (playdenMi(ctx)) "Play Store açılamadı"
                else "Sayfa açılamadı: $INDIRME_ADRESI"
        }
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Cancels by the same ID that haberVer posts with.
            nm?.cancel(BILDIRIM)
        } catch (e: Exception) {
            // bildirim silinemese de kullanıcı zaten hedefe gitti
        }
        return null
    }

    private fun haberVer(ctx: Context, ad: String, not: String) {
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT lets each new notification reuse and refresh
            // the same PendingIntent.
            val acilis = PendingIntent.getActivity(
                ctx,
                0,
                indirmeNiyeti(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val baslik = "OZEA Radar $ad çıktı"
            val govde = if (playdenMi(ctx)) "Dokun, Play Store açılsın"
                else "Dokun, indirme sayfası açılsın"
            val yapi = Notification.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.ic_ozea_tek_renk)
                .setContentTitle(baslik)
                .setContentText(govde)
                .setAutoCancel(true)
                .setContentIntent(acilis)
            // A blank note leaves only the short title and text.
            if (!not.isBlank()) {
                // surum.json'dan gelen not, bildirimin genişlemiş hâlinde
                val altYol = if (playdenMi(ctx)) "Dokununca Play Store açılır; güncelleme oradan gelir."
                    else "Dokununca indirme sayfası açılır."
                // The server's note, then a blank line, then the hint that matches the install
                // source.
                yapi.setStyle(Notification.BigTextStyle().bigText("$not\n\n$altYol"))
            }
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Because the ID is fixed, a later version's notification replaces the earlier one
            // instead of stacking.
            nm?.notify(BILDIRIM, yapi.build())
        } catch (e: Exception) {
            Gunluk.hata("güncelleme bildirimi gösterilemedi", e)
        }
    }
}
