/*
 * Tracks one average-speed corridor from successive position fixes. Outside a corridor, each konum
 * call tries to enter one whose start is within GIRIS_M and whose heading matches. Inside, it adds
 * the travelled distance, recomputes the average, and returns an exit, abandonment or over-limit
 * event. State is kept in private fields that sifirla clears, and the time comes from the caller
 * through simdi.
 */
package tr.lanritia.teslamirror.uyari

import kotlin.math.roundToInt

/**
 * Ortalama hız koridoru takibi — Android bağımlılığı yok.
 *
 * Zaman dışarıdan gelir (`simdi`).
 */
class KoridorTakibi(private val vt: KoridorVeritabani) {
    /**
     * Non-null only while a corridor is tracked; konum uses it to choose between entering and
     * tracking.
     */
    private var icerdeki: Koridor? = null
    private var basAn = 0L
    private var yolM = 0.0
    private var sonEnlem = 0.0
    private var sonBoylam = 0.0
    private var sonUyariAn = 0L
    var ortalama = 0
        private set

    /** İçerdeki koridor (etiket/ortalama göstermek için). */
    val koridor: Koridor? get() = icerdeki

    /**
     * Leaves sonEnlem and sonBoylam unchanged, because girisDene overwrites them on the next
     * entry.
     */
    fun sifirla() {
        icerdeki = null
        basAn = 0L
        yolM = 0.0
        sonUyariAn = 0L
        ortalama = 0
    }

    fun konum(enlem: Double, boylam: Double, yon: Double, simdi: Long): KoridorOlayi? {
        val k = icerdeki ?: return girisDene(enlem, boylam, yon, simdi)
        yolM += RadarKarari.mesafe(sonEnlem, sonBoylam, enlem, boylam)
        sonEnlem = enlem
        sonBoylam = boylam
        val gecen = simdi - basAn
        val sn = gecen / 1000.0
        // Metres per second times 3.6 gives km/h: 1500 m in 60 s is 25 m/s, so the average is 90.
        ortalama = if (gecen > 0) (yolM / sn * 3.6).roundToInt() else 0

        val bitise = RadarKarari.mesafe(enlem, boylam, k.bitEnlem, k.bitBoylam)
        // Checked before abandonment, so reaching the end still yields Cikildi after a long stay;
        // the ASGARI_YOL_M floor blocks an exit right after entering near the end.
        if (bitise <= CIKIS_M && yolM >= ASGARI_YOL_M) {
            val ort = ortalama
            val asim = k.limit > 0 && ort > k.limit
            val mesaj = if (asim)
                "Hız koridoru bitti. Ortalaman $ort, sınır ${k.limit}. Sınırı aştın."
            else
                "Hız koridoru bitti. Ortalaman $ort, sınır ${k.limit}."
            sifirla()
            return KoridorOlayi.Cikildi(mesaj, ort, asim)
        }

        // Bırakılma: bitişten koridor boyu + 5 km'den uzaktaysa ya da koridorda
        // 20 km/sa ile geçecek süreden (en az EN_AZ_BIRAKMA_MS) uzun kalındıysa.
        val uzakSinir = k.uzunlukKm * 1000.0 + 5000.0
        // For a 10 km corridor the limits are 15 000 m and 10/20 h = 1 800 000 ms; a 1 km corridor
        // gives 180 000 ms, which is raised to the 5-minute floor.
        val enUzunSure = maxOf(EN_AZ_BIRAKMA_MS, (k.uzunlukKm / 20.0 * 3_600_000L).toLong())
        if (bitise > uzakSinir || gecen > enUzunSure) {
            sifirla()
            return KoridorOlayi.Birakildi(k)
        }

        // A limit of 0 turns warnings off; repeated warnings are at least UYARI_ARA_MS apart,
        // measured through sonUyariAn.
        if (k.limit > 0 && gecen >= ASGARI_OLCUM_MS && yolM >= ASGARI_YOL_M
            && ortalama > k.limit && simdi - sonUyariAn >= UYARI_ARA_MS
        ) {
            sonUyariAn = simdi
            return KoridorOlayi.Asim(
                "Dikkat. Hız koridoru ortalaman $ortalama, sınır ${k.limit}. Yavaşla.", ortalama
            )
        }
        return null
    }

    private fun girisDene(enlem: Double, boylam: Double, yon: Double, simdi: Long): KoridorOlayi? {
        if (yon < 0) return null // yön bilinmiyor
        for (k in vt.yakinBaslangiclar(enlem, boylam, GIRIS_M)) {
            // Candidates come nearest first, so the closest start with a matching heading wins;
            // the negated comparison also accepts a NaN angle difference.
            if (!(RadarKarari.aciFarki(k.yon, yon) > YON_TOLERANS)) {
                icerdeki = k
                basAn = simdi
                yolM = 0.0
                sonEnlem = enlem
                sonBoylam = boylam
                sonUyariAn = 0L
                ortalama = 0
                return KoridorOlayi.Girildi(k)
            }
        }
        return null
    }

    companion object {
        const val GIRIS_M = 200.0
        const val CIKIS_M = 200.0
        const val YON_TOLERANS = 60.0
        const val ASGARI_OLCUM_MS = 20_000L
        const val ASGARI_YOL_M = 300.0
        const val UYARI_ARA_MS = 45_000L
        const val EN_AZ_BIRAKMA_MS = 5 * 60_000L
    }
}
