/*
 * Plays a one-shot vibration pattern chosen by alert type, but only when Ayarlar.titresim is on.
 * uyar lowercases the type and maps unknown names to the radar pattern. calistir plays the pattern
 * on the default vibrator and returns silently without one. It writes only the exception class
 * name to Gunluk if vibrating throws.
 */
package tr.lanritia.teslamirror.uyari

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Gunluk
import java.util.Locale

/** Opsiyonel (Ayarlar.titresim) haptik geri bildirim. Titreşim verilemezse yalnız günlüğe yazılır. */
object Titresim {
    // ms: bekle, titre, bekle, titre, ...
    private val POLIS = longArrayOf(0, 60, 90, 60, 90, 60)
    /**
     * Wait 0 ms, vibrate 140, pause 120, vibrate 140.
     */
    private val RADAR = longArrayOf(0, 140, 120, 140)
    private val UZUN  = longArrayOf(0, 400)
    private val TIKANMA = longArrayOf(0, 70, 260, 70)

    fun uyar(ctx: Context, tur: String) {
        if (!Ayarlar(ctx).titresim) return
        val desen = when (tur.lowercase(Locale.ROOT)) {
            "polis" -> POLIS
            "radar", "sabit", "koridor" -> RADAR
            "kaza", "calisma", "çalışma" -> UZUN
            "tikanma", "tıkanma" -> TIKANMA
            else -> RADAR
        }
        calistir(ctx, desen)
    }

    private fun calistir(ctx: Context, desen: LongArray) {
        try {
            val v = titresici(ctx) ?: return
            if (!v.hasVibrator()) return
            v.vibrate(VibrationEffect.createWaveform(desen, -1))  // -1 = tekrarsız
        } catch (e: Exception) {
            Gunluk.yaz("titreşim verilemedi: ${e.javaClass.simpleName}")
        }
    }

    /**
     * The safe cast yields null if the service is missing or of another type, and calistir then
     * returns without vibrating.
     */
    private fun titresici(ctx: Context): Vibrator? =
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
}
