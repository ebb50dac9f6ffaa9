package tr.lanritia.teslamirror.gorsel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Radar görünümünün çizimi ve kare döngüsü. gorsel paketi Robolectric saatini görsün (çizim anında
 * durağan kalsın) diye enstrümante; pencerenin görünür sayılıp döngünün dönmesi NATIVE kipte.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["tr.lanritia.teslamirror.gorsel"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarGorunumuTest {
    @Test fun uyariGeldigiMilisaniyedeCizilir() {
        val r = RadarGorunumu(RuntimeEnvironment.getApplication())
        r.layout(0, 0, 500, 310)
        r.uyariGoster("polis")
        r.draw(Canvas(Bitmap.createBitmap(500, 310, Bitmap.Config.ARGB_8888)))
    }

    @Test fun gizlenipGosterilinceKareDongusuTekKalir() {
        // Frames then come as the clock is moved on, not on every post (the loop reposts without end).
        ShadowChoreographer.setPaused(true)
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val r = RadarGorunumu(a).also { a.setContentView(it) }
        fun nabiz() = ReflectionHelpers.getField<Float>(r, "nabizAn")
        fun ilerle() = ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        ilerle()
        val once = nabiz(); ilerle()
        val tek = nabiz() - once
        assertTrue(tek > 0f)
        r.visibility = View.INVISIBLE; r.visibility = View.VISIBLE
        val sonra = nabiz(); ilerle()
        assertEquals(tek, nabiz() - sonra, 0.001f)
    }
}
