/*
 * Runs MapsUyariServisi as a connected accessibility service under Robolectric, feeding it window
 * events, window lists, network and battery states, and checking speech, history, notifications,
 * vibration, overlays and screen brightness. Each test sets up the service, completes its
 * connection and TTS start by hand, and afterwards destroys it and lets posted work run out.
 * TestOrtami resets shared state before each test.
 */
package tr.lanritia.teslamirror.uyari

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import sunucu.SahteSunucu
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.TestOrtami
import tr.lanritia.teslamirror.VeriGuncelle
import tr.lanritia.teslamirror.Yonlendir

@RunWith(RobolectricTestRunner::class)
class ServisTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dongu get() = shadowOf(Looper.getMainLooper())
    private lateinit var servis: MapsUyariServisi

    @Before fun kur() = TestOrtami.sifirla()

    /**
     * The paused choreographer is global to Robolectric, so it is unpaused first; the service is
     * destroyed only if a test connected it, then one second of looper time lets its queued work
     * finish.
     */
    @After fun bitir() {
        ShadowChoreographer.setPaused(false)
        if (::servis.isInitialized) servis.onDestroy()
        dongu.idleFor(1, SECONDS)
    }

    private fun baglan() {
        servis = Robolectric.setupService(MapsUyariServisi::class.java)
        // setupService only creates the service; onServiceConnected is protected in
        // AccessibilityService, so it is called through reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run { isAccessible = true; invoke(servis) }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Events default to the Maps package, since events from other packages are ignored.
     */
    private fun olay(vararg metin: String, paket: String = Yonlendir.MAPS) = servis.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = paket; text.addAll(metin) })

    private fun soylenen() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Replaces the service's window list with a single window whose root reports the given
     * package.
     */
    private fun pencere(paket: String) = shadowOf(servis).setWindows(listOf(AccessibilityWindowInfo().also {
        shadowOf(it).setRoot(AccessibilityNodeInfo().apply { packageName = paket }) }))

    @Test fun polisKartiSoylenirGosterilirKaydedilir() {
        ShadowSettings.setCanDrawOverlays(true)
        ShadowChoreographer.setPaused(true)  // şeridin kare döngüsü saati ömrünün sonuna sürmesin
        baglan()
        val kart = arrayOf("Polis", "Google Haritalar kullanan sürücülerden bildirildi")
        val dokum = File(app.getExternalFilesDir(null), "maps_dokum.txt")
        // The same card from another app is ignored: not even the dump file is written.
        olay(*kart, paket = "com.whatsapp")
        assertFalse(dokum.exists())
        Ayarlar(app).turAcikYaz("polis", false)
        olay(*kart)
        // With the police type switched off the card is still dumped with the reason, but nothing
        // is spoken or recorded.
        assertTrue(dokum.readText().contains("SUSTUM: polis türü kapalı"))
        assertTrue(soylenen().isEmpty() && UyariGecmisi.sonKayitlar().isEmpty())
        Ayarlar(app).turAcikYaz("polis", true)
        olay(*kart)
        // The card arrives twice, yet only one announcement and one history record may come of it.
        olay(*kart)
        dongu.idle()
        assertEquals(listOf("Dikkat polis"), soylenen())
        assertEquals(listOf("polis"), UyariGecmisi.sonKayitlar().map { it.tur })
        val titresici = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertArrayEquals(longArrayOf(0, 60, 90, 60, 90, 60), shadowOf(titresici).pattern)
        // Overlay permission was granted at the start, so exactly one warning view is added to the
        // window manager.
        assertEquals(1, Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.size)
    }

    @Test fun rotaBaslayincaSorulurAracaGonderilir() {
        UyariGecmisi.sonEnlem = 39.92; UyariGecmisi.sonBoylam = 32.85
        baglan()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The sleeps put real time between events; with the Tesla app not installed no
        // notification with id 73 appears, even though the route is still recorded.
        for (metin in listOf("Ulus için yol tarifi", "Navigasyonu kapat", "Haritalar")) { olay(metin); Thread.sleep(410) }
        assertNull(shadowOf(nm).getNotification(73))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Yonlendir.TESLA })
        olay("Kızılay için yol tarifi"); Thread.sleep(410); olay("Navigasyonu kapat")
        assertEquals(listOf("Ulus", "Kızılay"), HedefGecmisi.tumu().map { it.ad })
        // Tapping the notification's first action sends the destination to the Tesla app as an
        // ACTION_SEND with the URL-encoded name at the end of the text, and the notification is
        // then removed.
        shadowOf(nm).getNotification(73).actions[0].actionIntent.send()
        dongu.idle()
        val giden = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to Yonlendir.TESLA, giden.action to giden.`package`)
        assertTrue(giden.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("K%C4%B1z%C4%B1lay"))
        assertNull(shadowOf(nm).getNotification(73))
        // The nearby inspection sentence is produced in the background, so the test waits for it
        // before asserting.
        TestOrtami.bekleKi { soylenen().any { it.startsWith("Yakında 2 yol denetimi") } }
        assertTrue(soylenen().any { it.startsWith("Yakında 2 yol denetimi") })
    }

    @Test fun hareketteSessizEkranVeInternetYok() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val yetenek = ShadowNetworkCapabilities.newInstance()
        shadowOf(yetenek).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(yetenek).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, yetenek)
        baglan()
        // 120 sn beklememek için eşiksiz sezici; hız gözcüden gelir.
        MapsUyariServisi::class.java.getDeclaredField("ekranSessizligi")
            .run { isAccessible = true; set(servis, EkranSessizligi(beklemeMs = 0)) }
        TestOrtami.yaz(RadarGozcusu::class.java, "sonHiz", 60)
        dongu.idle()
        assertTrue(MapsUyariServisi.ekranSessiz)
        assertFalse(MapsUyariServisi.internetYok)
        // Losing only VALIDATED, while INTERNET stays, is enough for internetYok to turn on within
        // 3 s.
        shadowOf(yetenek).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, yetenek)
        dongu.idleFor(3, SECONDS)
        assertTrue(MapsUyariServisi.ekranSessiz && MapsUyariServisi.internetYok)
        assertTrue(soylenen().isEmpty())  // Haritalar pencerede ölçülmedi
    }

    @Test fun haritaOndeykenEkranKisilirAyrilincaGeriVerilir() {
        Ayarlar(app).ekraniKis = true
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        // A sticky battery broadcast gives a 20 out of 100 battery level for the service to read
        // when it connects.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100))
        baglan()
        pencere(Yonlendir.MAPS)
        dongu.idle()
        // With dimming on and Maps in front, brightness drops from 200 to 80; once the launcher is
        // in front it goes back to 200.
        assertEquals(80, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        pencere("com.android.launcher3")
        dongu.idleFor(3, SECONDS)
        assertEquals(200, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }

    @Test fun sunucununRadarVerisiGozcuyeYuklenir() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        SahteSunucu.durdur()
        baglan()
        // With the server stopped the watcher still loads 3 records, and the failed update neither
        // changes that nor writes radar.csv.
        TestOrtami.bekleKi { RadarGozcusu.yukluSayi == 3 }
        dongu.idle()
        val calisiyor = VeriGuncelle::class.java.getDeclaredField("calisiyor").apply { isAccessible = true }
        TestOrtami.bekleKi { !calisiyor.getBoolean(null) }
        dongu.idleFor(3, SECONDS)
        assertEquals(3, RadarGozcusu.yukluSayi)
        assertFalse(File(app.filesDir, "radar.csv").exists())
        SahteSunucu.baslat()
        // The last-attempt time is cleared so that the updater tries again during the next idle,
        // now with the server running, and the count grows to 6.
        TestOrtami.yaz(VeriGuncelle::class.java, "sonDeneme", 0L)
        dongu.idleFor(3, SECONDS)
        TestOrtami.bekleKi { VeriGuncelle.yeniVeriVar }
        dongu.idleFor(3, SECONDS)
        TestOrtami.bekleKi { RadarGozcusu.yukluSayi == 6 }
        assertEquals(6, RadarGozcusu.yukluSayi)
    }
}
