/*
 * Sends a setup help report to a support server and, when Ayarlar.yoneticiKipi is on, polls that
 * server for new reports and shows each as a notification. yardimIste builds a JSON body from
 * device fields and the current state of every setup step. It posts the body on a background
 * thread and hands the outcome back on the main thread. yoneticiKontrolu allows at most one poll
 * per minute through sonBakis and one running poll through calisiyor, and it keeps the highest
 * report number seen in shared preferences. Both paths go through iste for the HTTP exchange, and
 * kanaliKur registers the channel that raporGoster posts to.
 */
package tr.lanritia.teslamirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kurulumda yardım isteği: teşhis raporu destek sunucusuna gider; yönetici kipindeki
 * telefon yeni raporları bildirim olarak görür.
 */
object Destek {

    /**
     * Channel id shared by kanaliKur and raporGoster; both must use the same string or
     * notifications go to a channel that was never created.
     */
    private const val KANAL = "destek"
    private const val ADRES = "https://destek.example/yardim"
    /**
     * Shared preferences key holding the highest report number already shown; it reads as 0 until
     * the first stored poll, so that poll asks for everything after 0.
     */
    private const val SON_NO = "destek_son_no"
    /**
     * Notification ids are this base plus the report number, so report 7 gets id 5007 and each
     * report keeps its own notification instead of replacing the last one.
     */
    private const val BILDIRIM_TABAN = 5000
    /**
     * Minimum gap between polls: 60 000 ms, one minute.
     */
    private const val ARA_MS = 60_000L

    /**
     * Start time of the last poll in epoch milliseconds; starting at 0 lets the first call through
     * the throttle.
     */
    @Volatile
    private var sonBakis = 0L

    /**
     * True while a poll thread runs; that thread's finally block clears it, so a failed poll does
     * not block later ones.
     */
    @Volatile
    private var calisiyor = false

