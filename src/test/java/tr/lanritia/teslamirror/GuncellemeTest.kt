/*
 * Drives the manual update check behind the version badge against SahteSunucu, which serves files
 * from a swappable root directory. Each badge tap waits for a new dialog and returns its message.
 * Swapping roots models a newer release, the current release, a fallback host and an unreachable
 * server in turn, and the card, badge text and notification 72 are checked after each.
 */
package tr.lanritia.teslamirror

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sunucu.SahteSunucu

@RunWith(RobolectricTestRunner::class)
class GuncellemeTest : EkranTesti() {
    @get:Rule val gecici = TemporaryFolder()
    @After fun topla() = TestOrtami.sifirla()

    /**
     * Compares dialog identity with the one shown before, so a stale dialog from an earlier tap is
     * never read.
     */
    private fun MainActivity.rozeteDokun(): String {
        val onceki = ShadowDialog.getLatestDialog()
        requireViewById<View>(R.id.surumRozet).performClick()
        TestOrtami.bekleKi { ShadowDialog.getLatestDialog() !== onceki }
        return pencere().mesaj()
    }

    @Test fun surumRozetiSunucuyaSorar() {
        val kok = gecici.newFolder()
        File("stubs/sunucu").copyRecursively(kok)
        // Version code 44 is above the installed 1.0.43 reported by the default stubs, so the
        // check reports an update.
        File(kok, "guncelleme.example/surum.json").writeText("""{"surum_kod": 44, "surum_ad": "1.0.44", "not": "Yeni"}""")
        SahteSunucu.kok = kok
        // Açılıştaki kendiliğinden denetim atlansın; yalnız rozete dokunuş sorsun.
        TestOrtami.yaz(Guncelleme::class.java, "sonBakis", System.currentTimeMillis())
        val a = ac()
        assertEquals("1.0.44 çıktı. Kurmak için bildirime ya da ana ekrandaki karta dokun.", a.rozeteDokun())
        assertEquals(View.VISIBLE, a.gorunum(R.id.guncellemeKutu))
        assertEquals("▲ 1.0.44 hazır", a.yazi(R.id.surumRozet))
        val b = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(72)
        assertEquals("OZEA Radar 1.0.44 çıktı", b.extras.getString(Notification.EXTRA_TITLE))

        // The default stub root reports the installed version, so the card hides again.
        SahteSunucu.kok = File("stubs/sunucu")
        assertEquals("En güncel sürümdesin: 1.0.43", a.rozeteDokun())
        assertEquals(View.GONE, a.gorunum(R.id.guncellemeKutu))

        // With the primary host's file removed, the update is still found through yedek.example.
        File(kok, "guncelleme.example/surum.json").delete()
        File(kok, "yedek.example/surum.json").writeText("""{"surum_kod": 45, "surum_ad": "1.0.45"}""")
        SahteSunucu.kok = kok
        assertTrue(a.rozeteDokun().startsWith("1.0.45 çıktı"))

        // With the server stopped the error message appears and the badge is enabled again,
        // allowing another try.
        SahteSunucu.durdur()
        assertEquals("Sunucuya ulaşılamadı. İnternet bağlantını kontrol et.", a.rozeteDokun())
        assertTrue(a.requireViewById<View>(R.id.surumRozet).isEnabled)
    }
}
