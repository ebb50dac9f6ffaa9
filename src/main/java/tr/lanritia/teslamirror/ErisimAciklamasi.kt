/*
 * Shows a one-time explanation dialog before the accessibility setting is opened, and calls devam
 * right away if the user has accepted it before. Acceptance is stored in Ayarlar.erisimAciklamasi
 * before devam runs. Vazgeç closes the dialog without calling devam, so the next call asks again.
 */
package tr.lanritia.teslamirror

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Erişilebilirlik ayarı açılmadan önce iznin ne için kullanıldığını bir kez anlatır. */
object ErisimAciklamasi {

    fun sor(activity: Activity, devam: () -> Unit) {
        val ayar = Ayarlar(activity)
        if (ayar.erisimAciklamasi) { devam(); return }
        AlertDialog.Builder(activity)
            .setTitle("Erişilebilirlik izni ne için?")
            .setMessage(
                "OZEA Radar bu izinle yalnızca Google Haritalar ekranındaki yazıları okur: " +
                "polis, kaza ya da yol çalışması uyarısı çıktığında sana sesle söylemek için.\n\n" +
                "Başka uygulamaların ekranı okunmaz. Okunan hiçbir şey telefondan dışarı gönderilmez."
            )
            .setPositiveButton("Kabul ediyorum") { _, _ ->
                ayar.erisimAciklamasi = true
                devam()
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }
}
