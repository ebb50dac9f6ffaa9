package tr.lanritia.teslamirror

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tr.lanritia.teslamirror.uyari.HedefGecmisi
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.RadarGozcusu
import tr.lanritia.teslamirror.uyari.UyariGecmisi

/** Ana ekrandan başlayan testlerin ortak hazırlığı ve kısayolları. */
@RunWith(RobolectricTestRunner::class)
abstract class EkranTesti {
    @Before fun hazirla() = TestOrtami.sifirla()

    protected val app get() = RuntimeEnvironment.getApplication()

    protected fun ac(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    protected fun servisiAc() = Settings.Secure.putString(app.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "tr.lanritia.teslamirror/tr.lanritia.teslamirror.uyari.MapsUyariServisi")

    /** Zorunlu kurulum adımlarını bitirir (bildirim izni Robolectric'te zaten açık). */
    protected fun kurulumuBitir() {
        servisiAc()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Ayarlar(app).sesOnaylandi = true
    }

    protected fun ilerle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    protected fun tazele() = ilerle(1500)
    protected fun Activity.yazi(id: Int) = requireViewById<TextView>(id).text.toString()
    protected fun Activity.gorunum(id: Int) = requireViewById<View>(id).visibility

    protected fun View.bul(kosul: (View) -> Boolean): View? = if (kosul(this)) this else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).bul(kosul) } }
    protected fun View.bul(yazi: String) = bul { it is TextView && it.text.toString() == yazi }
    protected fun Activity.tikla(id: Int, yazi: String) { requireViewById<View>(id).bul(yazi)!!.performClick(); ilerle(0) }

    protected fun pencere() = ShadowDialog.getLatestDialog() as AlertDialog
    protected fun Dialog.mesaj() = requireViewById<TextView>(android.R.id.message).text.toString()
    protected fun secim(i: Int) { pencere().listView.performItemClick(null, i, 0); ilerle(0) }
    protected fun dugme(hangi: Int) { pencere().getButton(hangi).performClick(); ilerle(0) }

    protected fun haritaMi(niyet: Intent?, q: String) {
        assertEquals(Intent.ACTION_VIEW, niyet!!.action)
        assertEquals(Yonlendir.MAPS, niyet.`package`)
        assertEquals("google.navigation:q=" + Uri.encode(q), niyet.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class AnaEkranTest : EkranTesti() {
    private fun MainActivity.durum(baslik: String, renk: Int) {
        tazele()
        assertEquals(baslik, yazi(R.id.durumBaslik))
        assertEquals(getColor(renk), requireViewById<TextView>(R.id.durumBaslik).currentTextColor)
    }

    @Test fun durumKartiSayilarVeGecmis() {
        val a = ac()
        a.durum("Kapalı", R.color.kotu)
        servisiAc()
        a.durum("Eksik var", R.color.kotu)
        kurulumuBitir()
        a.durum("Hazır · Haritalar'ı bekliyorum", R.color.vurgu)
        TestOrtami.yaz(MapsUyariServisi::class.java, "ekranSessiz", true)
        a.durum("Yarım çalışıyorum", R.color.uyari_sari)
        TestOrtami.yaz(MapsUyariServisi::class.java, "internetYok", true)
        a.durum("İnternet yok", R.color.uyari_sari)
        TestOrtami.yaz(MapsUyariServisi::class.java, "ekranSessiz", false)
        MapsUyariServisi.sonMapsOlay = System.currentTimeMillis()
        UyariGecmisi.ekle("polis", "Polis 300 m")
        UyariGecmisi.ekle("kaza", "Kaza ileride")
        a.durum("Dinlemede", R.color.iyi)
        assertTrue(a.yazi(R.id.durumAciklama).endsWith("Bugün 2 uyarı verdim."))
        assertEquals("2", a.yazi(R.id.istBugun))
        assertEquals("2", a.yazi(R.id.istToplam))
        val g = a.yazi(R.id.gecmis)
        assertTrue(g, g.indexOf("Kaza\n    Kaza ileride") in 0 until g.indexOf("Polis\n    Polis 300 m"))
    }

    @Test fun radarAnahtariVeOzeti() {
        for ((ad, d) in listOf("yukluSayi" to 120, "koridorSayi" to 12, "gecerliSinir" to 90))
            TestOrtami.yaz(RadarGozcusu::class.java, ad, d)
        val a = ac()
        assertEquals("120", a.yazi(R.id.istRadar))
        assertEquals("12 koridor · GPS bekleniyor · sınır 90", a.yazi(R.id.radarOzet))
        a.requireViewById<View>(R.id.radarHizli).performClick()
        assertFalse(Ayarlar(a).radarAcik)
        assertEquals("Uyarılar kapalı. Şehir dışına çıkarken aç.", a.yazi(R.id.radarOzet))
        TestOrtami.yaz(RadarGozcusu::class.java, "yukluSayi", 0)
        a.requireViewById<View>(R.id.radarHizli).performClick()
        assertTrue(Ayarlar(a).radarAcik)
        assertEquals("Açık ama veritabanı okunamadı — uyarı gelmez.", a.yazi(R.id.radarOzet))
    }

    @Test fun favoriyeGitAracaGonderir() {
        Ayarlar(app).kurulumGosterildi = true
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Yonlendir.TESLA })
        val a = ac()
        val s = shadowOf(a)
        a.requireViewById<View>(R.id.btnHaritalar).performClick()
        secim(0)
        val gonder = s.nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, Yonlendir.TESLA, "text/plain"), listOf(gonder.action, gonder.`package`, gonder.type))
        assertNull(s.nextStartedActivity)
        ilerle(700)
        haritaMi(s.nextStartedActivity, "39.9000000,32.8000000")
        assertEquals("Ofis", HedefGecmisi.tumu().last().ad)

        Ayarlar(a).teslayaGonder = false
        a.requireViewById<View>(R.id.btnHaritalar).performClick()
        secim(2)
        haritaMi(s.nextStartedActivity, "39.9200000,32.8200000")
    }

    @Test fun favorileriDuzenleVeGecmistenEkle() {
        val a = ac()
        HedefGecmisi.ekle("Kızılay, Ankara")
        a.requireViewById<View>(R.id.btnHaritalar).performClick()
        secim(5)
        (pencere().window!!.decorView.bul { it is EditText } as EditText).setText("Ev|41.0,29.0")
        dugme(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Kaydedildi", pencere().mesaj())
        assertEquals("Ev|41.0,29.0", Ayarlar(a).favoriler)

        a.requireViewById<View>(R.id.btnHaritalar).performClick()
        secim(2)
        dugme(AlertDialog.BUTTON_NEUTRAL)
        secim(0)
        assertEquals("Ev|41.0,29.0\nKızılay|Kızılay, Ankara", Ayarlar(a).favoriler)
    }

    @Test fun panodakiKonumKarti() {
        Ayarlar(app).apply { kurulumGosterildi = true; teslayaGonder = false }
        val a = ac()
        val pano = a.getSystemService(ClipboardManager::class.java)!!
        pano.setPrimaryClip(ClipData.newPlainText("", "Buluşalım: 41.0151, 28.9795 burada"))
        tazele()
        assertEquals(View.VISIBLE, a.gorunum(R.id.panoKutu))
        assertNotNull(a.requireViewById<View>(R.id.panoKutu).bul("41.0151,28.9795"))
        a.tikla(R.id.panoKutu, "Git")
        haritaMi(shadowOf(a).nextStartedActivity, "41.0151,28.9795")
        assertEquals(View.GONE, a.gorunum(R.id.panoKutu))

        pano.setPrimaryClip(ClipData.newPlainText("", "https://maps.app.goo.gl/abc"))
        tazele()
        a.tikla(R.id.panoKutu, "Kapat")
        tazele()
        assertEquals(View.GONE, a.gorunum(R.id.panoKutu))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun bosKurulumdaYedektenGeriYukle() {
        Ayarlar(app).radarAcik = false
        UyariGecmisi.kur(app)
        UyariGecmisi.ekle("polis", "Polis 300 m")
        val sonuc = Yedek.disaAktar(app)
        assertTrue(sonuc, sonuc.startsWith("Yedek alındı"))
        app.filesDir.listFiles()!!.forEach { it.delete() }
        app.getSharedPreferences("ayarlar", 0).edit().clear().commit()
        TestOrtami.sifirla()
        val a = ac()
        assertEquals(View.VISIBLE, a.gorunum(R.id.yedekKutu))
        a.tikla(R.id.yedekKutu, "Geri yükle")
        val m = pencere().mesaj()
        assertTrue(m, m.startsWith("Geri yüklendi"))
        assertFalse(Ayarlar(a).radarAcik)
        assertEquals("1", a.yazi(R.id.istToplam))
        assertEquals(View.GONE, a.gorunum(R.id.yedekKutu))
    }
}
