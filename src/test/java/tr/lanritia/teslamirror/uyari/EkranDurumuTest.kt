/*
 * Checks the screen-silence detector and the map-state freshness rules by passing explicit
 * millisecond timestamps instead of reading a clock. HaritaDurumu is a shared object, so it is
 * reset before every test to keep one test's events from leaking into the next.
 */
package tr.lanritia.teslamirror.uyari

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class EkranDurumuTest {
    @Before fun kur() = HaritaDurumu.sifirla()

    @Test fun sessizlikBirKezBildirilir() {
        val e = EkranSessizligi()
        assertFalse(e.besle(1_000, 60, 0))
        assertFalse(e.besle(120_999, 60, 0))
        // The first report comes at 121_000, exactly 120_000 ms after the first feed at 1_000;
        // 120_999 is one millisecond short, and the 124_000 feed shows a silence already in
        // progress is not reported a second time.
        assertTrue(e.besle(121_000, 60, 0))
        assertFalse(e.besle(124_000, 60, 0))
        assertTrue(e.sessizlikVar)
        assertFalse(e.besle(130_000, 60, 100_000))
        assertFalse(e.sessizlikVar)
        assertTrue(e.besle(190_001, 60, 100_000))
    }

    @Test fun uzunDurusDonemiSifirlar() {
        val e = EkranSessizligi()
        e.besle(1_000, 60, 0)
        assertFalse(e.besle(46_001, 0, 0))
        assertFalse(e.besle(50_000, 60, 0))
        assertFalse(e.besle(169_999, 60, 0))
        // After the stationary feed at 46_001, counting restarts from the moving feed at 50_000,
        // so the report comes at 50_000 + 120_000; 169_999 is one millisecond short.
        assertTrue(e.besle(170_000, 60, 0))
    }

    @Test fun haritaDurumuTazelik() {
        HaritaDurumu.olayGeldi(0)
        assertTrue(HaritaDurumu.acikMi(7_999))
        // An event at 0 counts as open only while less than 8_000 ms have passed.
        assertFalse(HaritaDurumu.acikMi(8_000))
        assertFalse(HaritaDurumu.penceredeMi(1))
        HaritaDurumu.pencereOlcumu(true, 10_000)
        HaritaDurumu.pencereOlcumu(null, 20_000)
        assertTrue(HaritaDurumu.acikMi(21_999) && HaritaDurumu.penceredeMi(21_999))
        assertFalse(HaritaDurumu.penceredeMi(22_000))
        HaritaDurumu.pencereOlcumu(false, 23_000)
        assertFalse(HaritaDurumu.acikMi(23_001))
    }
}
