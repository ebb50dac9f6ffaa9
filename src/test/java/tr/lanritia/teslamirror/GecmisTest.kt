/*
 * Exercises the warning log UyariGecmisi, which keeps recent entries in memory backed by
 * uyari_gecmisi.jsonl, its one-line text format, and HedefGecmisi seeding destinations from a maps
 * dump file. Each store is loaded by kur(app), and the test resets its static file field through
 * TestOrtami to force a reload.
 */
package tr.lanritia.teslamirror

import java.io.File
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.lanritia.teslamirror.uyari.HedefGecmisi
import tr.lanritia.teslamirror.uyari.UyariGecmisi

@RunWith(RobolectricTestRunner::class)
class GecmisTest : EkranTesti() {

    /**
     * The entry from yesterday counts in sonKayitlar but not in bugunSayisi (3 vs 2). After 35
     * additions the memory list holds only the newest 30, newest first, while tumKayitlar reads
     * all 36 from the file.
     */
    @Test fun uyariGecmisiBellekDosyaVeBugun() {
        val dun = System.currentTimeMillis() - DestekHatirlatici.GUN
        File(app.filesDir, "uyari_gecmisi.jsonl").writeText("{\"an\":$dun,\"tur\":\"kaza\",\"metin\":\"dün\"}\n")
        UyariGecmisi.kur(app)
        repeat(2) { UyariGecmisi.ekle("polis", "p$it") }
        assertEquals(3, UyariGecmisi.sonKayitlar().size)
        assertEquals(2, UyariGecmisi.bugunSayisi())
        repeat(33) { UyariGecmisi.ekle("polis", "p${it + 2}") }
        assertEquals(30, UyariGecmisi.sonKayitlar().size)
        assertEquals("p34", UyariGecmisi.sonKayitlar()[0].metin)
        assertEquals(36, UyariGecmisi.tumKayitlar().size)
    }

    /**
     * The flag true prints only the time, false prefixes day and month. Known type codes get
     * labels, an unknown code such as "xyz" is printed raw, and a speed of 0 drops the speed part.
     */
    @Test fun uyariSatiri() {
        val an = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 14, 7) }.timeInMillis
        val k = UyariGecmisi.Kayit(an, "sabit", "Radar 500 m", 0.0, 0.0, 87)
        assertEquals("14:07  ·  Sabit radar  ·  87 km/s\n    Radar 500 m", UyariGecmisi.satir(k, true))
        assertEquals("5 Mar 14:07  ·  xyz\n    Radar 500 m", UyariGecmisi.satir(k.copy(tur = "xyz", hizKmS = 0), false))
        assertTrue(UyariGecmisi.satir(k.copy(tur = "cisim"), true).contains("·  Yolda cisim  ·"))
    }

    /**
     * Dump lines are "MM-dd HH:mm:ss", a tab, then "<name> için yol tarifi"; the "çöp" line has no
     * tab and is skipped, and commas inside a name are kept.
     */
    @Test fun hedefGecmisiDokumdenBirKezTohumlanir() {
        File(app.getExternalFilesDir(null)!!.apply { mkdirs() }, "maps_dokum.txt").writeText(
            "03-14 08:05:00\tMerkez için yol tarifi\nçöp\n12-31 23:59:00\tEv, Sokak 5 için yol tarifi\n")
        HedefGecmisi.kur(app)
        val t = HedefGecmisi.tumu()
        assertEquals(listOf("Merkez", "Ev, Sokak 5"), t.map { it.ad })
        val c = Calendar.getInstance().apply { timeInMillis = t[0].an }
        assertEquals(listOf(Calendar.MARCH, 14, 8, 5), listOf(c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE]))
        // The dump has no year; whichever year is chosen, no entry may lie more than a day in the
        // future.
        assertTrue(t.all { it.an <= System.currentTimeMillis() + DestekHatirlatici.GUN })
        // Clearing the static file field makes kur load again; the count stays 2, so the dump
        // seeds the history only once.
        TestOrtami.yaz(HedefGecmisi::class.java, "dosya", null)
        HedefGecmisi.kur(app)
        assertEquals(2, HedefGecmisi.tumu().size)
    }
}
