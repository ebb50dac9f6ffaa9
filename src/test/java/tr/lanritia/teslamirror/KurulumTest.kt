/*
 * Exercises the setup wizard KurulumActivity: the step list Kurulum.adimlar builds from Ayarlar,
 * each step's button opening its own system settings screen, skipping optional steps, the sound
 * trial, the exit prompt, step narration, the help video download and the help request. Helpers
 * reach the private view binding by reflection and satisfy steps by changing Robolectric shadow
 * state: the enabled accessibility services setting, battery optimisation exemption, location
 * permission and overlay permission. Every test starts from TestOrtami.sifirla, so the fake server
 * runs and static state is cleared.
 */
package tr.lanritia.teslamirror

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import sunucu.SahteSunucu
import tr.lanritia.teslamirror.databinding.ActivityKurulumBinding
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.UyariKurallari

/**
 * Forms the component string "pkg/pkg.uyari.MapsUyariServisi" that marks the service as enabled in
 * the accessibility setting.
 */
private const val PKG = "tr.lanritia.teslamirror"

/** Kurulum sihirbazı, ona bağlı ayar ekranları, ses sınaması, yardım videosu ve yardım isteği. */
@RunWith(RobolectricTestRunner::class)
class KurulumTest {
    /**
     * Getters, so each use reads the current application and a fresh Ayarlar.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val ayar get() = Ayarlar(app)

    @Before fun hazirla() = TestOrtami.sifirla()

    /**
     * The binding is the activity's private field "binding", read by reflection.
     */
    private fun ac(): Pair<Activity, ActivityKurulumBinding> {
        val a = Robolectric.buildActivity(KurulumActivity::class.java).setup().get()
        return a to ReflectionHelpers.getField<ActivityKurulumBinding>(a, "binding")
    }
    /**
     * The primary button on the welcome screen jumps to the first missing step.
     */
    private fun adimda() = ac().also { it.second.btnBirincil.performClick() }
    /**
     * Satisfies the accessibility and battery steps at once.
     */
    private fun zorunlular() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "$PKG/$PKG.uyari.MapsUyariServisi")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(PKG, true)
    }
    /**
     * With overlay turned off and the other steps met, the wizard stops at the sound trial, which
     * is the last step.
     */
    private fun sonAdimda(): Pair<Activity, ActivityKurulumBinding> {
        zorunlular(); shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); ayar.kaplama = false
        return adimda()
    }
    /**
     * Null when no activity was started since the last call.
     */
    private fun acilan(a: Activity) = shadowOf(a).nextStartedActivity?.action
    private fun diyalog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ilerlet(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Idles the main looper after the click so the dialog's button handler has run before
     * assertions.
     */
    private fun bas(d: AlertDialog, hangi: Int) { d.getButton(hangi).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Depth-first list of a view and all its descendants.
     */
    private fun tumu(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tumu(g.getChildAt(it)) } } ?: emptyList())
    private fun yazilar(v: View) = tumu(v).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Types the note into the help dialog's single EditText, sends it, waits for the next dialog
     * and returns its texts joined by newlines.
     */
    private fun yardimGonder(b: ActivityKurulumBinding, not: String): String {
        b.btnYardim.performClick()
        val d = diyalog()
        tumu(d.window!!.decorView).filterIsInstance<EditText>().single().setText(not)
        bas(d, BUTTON_POSITIVE)
        TestOrtami.bekleKi { ShadowDialog.getLatestDialog() !== d }
        return yazilar(diyalog().window!!.decorView).joinToString("\n")
    }

    @Test fun karsilamadanIlkEksikAdimaGecer() {
        val b = ac().second
        assertEquals(View.VISIBLE, b.karsilamaKutu.visibility)
        assertEquals("Kuruluma başla", b.btnBirincil.text)
        b.btnBirincil.performClick()
        assertEquals(View.VISIBLE, b.adimKutu.visibility)
        assertEquals("ADIM 1 / 6", b.adimEtiket.text)
        assertEquals("Sesli uyarıyı aç", b.adimBaslik.text)
    }

    /**
     * The first tap shows an explanation; declining opens nothing. Accepting stores
     * erisimAciklamasi and opens accessibility settings, and later taps open settings directly, so
     * only two dialogs appear in total.
     */
    @Test fun sesliAdimAyarEkranindanOnceAciklamaSorar() {
        val (a, b) = adimda()
        b.btnBirincil.performClick()
        bas(diyalog(), BUTTON_NEGATIVE)
        assertNull(acilan(a))
        b.btnBirincil.performClick()
        bas(diyalog(), BUTTON_POSITIVE)
        assertTrue(ayar.erisimAciklamasi)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, acilan(a))
        b.btnBirincil.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, acilan(a))
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Accessibility is already on and notifications are off, so the first step is notifications.
     * Each pair holds the action the step's button must open and the change that satisfies it; the
     * second tap then advances, ending at the sound trial.
     */
    @Test fun adimDugmeleriKendiAyarEkraniniAcar() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "$PKG/$PKG.uyari.MapsUyariServisi")
        nm.setNotificationsEnabled(false)
        val (a, b) = adimda()
        listOf<Pair<String, () -> Unit>>(
            Settings.ACTION_APP_NOTIFICATION_SETTINGS to { nm.setNotificationsEnabled(true) },
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to { zorunlular() },
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS to { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) },
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION to { ShadowSettings.setCanDrawOverlays(true) },
        ).forEach { (eylem, yap) ->
            b.btnBirincil.performClick()
            assertEquals(eylem, acilan(a))
            yap()
            b.btnBirincil.performClick()
        }
        assertEquals("Uyarı sesini bir kez dene", b.adimBaslik.text)
    }

    @Test fun sorunKartiUygulamaBilgisiniAcar() {
        val (a, b) = adimda()
        b.btnIkincil.performClick()
        assertEquals(View.VISIBLE, b.sorunKutu.visibility)
        tumu(b.sorunKutu).first { it is TextView && it.text == "Uygulama bilgisini aç" }.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, acilan(a))
    }

    /**
     * Location and overlay are optional and show Atla; the sound trial hides it.
     */
    @Test fun atlaYalnizIstegeBagliAdimlardaGorunurVeAtlar() {
        zorunlular()
        val b = adimda().second
        for (baslik in listOf("Konum izni ver", "Ekran üstünde gösterme izni")) {
            assertEquals(baslik, b.adimBaslik.text)
            assertEquals(View.VISIBLE, b.btnAtla.visibility)
            b.btnAtla.performClick()
        }
        assertEquals("Uyarı sesini bir kez dene", b.adimBaslik.text)
        assertEquals(View.GONE, b.btnAtla.visibility)
    }

    /**
     * The registered 500 ms media info lets the shadow player prepare and start the bundled police
     * sound. "yapay" should only speak, "kendi" only play the file, "ikisi" both; player state is
     * checked at 1300 ms and speech 500 ms later.
     */
    @Test fun sesiCalPolisSesiniSecilenBicimdeCalar() {
        val oynaticilar = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, s -> oynaticilar.add(s) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://$PKG/${R.raw.polis_sesi}"), ShadowMediaPlayer.MediaInfo(500, 0))
        for (kip in listOf("yapay", "kendi", "ikisi")) {
            oynaticilar.clear()
            ayar.polisSesi = kip
            sonAdimda().second.btnBirincil.performClick()
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            ilerlet(1300)
            assertEquals(kip, if (kip == "yapay") 0 else 1, oynaticilar.count { it.state == ShadowMediaPlayer.State.STARTED })
            ilerlet(500)
            assertEquals(kip, if (kip == "kendi") emptyList() else listOf(UyariKurallari.Tur.POLIS.kisaSes), tts.spokenTextList)
        }
    }

    /**
     * The secondary button confirms the sound; after 1100 ms the finish box shows and
     * kurulumGosterildi is stored, and the primary button then closes the wizard.
     */
    @Test fun duydumKurulumuBitirir() {
        val (a, b) = sonAdimda()
        assertEquals("Duydum, devam", b.btnIkincil.text)
        b.btnIkincil.performClick()
        assertTrue(ayar.sesOnaylandi)
        ilerlet(1100)
        assertEquals(View.VISIBLE, b.bittiKutu.visibility)
        assertEquals("Her şey hazır", b.bittiBaslik.text)
        assertTrue(ayar.kurulumGosterildi)
        b.btnBirincil.performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * A step completed in system settings shows "Devam" on resume. Tapping it advances at once,
     * and waiting 1100 ms more must not advance a second time.
     */
    @Test fun tamamlananAdimdaDevamGecikmeliIlerlemeyiTekrarlatmaz() {
        val c = Robolectric.buildActivity(KurulumActivity::class.java).setup()
        val b = ReflectionHelpers.getField<ActivityKurulumBinding>(c.get(), "binding")
        b.btnBirincil.performClick()
        zorunlular()
        c.pause().resume()
        assertEquals("Devam", b.btnBirincil.text)
        b.btnBirincil.performClick()
        assertEquals("Konum izni ver", b.adimBaslik.text)
        ilerlet(1100)
        assertEquals("Konum izni ver", b.adimBaslik.text)
    }

    /**
     * While a mandatory step is missing, exit asks first; the negative button still leaves and
     * records kurulumGosterildi. Once mandatory steps and sound are done, exit closes with no new
     * dialog, so the latest dialog is still d.
     */
    @Test fun cikisYalnizZorunluAdimEksikkenSorar() {
        val (a, b) = adimda()
        b.btnCik.performClick()
        val d = diyalog()
        assertTrue("Kurulum yarıda" in yazilar(d.window!!.decorView))
        assertFalse(a.isFinishing)
        bas(d, BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertTrue(ayar.kurulumGosterildi)

        zorunlular(); ayar.sesOnaylandi = true
        val (a2, b2) = adimda()
        b2.btnCik.performClick()
        assertTrue(a2.isFinishing)
        assertSame(d, ShadowDialog.getLatestDialog())
    }

    /**
     * Narration flushes the speech queue and passes rate 85, read from TextToSpeech's private
     * mParams bundle.
     */
    @Test fun adimiSesliAnlatSakinOkur() {
        adimda().second.btnSesliAnlat.performClick()
        val t = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(t).onInitListener.onInit(TextToSpeech.SUCCESS)
        ilerlet(300)
        assertTrue(shadowOf(t).lastSpokenText.startsWith("Adım 1: Sesli uyarıyı aç. "))
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(t).queueMode)
        assertEquals(85, ReflectionHelpers.getField<Bundle>(t, "mParams").getInt("rate"))
    }

    /**
     * Replaces YardimVideo.inenler with an empty set so the video downloads again; the stub video
     * is 13911 bytes.
     */
    @Test fun videoluAdimVideoyuIndirirGosterir() {
        TestOrtami.yaz(YardimVideo::class.java, "inenler", java.util.Collections.synchronizedSet(HashSet<String>()))
        val (a, b) = adimda()
        TestOrtami.bekleKi { b.videoKutu.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, b.videoKutu.visibility)
        assertEquals(13911L, File(a.filesDir, "yardim/erisilebilirlik-v1.mp4").length())
    }

    @Test fun yardimIstegiGiderYoneticiKipindeBildirimOlurDoner() {
        assertTrue(yardimGonder(adimda().second, "kilit 12").contains("Gönderildi. Kayıt no"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun geldi() = nm.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.endsWith("— kilit 12") == true }
        // Robolectric's clock starts near 0; a phone's is far past Destek's one-minute gap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // The service is created and onServiceConnected is called by reflection; for 3 s without
        // yoneticiKipi no notification carrying the note appears.
        val servis = Robolectric.buildService(MapsUyariServisi::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any?>(servis, "onServiceConnected")
        TestOrtami.bekle(3000)
        assertFalse(geldi())
        // Enabling yoneticiKipi makes the service post the help reply, whose text ends with the
        // sent note.
        ayar.yoneticiKipi = true
        ilerlet(3000)
        TestOrtami.bekleKi { geldi() }
        assertTrue(geldi())
    }

    /**
     * With the server stopped the request reports failure, the help button is enabled again and
     * the video box stays hidden.
     */
    @Test fun sunucuKapaliykenYardimUlasilamadiDerVideoGizliKalir() {
        SahteSunucu.durdur()
        val b = adimda().second
        assertTrue(yardimGonder(b, "").contains("Sunucuya ulaşılamadı."))
        assertTrue(b.btnYardim.isEnabled)
        assertEquals(View.GONE, b.videoKutu.visibility)
    }

    /**
     * Default step ids; with ekraniKis on and kaplama off, "parlaklik" takes the overlay slot, and
     * only "konum" and "parlaklik" are optional.
     */
    @Test fun adimListesiAyarlaraGoreKurulur() {
        fun kimlikler() = Kurulum.adimlar(app).map { it.kimlik }
        assertEquals(listOf("sesli", "bildirim", "pil", "konum", "kaplama", "ses"), kimlikler())
        ayar.ekraniKis = true; ayar.kaplama = false
        assertEquals(listOf("sesli", "bildirim", "pil", "konum", "parlaklik", "ses"), kimlikler())
        assertEquals(listOf("konum", "parlaklik"), Kurulum.adimlar(app).filter { !it.zorunlu }.map { it.kimlik })
    }

    /**
     * Entries are split on ':', trimmed and compared ignoring case, so the first value matches. In
     * the second, a name with an extra suffix and the right class under another package do not
     * count.
     */
    @Test fun sesliUyariErisimListesindeAranir() {
        assertFalse(Kurulum.sesliUyariAcik(app))
        for ((deger, acik) in listOf(
            "a.b/a.b.X: TR.LANRITIA.TESLAMIRROR/tr.lanritia.teslamirror.uyari.mapsuyariservisi " to true,
            "$PKG/$PKG.uyari.MapsUyariServisiEski:a.b/$PKG.uyari.MapsUyariServisi" to false,
        )) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, deger)
            assertEquals(deger, acik, Kurulum.sesliUyariAcik(app))
        }
    }

    /**
     * A 10000-byte file is not ready; one more byte is. hazirMi returns the file itself or null.
     */
    @Test fun onBinBaytaKadarVideoHazirSayilmaz() {
        val f = File(app.filesDir, "yardim/v.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10_000)) }
        assertNull(YardimVideo.hazirMi(app, "v"))
        f.appendBytes(ByteArray(1))
        assertEquals(f, YardimVideo.hazirMi(app, "v"))
    }
}
