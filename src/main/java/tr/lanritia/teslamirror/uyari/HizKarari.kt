package tr.lanritia.teslamirror.uyari

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min

/**
 * Hız-sınırı eşlemesi için yön ve mesafe hesapları.
 *
 * Saf Kotlin — Android'e dokunmaz.
 */
object HizKarari {
    /** Kabul edilen en yakın çizginin en fazla dik mesafesi (metre). */
    const val EN_YAKIN_M = 18.0

    /** Limiti farklı ikinci en yakın çizginin, en yakından en az bu kadar
     *  (metre) uzakta olması gerekir; yoksa sonuç belirsiz sayılır. */
    const val AYIRT_M = 5.0

    /** Yön uyumlu sayılma eşiği (derece): araç yönü çizgiden bu kadardan
     *  fazla sapıyorsa o çizgi sayılmaz. */
    const val YON_TOL = 40.0

    /** a→b yönü (0=K, 90=D, saat yönünde). Enlem-daraltmalı düzlem açısı. */
    fun yon(e1: Double, b1: Double, e2: Double, b2: Double): Double {
        val dy = e2 - e1
        // The east offset is scaled by the cosine of the mean latitude, because a degree of
        // longitude shrinks away from the equator.
        val dx = (b2 - b1) * cos(Math.toRadians((e1 + e2) / 2))
        // The arguments are swapped (dx, dy) so that 0 means north and angles grow clockwise. Due
        // west gives -90, which becomes 270.
        return (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0
    }

    /** İki açının en küçük farkı, 0..180. */
    fun aciFarki(a: Double, b: Double): Double {
        // Example: 350 and 10 give d=340, and the result is min(340, 20) = 20.
        val d = kotlin.math.abs(a - b) % 360.0
        return min(d, 360.0 - d)
    }

    /**
     * Nokta-doğru-parçası mesafesi (metre): dik izdüşüm parçanın içine
     * düşüyorsa dik mesafe, yoksa en yakın uca olan mesafe.
     */
    fun dikMesafe(
        pe: Double, pb: Double,
        ae: Double, ab: Double,
        be: Double, bb: Double,
    ): Double {
        val mLat = 111320.0
        // One longitude scale, taken at the point's latitude, is used for all three points.
        val mLng = mLat * cos(Math.toRadians(pe))
        val px = pb * mLng; val py = pe * mLat
        val ax = ab * mLng; val ay = ae * mLat
        val bx = bb * mLng; val by = be * mLat
        val dx = bx - ax; val dy = by - ay
        // Equal endpoints would make the divisor below zero.
        if (dx == 0.0 && dy == 0.0) return Math.hypot(px - ax, py - ay)
        // Clamping t snaps projections past either end onto that endpoint.
        val t = (((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy))
            .coerceIn(0.0, 1.0)
        val qx = ax + t * dx; val qy = ay + t * dy
        return Math.hypot(px - qx, py - qy)
    }

    /** Çizgi araç yönüyle uyumlu mu? Çift yönlü yolda ters yön de sayılır. */
    fun yonUyar(p: YolParcasi, bizimYon: Double): Boolean {
        if (aciFarki(yon(p.e1, p.b1, p.e2, p.b2), bizimYon) <= YON_TOL) return true
        // The reversed bearing counts only on two-way lines.
        return !p.tekYon &&
            aciFarki(((yon(p.e1, p.b1, p.e2, p.b2) + 180.0) % 360.0), bizimYon) <= YON_TOL
    }

    /** Çizgilerin arandığı menzil (metre). */
    const val ARAMA_M = 60.0
}
