/*
 * Exercises HedefAlici, the share target that pulls a location from a shared link or text and
 * forwards it, and the extraction rules of Konum.ayikla. When the Yonlendir.TESLA package is
 * installed and teslayaGonder is on, a SEND intent to that package comes first, then after a delay
 * a VIEW intent to the maps package. In both tests the activity finishes after handling the share.
 */
package tr.lanritia.teslamirror

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaylasimTest {
    private val uyg: Application = RuntimeEnvironment.getApplication()

    @Before fun hazirla() = TestOrtami.sifirla()

    private fun paylas(n: Intent) = Robolectric.buildActivity(HedefAlici::class.java, n).setup().get()
    private fun metin(s: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s)
    /**
     * Asserts the next started activity is a VIEW intent for the maps package carrying the given
     * data.
     */
    private fun haritalar(veri: String) = shadowOf(uyg).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals(Yonlendir.MAPS, it.`package`)
        assertEquals(veri, it.dataString)
    }

    @Test fun paylasilanKonumAracaVeHaritalaraGider() {
        shadowOf(uyg.packageManager).installPackage(PackageInfo().apply { packageName = Yonlendir.TESLA })
        val bag = "https://maps.google.com/?q=Kizilay"
        val a = paylas(Intent(Intent.ACTION_VIEW, Uri.parse(bag)))
        val arac = shadowOf(uyg).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, arac.action)
        assertEquals(Yonlendir.TESLA, arac.`package`)
        assertEquals(bag, arac.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(shadowOf(uyg).nextStartedActivity)
        // The maps intent is started only after 700 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS)
        haritalar(bag)
        assertTrue(a.isFinishing)

        // With forwarding off, coordinates found in the text become a navigation URI with the
        // comma encoded as %2C, and nothing else is started.
        Ayarlar(uyg).teslayaGonder = false
        paylas(metin("Buradayım: 41.015, 28.979 gel"))
        haritalar("google.navigation:q=41.015%2C28.979")
        assertNull(shadowOf(uyg).nextStartedActivity)
    }

    @Test fun anlasilmayanMetinUyarilir() {
        val a = paylas(metin("yarın görüşürüz"))
        assertEquals("Konum anlaşılamadı", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(uyg).nextStartedActivity)
        assertTrue(a.isFinishing)
    }

    /**
     * Non-blank data wins over the text and is trimmed. In text, a link is cut free of surrounding
     * brackets and quotes and preferred over coordinates that follow it. Coordinates with spaces
     * around the comma are joined. Two decimals ("41.01") are not accepted while three and five
     * are, and null or blank input gives null.
     */
    @Test fun konumAyiklamaKurallari() {
        assertEquals("geo:1,2?q=a", Konum.ayikla("  geo:1,2?q=a ", "41.015,28.979"))
        assertEquals("41.015,28.979", Konum.ayikla(" ", " 41.015,28.979 "))
        assertEquals("https://maps.app.goo.gl/abc", Konum.ayikla(null, "bak (https://maps.app.goo.gl/abc).\" 41.015,28.979"))
        assertEquals("-41.015,28.97912", Konum.ayikla(null, "konum -41.015 ,  28.97912 işte"))
        assertNull(Konum.ayikla(null, "41.01, 28.97"))
        assertNull(Konum.ayikla(null, null))
        assertNull(Konum.ayikla("", "  "))
    }
}
