/*
 * Checks the pure rule classes without Android: distance and bearing maths, radar selection and
 * wording, the memory that keeps a radar from being announced twice, CSV parsing of radars,
 * corridors and speed-limit segments, the limit debouncer, and the corridor average-speed tracker.
 * The tracker tests share one KoridorTakibi, so within each test the order of calls matters.
 */
package tr.lanritia.teslamirror.uyari

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Radar, hız sınırı ve koridor kuralları (Android'siz). */
class RadarKurallariTest {
    /**
     * Positional fields are latitude, longitude, facing direction, limit and type; type 0 is
     * worded as a fixed radar in the sentences below.
     */
    private val r = Radar(39.9208, 32.8541, 90, 50, 0)

    @Test fun radarKarari() {
        // One degree of latitude comes out as about 111_195 m, which matches an Earth radius of
        // 6_371_000 m.
        assertEquals(111_195.0, RadarKarari.mesafe(39.0, 32.0, 40.0, 32.0), 1.0)
        assertEquals(90.0, RadarKarari.kerteriz(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(270.0, RadarKarari.kerteriz(0.0, 0.0, 0.0, -1.0), 1e-9)
        // Angle differences wrap around 360: 10 and 350 are 20 apart, and -90 equals 270.
        assertEquals(20.0, RadarKarari.aciFarki(10.0, 350.0), 1e-9)
        assertEquals(0.0, RadarKarari.aciFarki(-90.0, 270.0), 1e-9)
        // The look-ahead distance steps with speed in km/h: 30 gives 400 m, 90 gives 500 m and 200
        // gives 1000 m.
        assertEquals(listOf(400.0, 500.0, 1000.0), listOf(30.0, 90.0, 200.0).map { RadarKarari.esikMetre(it) })
        // 300 m batıda, doğuya 90 km/s (eşik 500 m)
        fun ilgili(x: Radar = r, b: Double = 32.8506, yon: Double = 90.0, hiz: Double = 90.0) =
            RadarKarari.ilgiliMi(x, 39.9208, b, yon, hiz)
        assertTrue(ilgili())
        // A radar direction of -1 matches any heading, here 130.
        assertTrue(ilgili(r.copy(yon = -1), yon = 130.0))
        // The rejections, in order: type 3 is not announced; 19 km/h is too slow; 32.8471 puts the
        // radar about 600 m ahead, beyond the 500 m window; 32.8576 puts it already behind; a
        // radar facing 190 is 60 degrees off a heading of 130.
        assertEquals(listOf(false, false, false, false, false), listOf(ilgili(r.copy(tur = 3)),
            ilgili(hiz = 19.0), ilgili(b = 32.8471), ilgili(b = 32.8576), ilgili(r.copy(yon = 190), yon = 130.0)))
        val s = r.copy(limit = 90)
        // Distances are rounded to the nearest 100 m with a floor of 100: 849 gives 800, 30 gives
        // 100 and 150 gives 200. At 95 against 90 no speed is added, while at 95.6 it is, rounded
        // to 96.
        assertEquals("Dikkat, 800 metre sonra sabit radar, sınır 90", RadarKarari.cumle(s, 849.0, 95.0))
        assertEquals("Dikkat, 100 metre sonra sabit radar, sınır 90, hızın 96", RadarKarari.cumle(s, 30.0, 95.6))
        assertEquals("Dikkat, 200 metre sonra ışık ihlali kamerası", RadarKarari.cumle(Radar(0.0, 0.0, 0, 0, 1), 150.0, 200.0))
        assertEquals("Dikkat, 500 metre sonra hız koridoru, sınır 50", RadarKarari.cumle(r.copy(tur = 4), 500.0, 55.0))
        // Types 2 and 4 share the short form "Koridor".
        assertEquals(listOf("Koridor", "Koridor", "Kamera", "Radar"), listOf(2, 4, 1, 0).map { RadarKarari.kisaCumle(r.copy(tur = it)) })
    }

    @Test fun radarHafizasi() {
        val h = RadarHafizasi(1000)
        // With a 1000 ms window: the same radar at 999 is held back; a point about 0.1 m away with
        // another type still counts as the same radar; one about 11 m away counts as new; at
        // exactly 1000 the first may be spoken again.
        assertEquals(listOf(true, false, false, true, true), listOf(
            h.soylenebilirMi(r, 0), h.soylenebilirMi(r, 999),
            h.soylenebilirMi(r.copy(enlem = 39.920801, tur = 1), 500),
            h.soylenebilirMi(r.copy(enlem = 39.9209), 500), h.soylenebilirMi(r, 1000)))
    }

    @Test fun radarVeritabani() {
        // Comment and blank lines are skipped and surrounding spaces are allowed; an optional
        // sixth column is the source, which defaults to "egm". The four bad lines are a
        // non-numeric latitude, a line with three columns, latitude 95 and longitude 190.
        val vt = RadarVeritabani.oku(("# yorum\n\n 39.9,32.8,90,50,0\n39.91,32.81,-1,70,1,osm\n" +
            "x,32.8,90,50,0\n39.9,32.8,90\n95.0,32.8,90,50,0\n39.9,190.0,90,50,0\n").reader())
        assertEquals(4, vt.bozukSatir)
        assertEquals(listOf(Radar(39.9, 32.8, 90, 50, 0, "egm"), Radar(39.91, 32.81, -1, 70, 1, "osm")), vt.radarlar)
        val a = Radar(39.9045, 32.8, 0, 50, 0); val b = a.copy(enlem = 39.9018)
        val kose = Radar(39.905, 32.8065, 0, 50, 0); val uzak = a.copy(enlem = 39.92)
        // b is about 200 m north and a about 500 m; the corner point is about 555 m north and 555
        // m east, so beyond 600 m in a straight line, and uzak is about 2.2 km away. Results come
        // nearest first, with the distance in metres as the second value.
        val yakin = RadarVeritabani(listOf(a, kose, uzak, b)).yakindakiler(39.9, 32.8, 600.0)
        assertEquals(listOf(b, a), yakin.map { it.first })
        assertEquals(200.0, yakin[0].second, 1.0)
    }

    @Test fun koridorVeritabani() {
        // Columns are id, limit in km/h, length in km, start latitude and longitude, then end
        // latitude and longitude; an extra trailing column is accepted. The four bad lines are a
        // non-numeric id, a line with six columns, and latitudes of 91 and -91.
        val vt = KoridorVeritabani.oku(("# no\n1,82,5,39.9050,32.8050,39.9400,32.8450\n2,90,3,39.9060,32.805,39.81,32.71,x\n" +
            "x,82,5,39.9,32.8,39.94,32.84\n3,82,5,39.9,32.8,39.94\n4,82,5,91.0,32.8,39.94,32.84\n5,82,5,39.9,32.8,-91.0,32.84\n").reader())
        assertEquals(4, vt.bozukSatir)
        assertEquals(listOf("Koridor(1, 82 km/s, 5 km) 39.94,32.845", "Koridor(2, 90 km/s, 3 km) 39.81,32.71"),
            vt.koridorlar.map { "$it ${it.bitEnlem},${it.bitBoylam}" })
        // From the query point corridor 2 starts about 56 m away and corridor 1 about 167 m away,
        // so a 200 m radius returns both, nearest first, and 100 m only corridor 2.
        assertEquals(listOf(2, 1), vt.yakinBaslangiclar(39.9065, 32.805, 200.0).map { it.id })
        assertEquals(listOf(2), vt.yakinBaslangiclar(39.9065, 32.805, 100.0).map { it.id })
    }

    @Test fun hizSiniri() {
        // Columns are start and end points, limit and a one-way flag. The three bad lines are "x",
        // a limit of 10 and a line with five columns; the comment line is not counted.
        val h = HizSiniri.oku(("# e1\n39.9208,32.8300,39.9208,32.8600,50,0\n39.9000,32.8000,39.9000,32.8300,70,1\n" +
            "39.9209,32.8500,39.9209,32.8600,70,0\nx\n39.9,32.8,39.9,32.83,10,0\n39.9,32.8,39.9,32.83,50\n").reader())
        assertEquals(3 to 3, h.parcalar.size to h.bozukSatir)
        fun s(e: Double, b: Double, yon: Double) = h.sinir(e, b, yon)?.let { "${it.limit} ${it.tekYon}" }
        // The last case lies on the 50 segment and about 11 m from the 70 segment, so the nearer
        // one wins; at 39.92084 the two are about 4.4 m and 6.7 m away, close enough for the
        // answer to be null below.
        assertEquals(listOf("50 false", "50 false", "70 true", "50 false"), listOf(s(39.9209, 32.845, 90.0),
            s(39.9209, 32.845, 270.0), s(39.9, 32.815, 100.0), s(39.9208, 32.855, 90.0)))
        // kesişen yön, tek yönlünün tersi, 18 m'den uzak, 5 m içinde farklı limit, yön bilinmiyor
        for (x in listOf(s(39.9209, 32.845, 0.0), s(39.9, 32.815, 270.0), s(39.9210, 32.845, 90.0),
                s(39.92084, 32.855, 90.0), s(39.9208, 32.845, -1.0))) assertNull(x)
    }

    @Test fun hizKarari() {
        assertEquals(listOf(90.0, 0.0, 270.0), listOf(HizKarari.yon(0.0, 0.0, 0.0, 1.0),
            HizKarari.yon(0.0, 0.0, 1.0, 0.0), HizKarari.yon(0.0, 0.0, 0.0, -1.0)))
        assertEquals(20.0, HizKarari.aciFarki(350.0, 10.0), 1e-9)
        assertEquals(11.13, HizKarari.dikMesafe(39.9209, 32.845, 39.9208, 32.83, 39.9208, 32.86), 0.01)
        // The point lies 0.01 degrees of longitude past the segment's end, so the distance is to
        // that end point, not to the extended line.
        assertEquals(853.6, HizKarari.dikMesafe(39.9208, 32.87, 39.9208, 32.83, 39.9208, 32.86), 0.5)
        assertEquals(853.6, HizKarari.dikMesafe(39.9208, 32.82, 39.9208, 32.83, 39.9208, 32.86), 0.5)
        // A segment whose two ends coincide gives the plain distance to that point.
        assertEquals(11.13, HizKarari.dikMesafe(39.9209, 32.83, 39.9208, 32.83, 39.9208, 32.83), 0.01)
    }

    @Test fun hizTakibi() {
        val t = HizTakibi(3)
        // With a count of 3 a new limit is reported only after three equal readings in a row: 50
        // appears on the third 50 and stays through two 70s, 70 on the third 70. A null reading
        // gives 0, and the alternating 70, 50, 70 never reaches three.
        assertEquals(listOf(0, 0, 50, 50, 50, 70, 0, 0, 0, 0), listOf(50, 50, 50, 70, 70, 70, null, 70, 50, 70).map { t.besle(it) })
    }

    private val T = 1_000_000L
    private val uzun = Koridor(1, 40, 5, 39.9050, 32.8050, 39.9400, 32.8450)
    private val kisa = Koridor(2, 50, 1, 39.9, 32.8, 39.9015, 32.8)
    private val kt = KoridorTakibi(KoridorVeritabani(listOf(uzun, kisa)))
    /**
     * f is the fraction travelled along the long corridor, about 5_175 m end to end; an is
     * milliseconds after T.
     */
    private fun u(f: Double, an: Long, yon: Double = uzun.yon) = kt.konum(39.905 + 0.035 * f, 32.805 + 0.04 * f, yon, T + an)
    /**
     * Moves north along the short corridor's line at a fixed longitude.
     */
    private fun k(e: Double, an: Long) = kt.konum(e, 32.8, 0.0, T + an)

    @Test fun koridorTakibi() {
        // A heading 61 degrees off, an unknown heading of -1, and a first position 10 percent in
        // all fail to start the corridor.
        assertEquals(listOf(null, null, null), listOf(u(0.0, 0, uzun.yon + 61), u(0.0, 0, -1.0), u(0.1, 0)))
        assertEquals(KoridorOlayi.Girildi(uzun), u(0.0, 0, uzun.yon + 59))
        assertNull(u(0.05, 20_000))
        // The average is distance from the start over elapsed time: 10 percent, about 517 m, in 25
        // s gives about 75 km/h, 30 percent in 70 s about 80, and the full length in 200 s about
        // 93, which is over 40 and so ends with "Sınırı aştın".
        assertEquals(listOf(KoridorOlayi.Asim("Dikkat. Hız koridoru ortalaman 75, sınır 40. Yavaşla.", 75), null,
            KoridorOlayi.Asim("Dikkat. Hız koridoru ortalaman 80, sınır 40. Yavaşla.", 80),
            KoridorOlayi.Cikildi("Hız koridoru bitti. Ortalaman 93, sınır 40. Sınırı aştın.", 93, true)),
            listOf(u(0.1, 25_000), u(0.15, 30_000), u(0.3, 70_000), u(1.0, 200_000)))
        kt.sifirla(); u(0.0, 0); assertNull(u(0.1, 5_000))
        // Jumping far off the corridor gives up on it.
        kt.sifirla(); u(0.0, 0); assertEquals(KoridorOlayi.Birakildi(uzun), kt.konum(39.8, 32.9, 0.0, T + 1_000))
        // The short corridor is left at 39.9028, about 311 m from its start, after 40 s, which is
        // about 28 km/h; that is under 50, so the finishing sentence has no warning and the flag
        // is false.
        assertEquals(listOf(KoridorOlayi.Girildi(kisa), null, KoridorOlayi.Cikildi("Hız koridoru bitti. Ortalaman 28, sınır 50.", 28, false)),
            listOf(k(39.9, 0), k(39.9015, 10_000), k(39.9028, 40_000)))
        // Still near the start 300_001 ms after entering, the corridor is given up.
        k(39.9, 0); assertEquals(KoridorOlayi.Birakildi(kisa), k(39.9001, 300_001))
    }
}