    /**
     * Creating a channel that already exists with this id only updates it, so this can run on
     * every start; failures are only logged.
     */
    fun kanaliKur(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(KANAL, "Yardım istekleri", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Yönetici kipinde, kurulumda yardım isteyen cihazların raporları."
                }
            )
        } catch (e: Exception) {
            Gunluk.hata("destek kanalı kurulamadı", e)
        }
    }

    /** Raporu gönderir; [bitti] ana iş parçacığında (başarı, kullanıcıya gösterilecek metin). */
    fun yardimIste(ctx: Context, adim: String, not: String, bitti: (Boolean, String) -> Unit) {
        // Konum, hedefler ve uyarı geçmişi rapora girmez.
        val adimlar = JSONArray()
        // Each setup step contributes its id and whether tamamMi judges it done at the moment the
        // report is built.
        Kurulum.adimlar(ctx).forEach {
            adimlar.put(JSONObject().put("kimlik", it.kimlik).put("tamam", it.tamamMi(ctx)))
        }
        // Body fields: app version string, maker and model, Android release with SDK level, the
        // step the user asked from, all step states and the user's free-text note.
        val govde = JSONObject()
            .put("surum", "1.0.43")
            .put("cihaz", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            .put("adim", adim)
            .put("adimlar", adimlar)
            .put("not", not)
        // Android does not allow network calls on the main thread, so the request runs on a new
        // plain thread.
        Thread {
            // A report counts as sent only if the server answers 200 with JSON holding an integer
            // no; a missing or unparsable no gives null, the same as no answer.
            val no = iste(ADRES, govde.toString())?.let {
                try { JSONObject(it).getInt("no") } catch (e: Exception) { null }
            }
            if (no != null) Gunluk.yaz("yardım isteği gönderildi (no $no, adım $adim)")
            else Gunluk.hata("yardım isteği gönderilemedi (adım $adim)")
            // The result is posted to the main looper so bitti can update views; it is called
            // once, with true and the record number or with false and a retry hint.
            Handler(Looper.getMainLooper()).post {
                if (no != null) bitti(true, "Gönderildi. Kayıt no $no; Deniz bildirimini görünce dönecek.")
                else bitti(false, "Sunucuya ulaşılamadı. İnternet bağlantını kontrol edip yeniden dene.")
            }
        }.start()
    }

    /** Yönetici kipinde en çok dakikada bir yeni yardım isteklerine bakar. */
    fun yoneticiKontrolu(ctx: Context) {
        val simdi = System.currentTimeMillis()
        // A call while a poll is still running, or less than a minute after the last start (for
        // example 30 000 ms later), returns at once.
        if (calisiyor || simdi - sonBakis < ARA_MS) return
        // Other phones return here without moving the throttle clock.
        if (!Ayarlar(ctx).yoneticiKipi) return
        // The clock is set before the thread starts, so a failed poll also waits the full minute.
        sonBakis = simdi
        calisiyor = true
        // The application context outlives the calling activity, so the thread holds no reference
        // to that activity.
        val uyg = ctx.applicationContext
        Thread {
            try {
                val prefs = uyg.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
                val sonra = prefs.getInt(SON_NO, 0)
                // Only reports after the stored number are requested; a null response leaves
                // through return@Thread, which still runs the finally block, and a body that is
                // not a JSON array throws into the catch.
                val liste = JSONArray(iste("$ADRES?sonra=$sonra", null) ?: return@Thread)
                var enBuyuk = sonra
                for (i in 0 until liste.length()) {
                    val r = liste.getJSONObject(i)
                    val no = r.getInt("no")
                    // A report at or below the stored number is skipped even if the server sends
                    // it, so it is not shown again.
                    if (no <= sonra) continue
                    raporGoster(uyg, r, no)
                    // enBuyuk tracks the highest new number: with sonra 4 and reports 5, 7, 6 it
                    // ends at 7.
                    enBuyuk = maxOf(enBuyuk, no)
                }
                // Preferences are written only when something new arrived; if an exception stops
                // the loop partway, nothing is stored and those reports come back on the next
                // poll.
                if (enBuyuk > sonra) {
                    prefs.edit().putInt(SON_NO, enBuyuk).apply()
                    Gunluk.yaz("yardım istekleri alındı (son no $enBuyuk)")
                }
            } catch (e: Exception) {
                Gunluk.hata("yardım istekleri okunamadı", e)
            } finally {
                calisiyor = false
            }
        }.start()
    }

    private fun raporGoster(ctx: Context, r: JSONObject, no: Int) {
        try {
            // Missing fields are tolerated: an absent adimlar becomes an empty array, and the opt
            // calls give empty strings or false.
            val adimlar = r.optJSONArray("adimlar") ?: JSONArray()
            // Ids of steps whose tamam is not true, joined with commas: steps a done, b not done
            // and c with no flag give "b, c".
            val eksik = (0 until adimlar.length()).map { adimlar.getJSONObject(it) }
                .filter { !it.optBoolean("tamam") }.joinToString(", ") { it.optString("kimlik") }
            // Short text is device and Android version, with the note after a dash only when it is
            // not blank.
            val metin = "${r.optString("cihaz")} · Android ${r.optString("android")}" +
                r.optString("not").let { if (it.isBlank()) "" else " — $it" }
            // Expanded text adds the version and the missing steps, or "yok" when none are
            // missing.
            val uzun = "$metin\nSürüm ${r.optString("surum")} · eksik: ${eksik.ifEmpty { "yok" }}"
            val bildirim = Notification.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.ic_ozea_tek_renk)
                .setContentTitle("Yardım isteği: ${r.optString("adim")}")
                .setContentText(metin)
                .setStyle(Notification.BigTextStyle().bigText(uzun))
                .setAutoCancel(true)
                .build()
            // Without a notification service the post is skipped without an error.
            ctx.getSystemService(NotificationManager::class.java)?.notify(BILDIRIM_TABAN + no, bildirim)
        } catch (e: Exception) {
            Gunluk.hata("yardım isteği bildirimi gösterilemedi (no $no)", e)
        }
    }

    /** [govde] varsa JSON POST, yoksa GET; 200 dışında ya da hata olursa null. */
    private fun iste(adres: String, govde: String?): String? = try {
        // Connect and read timeouts are 15 seconds each.
        val b = URL(adres).openConnection() as HttpURLConnection
        b.connectTimeout = 15_000
        b.readTimeout = 15_000
        try {
            // A body turns the request into a POST with a UTF-8 JSON payload; with no body the
            // connection stays a GET.
            if (govde != null) {
                b.requestMethod = "POST"
                b.doOutput = true
                b.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                b.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request; any status other than 200 is logged and
            // yields null.
            if (b.responseCode != 200) {
                Gunluk.yaz("destek sunucusu HTTP ${b.responseCode} ($adres)")
                null
            } else {
                b.inputStream.bufferedReader().use { it.readText() }
            }
        } finally {
            // disconnect runs after both success and failure, so the connection is released either
            // way.
            b.disconnect()
        }
    } catch (e: Exception) {
        // Any exception, including timeouts and malformed addresses, is logged by class name only
        // and yields null.
        Gunluk.yaz("destek sunucusuna ulaşılamadı: $adres (${e.javaClass.simpleName})")
        null
    }
}
