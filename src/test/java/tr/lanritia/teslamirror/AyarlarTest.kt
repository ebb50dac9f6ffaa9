package tr.lanritia.teslamirror

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AyarlarTest : EkranTesti() {

    @Test fun favoriListesiCozumu() {
        val a = Ayarlar(app)
        assertEquals(listOf("Ofis", "Şube", "Ev", "Okul"), a.favoriListesi().map { it.first })
        a.favoriler = "  Ev | 41.0,29.0 \n\nİş|\n|x\nKonak\n" + (1..9).joinToString("\n") { "Y$it|$it" }
        assertEquals(listOf("Ev" to "41.0,29.0", "|x" to "|x", "Konak" to "Konak") + (1..5).map { "Y$it" to "$it" },
            a.favoriListesi())
        a.favoriler = ""
        assertEquals(emptyList<Pair<String, String>>(), a.favoriListesi())
    }

    @Test fun sinirlananAyarlar() {
        val a = Ayarlar(app)
        a.uyariTekrarSn = 2; assertEquals(5, a.uyariTekrarSn)
        a.uyariTekrarSn = 1000; assertEquals(600, a.uyariTekrarSn)
        a.destekDerece = 7; assertEquals(4, a.destekDerece)
        a.destekDerece = -1; assertEquals(0, a.destekDerece)
    }

    @Test fun eskiAnahtarlarBirKezTemizlenir() {
        val p = app.getSharedPreferences("ayarlar", 0)
        p.edit().putString("kok", "x").putBoolean("uyari_genis", true).putBoolean("radar_acik", false).commit()
        assertFalse(Ayarlar(app).radarAcik)
        assertFalse(p.contains("kok") || p.contains("uyari_genis"))
        p.edit().putString("kok", "y").commit()
        Ayarlar(app)
        assertEquals("y", p.getString("kok", null))
    }
}
