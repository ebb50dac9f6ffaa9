/*
 * Exercises the support feature on Robolectric: the main-screen support card and rank badge, the
 * support screen when store billing is unavailable, the reminder rule in
 * DestekHatirlatici.gerekiyorMu, and DestekOl's rank bookkeeping. State passes between steps only
 * through Ayarlar preferences and files in the app's files dir. The reminder case seeds the
 * warning history file and backdates the first install time so the rule's conditions hold.
 */
package tr.lanritia.teslamirror

import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tr.lanritia.teslamirror.DestekHatirlatici.GUN
import tr.lanritia.teslamirror.DestekOl.DESTEKCI
import tr.lanritia.teslamirror.DestekOl.KAHVE
import tr.lanritia.teslamirror.DestekOl.MELEK
import tr.lanritia.teslamirror.DestekOl.YEMEK

@RunWith(RobolectricTestRunner::class)
class DestekTest : EkranTesti() {
    /**
     * "Şimdi değil" hides the card and persists destekGizle. The badge stays gone until
     * destekDerece is set, and rank 4 renders as "Melek Yatırımcı", matching DestekOl.rozet(4)
     * below.
     */
    @Test fun destekKartiRozetVeDestekEkrani() {
        kurulumuBitir()
        Ayarlar(app).kurulumGosterildi = true
        val a = ac()
        assertEquals(View.VISIBLE, a.gorunum(R.id.destekKutu))
        a.tikla(R.id.destekKutu, "Destek ol")
        val niyet = shadowOf(a).nextStartedActivity
        assertEquals(DestekOlActivity::class.java.name, niyet.component!!.className)
        a.tikla(R.id.destekKutu, "Şimdi değil")
        assertEquals(View.GONE, a.gorunum(R.id.destekKutu))
        assertTrue(Ayarlar(a).destekGizle)
        assertEquals(View.GONE, a.gorunum(R.id.destekRozet))
        Ayarlar(a).destekDerece = 4
        tazele()
        assertEquals("★  Melek Yatırımcı", a.yazi(R.id.destekRozet))
        assertEquals(View.VISIBLE, a.gorunum(R.id.destekRozet))

        // Reuses the intent captured from the card tap, so the support screen starts exactly as
        // the card launched it; the billing check runs off the main thread, hence the wait of up
        // to 5 s.
        val d = Robolectric.buildActivity(DestekOlActivity::class.java, niyet).setup().get()
        TestOrtami.bekleKi(5_000) { d.yazi(R.id.durum).contains("kullanılamıyor") }
        assertTrue(d.yazi(R.id.durum).startsWith("Bu cihazda mağaza üzerinden ödeme şu an kullanılamıyor."))
        // With billing unavailable no purchase tiers are listed, yet the thank-you box still shows
        // the stored rank 4 set earlier in this test.
        assertEquals(0, d.requireViewById<ViewGroup>(R.id.basamakKutu).childCount)
        assertEquals(View.VISIBLE, d.gorunum(R.id.tesekkurKutu))
        assertEquals("★  Melek Yatırımcı", d.yazi(R.id.tesekkurBaslik))
    }

    /**
     * Fifteen "polis" entries stamped now meet the warning-count condition; the first open shows
     * no dialog because the install-age condition is not yet met.
     */
    @Test fun hatirlaticiKosulTutunca() {
        val an = System.currentTimeMillis()
        File(app.filesDir, "uyari_gecmisi.jsonl").writeText(
            (1..15).joinToString("") { "{\"an\":$an,\"tur\":\"polis\",\"metin\":\"p\"}\n" })
        ac(); ilerle(900)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Backdating install by 11 days satisfies the age condition (9 days fails in
        // gerekiyorMuDallari), so the next open shows the prompt.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = an - 11 * GUN
        ac(); ilerle(900)
        val p = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("OZEA Radar sana 15 kez «dikkat» dedi", shadowOf(p).title)
        // Showing the prompt counts as one ask.
        assertEquals(1, Ayarlar(app).destekSormaSayisi)
    }

    /**
     * simdi is 1000 days so every offset below stays positive. The baseline k() is rank 0, not
     * opted out, installed 11 days ago, never asked, 15 warnings and not navigating, which gives
     * true.
     */
    @Test fun gerekiyorMuDallari() {
        val simdi = 1_000 * GUN
        fun k(derece: Int = 0, istemez: Boolean = false, bas: Long = simdi - 11 * GUN, son: Long = 0,
              sayi: Int = 0, uyari: Int = 15, nav: Boolean = false) =
            DestekHatirlatici.gerekiyorMu(derece, istemez, bas, son, sayi, uyari, nav, simdi)
        assertTrue(k())
        // A fourth ask is still allowed when the last one was 46 days ago; 44 days below fails, so
        // the gap limit lies between them.
        assertTrue(k(son = simdi - 46 * GUN, sayi = 3))
        // Each case changes one input from the baseline and must be false: rank above 0, opted
        // out, navigating, 4 asks, 14 warnings, zero or future install time, 9-day install age, a
        // last ask 44 days ago or in the future.
        assertEquals(List(10) { false }, listOf(k(derece = 1), k(istemez = true), k(nav = true), k(sayi = 4),
            k(uyari = 14), k(bas = 0), k(bas = simdi + 1), k(bas = simdi - 9 * GUN),
            k(son = simdi - 44 * GUN), k(son = simdi + 1)))
    }

    /**
     * A lower tier (KAHVE, 1) after YEMEK (2) changes nothing. A higher tier replaces rank and
     * product but leaves destekTarih at 5, so the date keeps its first nonzero value.
     */
    @Test fun destekDerecesiYalnizYukselir() {
        val ay = Ayarlar(app)
        DestekOl.kaydet(ay, YEMEK, DestekOl.derece(YEMEK))
        assertTrue(ay.destekTarih > 0)
        ay.destekTarih = 5
        DestekOl.kaydet(ay, KAHVE, DestekOl.derece(KAHVE))
        assertEquals(2 to YEMEK, ay.destekDerece to ay.destekUrun)
        DestekOl.kaydet(ay, MELEK, DestekOl.derece(MELEK))
        assertEquals(Triple(4, MELEK, 5L), Triple(ay.destekDerece, ay.destekUrun, ay.destekTarih))
        // Unknown product ids map to rank 0; rozet gives an empty badge for 0, "Destekçi" for 1
        // and 3, and "Melek Yatırımcı" for 4.
        assertEquals(listOf(1, 2, 3, 4, 0), listOf(KAHVE, YEMEK, DESTEKCI, MELEK, "x").map(DestekOl::derece))
        assertEquals(listOf("", "Destekçi", "Destekçi", "Melek Yatırımcı"), listOf(0, 1, 3, 4).map(DestekOl::rozet))
    }
}
