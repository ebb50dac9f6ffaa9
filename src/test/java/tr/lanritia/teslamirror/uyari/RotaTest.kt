/*
 * Checks how Maps screen texts are read for route starts and destinations, and how RotaTakibi
 * decides when a destination becomes a new route to hand on. RotaTakibi is fed destination text,
 * whether navigation is running, and a time in milliseconds.
 */
package tr.lanritia.teslamirror.uyari

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RotaTest {
    @Test fun navigasyonTamIfadeyle() {
        assertTrue(Rota.navigasyonBasladiMi(listOf("Ara", " Navigasyonu kapat ")))
        // The trimmed text must equal the phrase; a longer text that only contains it does not
        // count.
        assertFalse(Rota.navigasyonBasladiMi(listOf("Navigasyonu kapatmak için dokunun")))
    }

    @Test fun hedefEnUzunAday() {
        val uzun = "x".repeat(161)
        assertEquals("Kızılay Meydanı", Rota.hedef(listOf("Ev için yol tarifi", "Kızılay Meydanı için yol tarifi",
            "Ulus için yol tarifi", "$uzun için yol tarifi")))
        // "AB" is too short to count, so with no valid candidate the answer is null; in the list
        // above the 161-character name is passed over as well.
        assertNull(Rota.hedef(listOf("Kızılay", "AB için yol tarifi")))
    }

    @Test fun herNavigasyondaBirTazeHedef() {
        val t = RotaTakibi()
        assertNull(t.besle("Ulus", false, 0))
        assertEquals("Ulus", t.besle(null, true, 1_000))
        assertNull(t.besle("Kızılay", true, 2_000))
        assertNull(t.besle(null, false, 3_000))
        // Navigation starting again with no newly seen destination gives nothing.
        assertNull(t.besle(null, true, 4_000))
        t.besle(null, false, 4_500)
        t.besle("Ulus", false, 5_000)
        // "Ulus" was seen 90_001 ms before navigation began, which is too old to be used.
        assertNull(t.besle(null, true, 95_001))
    }

    @Test fun gonderilenHedefTekrarlanmaz() {
        val t = RotaTakibi()
        t.zatenGonderildi("Ulus", 0)
        // A destination marked as already sent is not returned again, while a different one seen
        // later is.
        assertNull(t.besle("Ulus", true, 1_000))
        t.besle(null, false, 2_000)
        assertEquals("Kızılay", t.besle("Kızılay", true, 3_000))
    }
}
