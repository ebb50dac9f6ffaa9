package tr.lanritia.teslamirror

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import sunucu.SahteSunucu

/** README'nin başlatma komutu: ana ekranı başlatıcı gibi açar, yazılarını basar, ekran görüntüsü alır. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class Baslat {
    @Test
    fun baslat() {
        SahteSunucu.baslat()
        // NATIVE graphics: the radar's frame loop would otherwise advance the clock without end.
        ShadowChoreographer.setPaused(true)
        val niyet = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("tr.lanritia.teslamirror", MainActivity::class.java.name)
        val ekran = Robolectric.buildActivity(MainActivity::class.java, niyet).setup().get()
        repeat(10) { Thread.sleep(300); ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS) }
        val kok = ekran.window.decorView
        println("=== Ekrandaki yazılar ===")
        yazilar(kok).forEach { println(it) }
        val sonraki = shadowOf(ekran).nextStartedActivity
        println("=== Açılması istenen ekran: ${sonraki?.component?.className ?: sonraki?.action ?: "yok"}")
        val resim = Bitmap.createBitmap(kok.width.coerceAtLeast(1), kok.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        kok.draw(Canvas(resim))
        val dosya = File("target/ekran.png")
        dosya.outputStream().use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Ekran görüntüsü: ${dosya.absolutePath}")
    }

    private fun yazilar(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { yazilar(v.getChildAt(it)) }
        else -> emptyList()
    }
}
