/*
 * Asks with a high-importance notification whether a newly set route destination should be sent
 * on, and handles the answer. sor puts the destination into a broadcast intent for RotaAlici
 * behind the notification's one action button. RotaAlici reads it back, passes it to
 * Yonlendir.teslayaGonder, logs the outcome and removes the question. Both sides share the HEDEF
 * extra key and the fixed notification id. On Android versions with notification channels,
 * kanaliKur must have created the channel before sor posts.
 */
package tr.lanritia.teslamirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/** Haritalar'da yeni kurulan rotayı bildirimle sorar; "Araca gönder" ile Tesla'ya iletir. */
object RotaSorusu {

    private const val KANAL = "rota"
    /**
     * Fixed id shared with RotaAlici, which cancels the question after handling the tap.
     */
    internal const val BILDIRIM = 73
    /**
     * Extra key that carries the destination text from sor to RotaAlici.
     */
    internal const val HEDEF = "hedef"

    fun kanaliKur(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(KANAL, "Rota sorusu", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Haritalar'da kurduğun rotayı araca göndermeyi sorar."
                }
            )
        } catch (e: Exception) {
            Gunluk.hata("rota kanalı kurulamadı", e)
        }
    }

    fun sor(ctx: Context, hedef: String) {
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extra, so the button carries the latest destination; FLAG_IMMUTABLE stops other apps
            // from filling in the intent.
            val gonder = PendingIntent.getBroadcast(
                ctx, 0,
                Intent(ctx, RotaAlici::class.java).putExtra(HEDEF, hedef),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val metin = "Haritalar'da rota kurdun: $hedef — aracına göndereyim mi?"
            val bildirim = Notification.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.ic_ozea_tek_renk)
                .setContentTitle("Rota araca gönderilsin mi?")
                .setContentText(metin)
                .setStyle(Notification.BigTextStyle().bigText(metin))
                .setAutoCancel(true)
                .addAction(Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_ozea_tek_renk), "Araca gönder", gonder
                ).build())
                .build()
            // The fixed id lets a newer route replace the question and RotaAlici cancel it.
            ctx.getSystemService(NotificationManager::class.java)?.notify(BILDIRIM, bildirim)
        } catch (e: Exception) {
            Gunluk.hata("rota sorusu gösterilemedi", e)
        }
    }
}

/** "Araca gönder" dokunuşunu alır: hedefi Tesla'ya gönderir, soruyu kaldırır. */
class RotaAlici : BroadcastReceiver() {
    override fun onReceive(ctx: Context, niyet: Intent) {
        // An intent without the extra is ignored, and the question stays up.
        val hedef = niyet.getStringExtra(RotaSorusu.HEDEF) ?: return
        val tamam = Yonlendir.teslayaGonder(ctx, hedef)
        Gunluk.yaz("rota sorusu: ${if (tamam) "araca gönderildi" else "gönderilemedi"}: $hedef")
        // The question is cancelled whether sending succeeded or not.
        ctx.getSystemService(NotificationManager::class.java)?.cancel(RotaSorusu.BILDIRIM)
    }
}
