package tr.lanritia.teslamirror.uyari

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Radar hakkındaki karar mantığı — konum, mesafe, hız, limit. Android'siz, saf fonksiyonlar.
 *
 * "İlgili" = önümüzde yakın + aynı yönde + anlamlı hızda.
 */
object RadarKarari {
    /** Uyarı yarıçapı = bu süre × hız (m/s), EN_AZ_M..EN_COK_M aralığına sınırlı. */
    const val ONE_BAKIS_SN = 20.0
    const val EN_AZ_M = 400.0
    const val EN_COK_M = 1000.0

    /** Önümüzde sayılmak için radar konumu ile kerteriz arasındaki en çok sapma (derece). */
    const val ONUMUZDE_TOLERANS = 45.0

    /** Aynı yönde sayılmak için radarın yönü ile bizim rotamız arasındaki en çok açı farkı. */
    const val YON_TOLERANS = 50.0

    /** Bundan yavaş hızda radar anonsu yapılmaz. */
    const val ASGARI_HIZ_KMS = 20.0

    const val ASIM_PAYI = 5   // km/s

    private const val R = 6_371_000.0

    /** İki nokta arası düz (küresel) mesafe, metre. */
    fun mesafe(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1); val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2) * sin(dp / 2) +
                cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Rounding can push sqrt(a) slightly above 1, and asin would then return NaN. Capping at
        // 1.0 prevents that.
        return 2 * R * asin(minOf(1.0, sqrt(a)))
    }

    /** Kullanıcıdan hedefe başlık (0 = kuzey, derece). */
    fun kerteriz(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val x = sin(dl) * cos(p2)
        val y = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 returns -180..180. Adding 360 and taking % 360 maps -90 to 270, keeping results in
        // 0..360.
        return (Math.toDegrees(atan2(x, y)) + 360) % 360
    }

    /** İki başlık arasındaki en kısa açı farkı (0..180). */
    fun aciFarki(a: Double, b: Double): Double {
        // This works for any inputs, even negative or above 360. For example, 350 and 10 give f =
        // 340, so the result is 20.
        val f = abs(a - b) % 360
        return minOf(f, 360 - f)
    }

    /** Şu hız için uyarı yarıçapı, sınırlı. */
    fun esikMetre(hizKmS: Double): Double {
        val adimMs = hizKmS / 3.6
        // For example, 90 km/h is 25 m/s × 20 = 500 m. 30 km/h gives 167 m, raised to 400. 200
        // km/h gives 1111 m, capped at 1000.
        return (adimMs * ONE_BAKIS_SN).coerceIn(EN_AZ_M, EN_COK_M)
    }

    /** Bilinmeyen (negatif) yön her yöne uyarır. */
    fun ilgiliMi(r: Radar, konumEnlem: Double, konumBoylam: Double, bizimYon: Double, hizKmS: Double): Boolean {
        if (r.tur == 3) return false                            // bu tür seslendirilmez
        if (hizKmS < ASGARI_HIZ_KMS) return false               // çok yavaş → sessiz
        // The cheap speed and type checks run before the trigonometry, so most calls exit early.
        if (mesafe(konumEnlem, konumBoylam, r.enlem, r.boylam) > esikMetre(hizKmS)) return false
        if (aciFarki(kerteriz(konumEnlem, konumBoylam, r.enlem, r.boylam), bizimYon) > ONUMUZDE_TOLERANS) return false
        // A negative yon skips only this check. The radar still has to lie ahead within
        // ONUMUZDE_TOLERANS.
        if (r.yon >= 0 && aciFarki(r.yon.toDouble(), bizimYon) > YON_TOLERANS) return false
        return true
    }

    /** TTS için kısa etiket. */
    fun kisaCumle(r: Radar): String = when (r.tur) {
        2, 4 -> "Koridor"
        1 -> "Kamera"
        else -> "Radar"
    }

    /**
     * Sürücü sesli uyarı cümlesi. Mesafe 100 m'ye yuvarlanır (en az 100).
     * Hız, sınırı ASIM_PAYI'ndan fazla aşıyorsa söylenir.
     *   "Dikkat, 800 metre sonra sabit radar, sınır 90, hızın 115"
     */
    fun cumle(r: Radar, mesafeM: Double, hizKmS: Double): String {
        // For example, 849 m gives 8 × 100 = 800. 30 m rounds to 0 and is raised to 100.
        val yuvarlaMetre = ((mesafeM / 100.0).roundToInt() * 100).coerceAtLeast(100)
        val tur = when (r.tur) {
            2, 4 -> "hız koridoru"; 1 -> "ışık ihlali kamerası"; else -> "sabit radar"
        }
        return buildString {
            append("Dikkat, ").append(yuvarlaMetre).append(" metre sonra ").append(tur)
            if (r.limit > 0) {
                append(", sınır ").append(r.limit)
                // With limit 90, speeds above 95 are spoken and exactly 95 is not. Speed is never
                // read when limit is 0 or negative.
                if (hizKmS > r.limit + ASIM_PAYI) append(", hızın ").append(hizKmS.roundToInt())
            }
        }
    }
}
