package tr.lanritia.teslamirror

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM
import android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import sunucu.SahteSunucu
import tr.lanritia.teslamirror.gorsel.KaplamaGorunumu
import tr.lanritia.teslamirror.uyari.Seslendirici
import tr.lanritia.teslamirror.uyari.UyariGecmisi
import tr.lanritia.teslamirror.uyari.UyariKurallari

internal fun sonMesaj(): String =
    (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

internal fun ayarlarEkrani() = Robolectric.buildActivity(AyarlarActivity::class.java).setup()

@RunWith(RobolectricTestRunner::class)
class AyarlarEkraniTest {
    private val uyg: Context = RuntimeEnvironment.getApplication()

    @Before fun hazirla() = TestOrtami.sifirla()

    private fun ttsHazir() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test fun ayarlarGosterilirKaydedilirVePolisSesiSecilir() {
        Ayarlar(uyg).uyariSesi = 80
        val k = ayarlarEkrani()
        val a = k.get()
        val uyariSesi = a.requireViewById<EditText>(R.id.uyariSesi)
        assertEquals("80", uyariSesi.text.toString())
        a.requireViewById<EditText>(R.id.digerSesi).setText("45")
        a.requireViewById<Button>(R.id.btnKaydet).performClick()
        assertEquals(45, Ayarlar(a).digerSesi)
        assertEquals("Kaydedildi", sonMesaj())

        val polis = a.requireViewById<Button>(R.id.btnPolisSesi)
        polis.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals("ikisi", Ayarlar(a).polisSesi)
        assertEquals("Polis sesi: ikisi peş peşe", polis.text.toString())

        uyariSesi.setText("55")
        a.requireViewById<Switch>(R.id.kaplama).isChecked = false
        k.pause()
        assertEquals(55, Ayarlar(a).uyariSesi)
        assertFalse(Ayarlar(a).kaplama)
    }

    @Test fun calDugmeleriSoylerVeSeritGosterir() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = ayarlarEkrani().get()
        a.requireViewById<EditText>(R.id.uyariSesi).setText("80")
        val wm = Shadow.extract<ShadowWindowManagerImpl>(uyg.getSystemService(Context.WINDOW_SERVICE))
        val seritler = mutableSetOf<View>()
        fun yeniSerit() = wm.views.lastOrNull { it is KaplamaGorunumu && it !in seritler }
        for (id in listOf(R.id.calPolis, R.id.calKaza, R.id.calCisim, R.id.calCalisma, R.id.calYavaslama)) {
            a.requireViewById<Button>(id).performClick()
            // Task by task: an attached strip's frame loop would run the clock on to its removal.
            var n = 0
            while (yeniSerit() == null && n++ < 20) shadowOf(Looper.getMainLooper()).runOneTask()
            seritler += yeniSerit()!!
        }
        // Only POLIS has words; the engine comes up after the clicks and speaks what waited.
        assertEquals(listOf(UyariKurallari.Tur.POLIS.kisaSes), ttsHazir().spokenTextList)
        val p = ShadowTextToSpeech.getLastParams()!!
        assertEquals(0.8f, p.getFloat(KEY_PARAM_VOLUME))
        assertEquals(AudioManager.STREAM_ALARM, p.getInt(KEY_PARAM_STREAM))
    }

    @Test fun seslendiriciSesDuzeyiVeYolu() {
        val ayar = Ayarlar(uyg).apply { uyariSesi = 90; digerSesi = 40; sesTelefondan = false }
        val s = Seslendirici(uyg).also { it.baslat() }
        s.kisaSoyle("bir")
        val tts = ttsHazir()
        assertEquals(listOf("bir"), tts.spokenTextList)
        var p = ShadowTextToSpeech.getLastParams()!!
        assertEquals(0.4f, p.getFloat(KEY_PARAM_VOLUME))
        assertFalse(p.containsKey(KEY_PARAM_STREAM))
        ayar.sesTelefondan = true
        s.radarSoyle("iki")
        p = ShadowTextToSpeech.getLastParams()!!
        assertEquals(0.9f, p.getFloat(KEY_PARAM_VOLUME))
        assertEquals(AudioManager.STREAM_ALARM, p.getInt(KEY_PARAM_STREAM))
    }

    @Test fun gunlukVeYoneticiKipi() {
        val a = ayarlarEkrani().get()
        repeat(20) { Gunluk.yaz("satır g%02d".format(it)) }
        shadowOf(Looper.getMainLooper()).idle()
        val gunluk = a.requireViewById<TextView>(R.id.gunluk).text.lines()
        assertEquals(14, gunluk.size)
        assertTrue(gunluk.first().endsWith("g06") && gunluk.last().endsWith("g19"))

        val surum = a.requireViewById<TextView>(R.id.surumSatiri)
        repeat(4) { surum.performClick() }
        assertEquals("Üç dokunuş kaldı.", sonMesaj())
        repeat(3) { surum.performClick() }
        assertTrue(Ayarlar(a).yoneticiKipi)
        assertEquals("OZEA Radar 1.0.43 · yönetici", surum.text.toString())
        repeat(7) { surum.performClick() }
        assertFalse(Ayarlar(a).yoneticiKipi)
        assertEquals("OZEA Radar 1.0.43", surum.text.toString())
        assertEquals("Yönetici kipi kapatıldı.", sonMesaj())
    }

    @Test fun destekDugmesi() {
        Ayarlar(uyg).apply { destekIstemiyorum = true; destekSormaSayisi = 3 }
        val a = ayarlarEkrani().get()
        val b = a.requireViewById<Button>(R.id.btnDestek)
        b.performLongClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("önizleme"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(Ayarlar(a).destekIstemiyorum)
        b.performClick()
        assertEquals(DestekOlActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertFalse(Ayarlar(a).destekIstemiyorum)
        assertEquals(0, Ayarlar(a).destekSormaSayisi)
    }

    @Test fun yoldakiDenetimlerSorulur() {
        val b = ayarlarEkrani().get().requireViewById<Button>(R.id.btnYolDenetimi)
        fun sor(): String {
            b.performClick()
            assertFalse(b.isEnabled)
            TestOrtami.bekleKi { b.isEnabled }
            assertEquals("Yoldaki denetimleri şimdi sor", b.text.toString())
            return sonMesaj()
        }
        assertTrue(sor().startsWith("Konumun bilinmiyor"))
        UyariGecmisi.sonEnlem = 39.92; UyariGecmisi.sonBoylam = 32.85
        val yakin = sor()
        assertTrue(yakin, yakin.startsWith("Yakında 2 yol denetimi") && yakin.contains("(Kızılay)"))
        UyariGecmisi.sonEnlem = 41.0; UyariGecmisi.sonBoylam = 29.0
        assertEquals("Yakında bildirilmiş yol denetimi yok.", sor())
        SahteSunucu.durdur()
        assertEquals("Denetim sunucusuna ulaşılamadı.", sor())
    }
}
