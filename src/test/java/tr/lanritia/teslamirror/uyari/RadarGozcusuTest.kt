/*
 * Runs the radar watcher end to end under Robolectric: each test starts a speech helper and the
 * watcher, feeds simulated GPS positions and then checks what ShadowTextToSpeech heard and what
 * UyariGecmisi recorded. Each position is preceded by moving the main looper clock by a chosen
 * gap, so the gaps between positions are exact. By default every position also sends a map event,
 * so the map counts as open unless a test turns that off.
 */
package tr.lanritia.teslamirror.uyari

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Gunluk
import tr.lanritia.teslamirror.TestOrtami

/** GPS fix'leriyle radar, hız sınırı ve koridor uyarıları; uyari paketi Robolectric saatini görsün diye enstrümante. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["tr.lanritia.teslamirror.uyari"])
class RadarGozcusuTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var tts: ShadowTextToSpeech

    @Before fun hazirla() {
        TestOrtami.sifirla(sunucu = false)
        // A fixed wall-clock start makes every run see the same position timestamps.
        SystemClock.setCurrentTimeMillis(1_000_000)
        // The watcher listens to the GPS provider, which needs fine location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * ayrintili is written to the settings before anything starts, so it picks between the full
     * sentence and the short spoken form. The shadow never calls the TTS init listener by itself,
     * so SUCCESS is delivered by hand; positions are only fed once the watcher reports SURUS mode.
     */
    private fun baslat(ayrintili: Boolean): RadarGozcusu {
        Ayarlar(app).ayrintiliAnlat = ayrintili
        val ses = Seslendirici(app).also { it.baslat() }
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val g = RadarGozcusu(app) { ses }.also { it.baslat() }
        TestOrtami.bekleKi { RadarGozcusu.kip == RadarGozcusu.Kip.SURUS }
        return g
    }

    /**
     * e and b are latitude and longitude, yon the bearing in degrees and ms the speed in m/s; 25
     * m/s is 90 km/h, which is the "hızın 90" in the expected sentences. sonra is how far the
     * clock moves before the position; harita = false skips the map event.
     */
    private fun fix(e: Double, b: Double, yon: Float, ms: Float, sonra: Long = 1000, harita: Boolean = true) {
        ShadowLooper.idleMainLooper(sonra, TimeUnit.MILLISECONDS)
        if (harita) HaritaDurumu.olayGeldi()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = e; longitude = b; bearing = yon; speed = ms
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        // Runs the location callback queued on the main looper, so the position is handled before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun kayitlar() = UyariGecmisi.sonKayitlar().map { it.tur + ": " + it.metin }

    @Test fun onumuzdekiRadarBirKezSoylenir() {
        baslat(true)
        fix(39.9208, 32.8490, 90f, 25f)
        // 0.0003 degrees of longitude at this latitude is about 26 m further east; the warning
        // must not be repeated for it.
        fix(39.9208, 32.8493, 90f, 25f)
        assertEquals(listOf("Dikkat, 400 metre sonra sabit radar, sınır 50, hızın 90"), tts.spokenTextList)
        assertEquals(listOf("sabit: Dikkat, 400 metre sonra sabit radar, sınır 50, hızın 90"), kayitlar())
    }

    @Test fun durdurulupYenidenBaslayanGozcuRadariSoyler() {
        val g = baslat(true)
        g.durdur(); g.baslat()
        TestOrtami.bekleKi(5_000) { RadarGozcusu.kip == RadarGozcusu.Kip.SURUS }
        fix(39.9208, 32.8490, 90f, 25f)
        assertEquals(listOf("Dikkat, 400 metre sonra sabit radar, sınır 50, hızın 90"), tts.spokenTextList)
    }

    @Test fun hizSiniriAsimiSekizSaniyeSurunceUyarilir() {
        baslat(false)
        // Twelve positions one second apart at 90 km/h; nothing may be logged before the twelfth.
        // In the short mode only "Yavaşla" is spoken, while the log keeps the full sentence.
        for (i in 0..11) {
            if (i == 11) assertEquals(emptyList<String>(), kayitlar())
            fix(39.9208, 32.835 + i * 0.0003, 90f, 25f)
        }
        assertEquals(listOf("hiz: Hız sınırı 50, hızın 90."), kayitlar())
        assertEquals(listOf("Yavaşla"), tts.spokenTextList)
    }

    @Test fun koridorGirisAsimVeBitis() {
        baslat(true)
        val k = Koridor(1, 82, 5, 39.9050, 32.8050, 39.9400, 32.8450)
        fix(k.basEnlem, k.basBoylam, k.yon.toFloat(), 29f)
        // At the start point no time has passed, so the shown average is still 0.
        assertEquals("koridor içinde · ortalama 0 / sınır 82", RadarGozcusu.koridorDurum)
        // One sixth of the corridor is about 860 m (the whole diagonal is about 5_175 m); covered
        // in 30 s that is about 28.8 m/s, so about 104 km/h against the limit of 82. The end is
        // reached 180 s after entry, which gives the same average.
        fix(39.9050 + 0.035 / 6, 32.8050 + 0.04 / 6, k.yon.toFloat(), 29f, 30_000)
        fix(k.bitEnlem, k.bitBoylam, k.yon.toFloat(), 29f, 150_000)
        val a = listOf("Dikkat. Hız koridoru ortalaman 104, sınır 82. Yavaşla.",
            "Hız koridoru bitti. Ortalaman 104, sınır 82. Sınırı aştın.")
        assertEquals(a, tts.spokenTextList)
        // The history lists the newest record first, hence the reversed order.
        assertEquals(a.reversed().map { "koridor: $it" }, kayitlar())
    }

    @Test fun haritaEkrandaDegilkenRadarSusar() {
        baslat(true)
        fix(39.9208, 32.8490, 90f, 25f, harita = false)
        // The distance to the radar ahead is still worked out and published while the map is not
        // open; only speaking and logging are muted, and Gunluk gets a line saying so.
        assertEquals(434, RadarGozcusu.onumuzdekiRadarM)
        assertEquals(emptyList<String>(), tts.spokenTextList + kayitlar())
        assertTrue(Gunluk.satirlar.value.any { "sabit radar susturuldu" in it })
    }
}
