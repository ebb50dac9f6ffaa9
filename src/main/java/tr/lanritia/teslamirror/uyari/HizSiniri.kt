/*
 * Holds speed-limit road segments and works out which limit applies at a position and heading. oku
 * parses CSV text into segments and counts rejected lines. The constructor then builds a grid of
 * packed 0.01-degree cells that lists the indices of the segments crossing each cell. sinir checks
 * only the 3×3 cells around the position and filters them by bounding box, distance and heading
 * through HizKarari. It returns the nearest segment's limit only when that segment is close enough
 * and no segment with a different limit lies nearly as close.
 */
package tr.lanritia.teslamirror.uyari

import java.io.IOException
import java.io.Reader
import java.util.HashMap
import java.util.HashSet

/**
 * Hız-sınırı çizgi verisi ve ızgara üzerinden en yakın uygun çizgi araması.
 *
 * Veri: düz CSV; bozuk satırlar sayılıp geçilir.
 */
class HizSiniri(val parcalar: List<YolParcasi>, val bozukSatir: Int = 0) {

    data class Sonuc(val limit: Int, val mesafeM: Double, val tekYon: Boolean)

    private val izgara: Map<Long, IntArray> = kur()

    private fun anahtar(e: Double, b: Double): Long {
        val satir = Math.floor(e / HUCRE).toInt()
        val sutun = Math.floor(b / HUCRE).toInt()
        /**
         * The row goes in the upper 32 bits and the column in the lower 32; the mask stops a
         * negative column from sign-extending over the row. For example, latitude 41.015 and
         * longitude 28.979 give row 4101 and column 2897.
         */
        return (satir.toLong() shl 32) or (sutun.toLong() and 0xffff_ffffL)
    }

    /** Her parçayı yarım hücre adımlarla örnekleyip geçtiği hücrelere kaydeder. */
    private fun kur(): Map<Long, IntArray> {
        val harita = HashMap<Long, MutableList<Int>>(parcalar.size)
        parcalar.forEachIndexed { i, p ->
            val aciklik = Math.max(
                Math.abs(p.e2 - p.e1), Math.abs(p.b2 - p.b1),
            )
            // The step count follows the larger coordinate span at half a cell per step. A span of
            // 0.025 degrees gives 5 steps and 6 sample points, and a zero-length segment still
            // gets 1 step.
            val adim = Math.max(1, Math.ceil(aciklik / (HUCRE / 2)).toInt())
            var son = Long.MIN_VALUE
            for (k in 0..adim) {
                val d = k.toDouble() / adim
                val a = anahtar(p.e1 + (p.e2 - p.e1) * d, p.b1 + (p.b2 - p.b1) * d)
                // Only consecutive repeats of a cell are skipped, so an index can appear twice in
                // one cell's list; sinir drops such repeats with its baktik set.
                if (k == 0 || a != son) {
                    harita.getOrPut(a) { ArrayList(4) }.add(i)
                    son = a
                }
            }
        }
        return harita.mapValues { (_, l) -> l.toIntArray() }
    }

    /**
     * Tek geçişte en yakın uygun çizgiyi ve limiti ondan farklı en yakın
     * ikinci çizginin mesafesini bulur. En yakın çizgi [HizKarari.EN_YAKIN_M]'den
     * uzaksa ya da ikinci çizgi [HizKarari.AYIRT_M]'den yakınsa sonuç yoktur.
     */
    fun sinir(enlem: Double, boylam: Double, bizimYon: Double): Sonuc? {
        if (bizimYon < 0) return null
        val arama = HizKarari.ARAMA_M
        // Metres per degree of longitude at this latitude, clamped so the division below stays
        // finite near the poles.
        val mLng = Math.cos(Math.toRadians(enlem)).coerceAtLeast(0.01) * 111_320.0
        val dLat = arama / 111_320.0
        val dLng = arama / mLng
        var enIyi: Sonuc? = null
        var enYakin = Double.MAX_VALUE
        var ikinci = Double.MAX_VALUE
        val baktik = HashSet<Int>(32)
        for (di in -1..1) for (dj in -1..1) {
            val liste = izgara[anahtar(enlem + di * HUCRE, boylam + dj * HUCRE)] ?: continue
            for (i in liste) {
                if (!baktik.add(i)) continue
                val p = parcalar[i]
                if (Math.min(p.e1, p.e2) - dLat > enlem ||
                    Math.max(p.e1, p.e2) + dLat < enlem) continue
                if (Math.min(p.b1, p.b2) - dLng > boylam ||
                    Math.max(p.b1, p.b2) + dLng < boylam) continue
                val m = HizKarari.dikMesafe(enlem, boylam, p.e1, p.b1, p.e2, p.b2)
                if (m > arama) continue
                if (!HizKarari.yonUyar(p, bizimYon)) continue
                if (m < enYakin) {
                    // When a new nearest segment has a different limit, the previous best's
                    // distance becomes a candidate for the nearest differing-limit distance.
                    if (enIyi != null && enIyi.limit != p.limit) ikinci = Math.min(ikinci, enYakin)
                    enIyi = Sonuc(p.limit, m, p.tekYon)
                    enYakin = m
                } else if (enIyi != null && p.limit != enIyi.limit) {
                    ikinci = Math.min(ikinci, m)
                }
            }
        }
        val s = enIyi ?: return null
        if (s.mesafeM > HizKarari.EN_YAKIN_M) return null
        // With the best segment at 8 m, a differing-limit segment at 12 m gives null, while one at
        // 13 m or more lets the result stand.
        if (ikinci < s.mesafeM + HizKarari.AYIRT_M) return null
        return s
    }

    companion object {
        /** Izgara hücresi (derece). */
        const val HUCRE = 0.01

        /** Satır biçimi: e1,b1,e2,b2,limit,tekYon; boş ve "#" ile başlayan satırlar atlanır. */
        @Throws(IOException::class)
        fun oku(kaynak: Reader): HizSiniri {
            val liste = ArrayList<YolParcasi>(20000)
            var bozuk = 0
            kaynak.buffered().useLines { satirlar ->
                satirlar.forEach { ham ->
                    val s = ham.trim()
                    if (s.isEmpty() || s.startsWith("#")) return@forEach
                    val p = s.split(",")
                    // A line with fewer than six fields is bad, and extra fields are ignored. A
                    // line is also bad if a number fails to parse, a coordinate is out of range or
                    // the limit falls outside 20..160. A direction value of 1 means one-way; any
                    // other integer means two-way.
                    val parca = if (p.size < 6) null else {
                        val e1 = p[0].trim().toDoubleOrNull(); val b1 = p[1].trim().toDoubleOrNull()
                        val e2 = p[2].trim().toDoubleOrNull(); val b2 = p[3].trim().toDoubleOrNull()
                        val limit = p[4].trim().toIntOrNull(); val tekYon = p[5].trim().toIntOrNull()
                        if (e1 == null || b1 == null || e2 == null || b2 == null || limit == null ||
                            tekYon == null || e1 !in -90.0..90.0 || e2 !in -90.0..90.0 ||
                            b1 !in -180.0..180.0 || b2 !in -180.0..180.0 || limit !in 20..160
                        ) null else YolParcasi(e1, b1, e2, b2, limit, tekYon == 1)
                    }
                    if (parca == null) bozuk++ else liste.add(parca)
                }
            }
            return HizSiniri(liste, bozuk)
        }
    }
}
