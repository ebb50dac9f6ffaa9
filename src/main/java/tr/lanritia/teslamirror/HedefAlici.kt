/*
 * An Activity with no layout that takes a shared or opened location. It extracts the target
 * through Konum.ayikla and, if the setting is on, sends it to the car through Yonlendir. It then
 * opens it in maps and finishes. Each path ends in finish.
 */
package tr.lanritia.teslamirror

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Paylaşılan ya da açılan konumu alır; ayar açıksa araca gönderir,
 * ardından Haritalar'da açar ve kapanır.
 */
class HedefAlici : Activity() {
    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)

        val hedef = niyettenHedef(intent)
        // No usable target: the user sees a toast, the intent's data or type is logged, and the
        // activity closes at once.
        if (hedef == null) {
            Toast.makeText(this, "Konum anlaşılamadı", Toast.LENGTH_LONG).show()
            Gunluk.hata("paylaşılan içerikte konum bulunamadı: ${intent?.dataString ?: intent?.type}")
            finish()
            return
        }

        // Sends only when the teslayaGonder setting is on. The result then picks the log text, the
        // toast and the delay.
        val gonderildi = if (Ayarlar(this).teslayaGonder) {
            Yonlendir.teslayaGonder(this, hedef)
        } else {
            false
        }
        Gunluk.yaz("paylaşılan hedef alındı${if (gonderildi) " · araca gönderildi" else ""}: $hedef")
        Toast.makeText(
            this,
            if (gonderildi) "Araca gönderildi, Haritalar açılıyor" else "Haritalar açılıyor",
            Toast.LENGTH_SHORT
        ).show()

        // Runs on the main thread after onCreate returns: 700 ms after a successful send,
        // otherwise 0. A non-null return from haritalardaAc is shown as a warning.
        window.decorView.postDelayed({
            Yonlendir.haritalardaAc(this, hedef)?.let { uyari -> Toast.makeText(this, uyari, Toast.LENGTH_LONG).show() }
            finish()
        }, if (gonderildi) 700L else 0L)
    }

    /**
     * The intent's data URI wins over EXTRA_TEXT, matching the order in ayikla.
     */
    private fun niyettenHedef(n: Intent?): String? {
        val veri = n?.data?.toString()
        val metin = n?.getStringExtra(Intent.EXTRA_TEXT)
        return Konum.ayikla(veri, metin)
    }
}
