/*
 * Exercises backup export and restore from the settings screen, Yedek.iceAktar's rules and
 * Yedek.bosKurulum. A backup JSON carries a "bicim" format number, typed settings under "ayarlar"
 * and file lines under "dosyalar". Restore writes settings and merges warning history lines,
 * rewritten in ascending "an" order with duplicates dropped.
 */
package tr.lanritia.teslamirror

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class YedekTest {
    private val uyg: Context = RuntimeEnvironment.getApplication()
    /**
     * Getter, so each use builds the path anew.
     */
    private val gecmis get() = File(uyg.filesDir, "uyari_gecmisi.jsonl")

    @Before fun hazirla() = TestOrtami.sifirla()

    /**
     * The value typed into the field (70) ends up in the backup. After the setting and history
     * change, restore brings back 70, updates the field, and merges {1},{3} into {2},{3}, giving
     * 1,2,3 with one new record.
     */
    @Test fun yedekAlinirVeGeriYuklenir() {
        val a = ayarlarEkrani().get()
        gecmis.writeText("{\"an\":1}\n{\"an\":3}\n")
        a.requireViewById<EditText>(R.id.uyariSesi).setText("70")
        a.requireViewById<Button>(R.id.btnYedekAl).performClick()
        assertTrue(sonMesaj().startsWith("Yedek alındı: İndirilenler/ozea-radar-yedek-"))

        Ayarlar(a).uyariSesi = 30
        gecmis.writeText("{\"an\":2}\n{\"an\":3}\n")
        a.requireViewById<Button>(R.id.btnYedekYukle).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sonMesaj().contains("· 1 yeni kayıt."))
        assertEquals(70, Ayarlar(a).uyariSesi)
        assertEquals("70", a.requireViewById<EditText>(R.id.uyariSesi).text.toString())
        assertEquals(listOf("{\"an\":1}", "{\"an\":2}", "{\"an\":3}"), gecmis.readLines())
    }

    /**
     * With no matching file in Downloads, the restore explains what file name it looked for.
     */
    @Test fun yedekBulunamazsaAnlatilir() {
        ayarlarEkrani().get().requireViewById<Button>(R.id.btnYedekYukle).performClick()
        assertTrue(sonMesaj().startsWith("İndirilenler klasöründe «ozea-radar-yedek-*.json» bulunamadı."))
    }

    @Test fun iceAktarKurallari() {
        gecmis.writeText("{\"an\":3}\n{\"an\":2}\n")
        fun yedek(json: String) = Uri.fromFile(File(uyg.cacheDir, "y.json").apply { writeText(json) })
        // Format 2 is newer than supported, so nothing is applied: uyariSesi stays 100 and the
        // history file is unchanged.
        val yeni = yedek("""{"bicim":2,"ayarlar":{"uyari_sesi":{"t":"i","d":5}},"dosyalar":{"uyari_gecmisi.jsonl":["{\"an\":1}"]}}""")
        assertTrue(Yedek.iceAktar(uyg, yeni).startsWith("Yedek daha yeni bir sürümden (biçim 2);"))
        assertEquals(100, Ayarlar(uyg).uyariSesi)
        assertEquals("{\"an\":3}\n{\"an\":2}\n", gecmis.readText())

        // Types b, i, l, f and s are written with their own preference types; the unknown type "q"
        // and the bare number "c" are skipped, which gives 5 settings.
        val sonuc = Yedek.iceAktar(uyg, yedek("""{"bicim":1,"ayarlar":{"b":{"t":"b","d":true},"i":{"t":"i","d":7},
            "l":{"t":"l","d":12345678901},"f":{"t":"f","d":1.5},"s":{"t":"s","d":"x"},"q":{"t":"q","d":1},"c":5},
            "dosyalar":{"uyari_gecmisi.jsonl":["{\"an\":1}","{\"an\":3}"],"baska.jsonl":["{}"]}}"""))
        assertTrue(sonuc.startsWith("Geri yüklendi: 5 ayar · 1 yeni kayıt."))
        val sp = uyg.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        assertTrue(sp.getBoolean("b", false))
        assertEquals(7, sp.getInt("i", 0))
        assertEquals(12345678901L, sp.getLong("l", 0))
        assertEquals(1.5f, sp.getFloat("f", 0f))
        assertEquals("x", sp.getString("s", null))
        assertFalse(sp.contains("q") || sp.contains("c"))
        // Existing 3,2 plus backup 1,3 adds only 1 and rewrites the file in ascending order;
        // "baska.jsonl" is not a restorable file and is not created.
        assertEquals(listOf("{\"an\":1}", "{\"an\":2}", "{\"an\":3}"), gecmis.readLines())
        assertFalse(File(uyg.filesDir, "baska.jsonl").exists())
    }

    /**
     * A missing or empty history file still counts as an empty install; a non-empty
     * yolculuklar.jsonl does not.
     */
    @Test fun bosKurulum() {
        assertTrue(Yedek.bosKurulum(uyg))
        gecmis.createNewFile()
        assertTrue(Yedek.bosKurulum(uyg))
        File(uyg.filesDir, "yolculuklar.jsonl").writeText("{}\n")
        assertFalse(Yedek.bosKurulum(uyg))
    }
}
