/*
 * Keeps parsed radar records in memory and answers "which radars are near this point" queries. The
 * companion oku reads headerless CSV, skips blank and '#' lines, and turns each line with at least
 * five valid fields into a Radar. It counts every other line in bozukSatir. yakindakiler runs a
 * cheap latitude/longitude box test first. It then computes the exact distance with
 * RadarKarari.mesafe only for records inside that box.
 */
package tr.lanritia.teslamirror.uyari

import java.io.BufferedReader
import java.io.Reader
import kotlin.math.abs

/**
 * Sabit radar/kamera verisi. Şema:
 *   enlem,boylam,yon,limit,tur,kaynak      başlıksız CSV, '#' yorumlu
 * Bozuk satırlar atılır ve sayılır.
 */
class RadarVeritabani(
    val radarlar: List<Radar>,
    /** Açılışta atlanan bozuk satır sayısı (yalnız bilgi). */
    val bozukSatir: Int = 0,
) {
    /** Araç yakınındaki radarlar, uzaklığa göre. Kaba dikdörtgen elemesi pahalı Haversine'i kısar. */
    fun yakindakiler(enlem: Double, boylam: Double, metre: Double): List<Pair<Radar, Double>> {
        // Box half-height in degrees of latitude, e.g. 1000 m / 111320 ≈ 0.00898°.
        val dEnlem = metre / 111_320.0
        // ≥0.01 tabanı kutup uçlarında bölmeyi sınırlar.
        val dBoylam = metre / (111_320.0 * Math.cos(Math.toRadians(enlem)).coerceAtLeast(0.01))
        val sonuc = ArrayList<Pair<Radar, Double>>(8)
        for (r in radarlar) {
            if (abs(r.enlem - enlem) > dEnlem) continue
            // Records outside the box are dropped before the spherical distance is computed; the
            // box only pre-filters.
            if (abs(r.boylam - boylam) > dBoylam) continue
            val m = RadarKarari.mesafe(enlem, boylam, r.enlem, r.boylam)
            // Corner points can pass the box yet be farther than metre, so the exact distance
            // decides.
            if (m <= metre) sonuc.add(r to m)
        }
        // Sorted nearest first; the first pair is the closest radar.
        if (sonuc.size > 1) sonuc.sortBy { it.second }
        return sonuc
    }

    companion object {
        /** CSV'den okur; başlıksız, '#' yorumlu, satır başına 5 zorunlu + kaynak opsiyonel. */
        fun oku(kaynak: Reader): RadarVeritabani {
            val liste = ArrayList<Radar>(2000)
            var bozuk = 0
            BufferedReader(kaynak).use { okuyucu ->
                var satir = okuyucu.readLine()
                while (satir != null) {
                    val satirKes = satir.trim()
                    if (satirKes.isEmpty() || satirKes.startsWith("#")) { satir = okuyucu.readLine(); continue }
                    val p = satirKes.split(",")
                    // Lines with fewer than five fields fall through to the broken-line count.
                    if (p.size >= 5) {
                        // The source field is optional and defaults to "egm"; fields after the
                        // sixth are ignored.
                        val kaynagiStr = if (p.size >= 6) p[5].trim() else "egm"
                        val enlem = p[0].trim().toDoubleOrNull()
                        val boylam = p[1].trim().toDoubleOrNull()
                        val yon = p[2].trim().toIntOrNull()
                        val radarLimiti = p[3].trim().toIntOrNull()
                        val radarTuru = p[4].trim().toIntOrNull()
                        // One unparsable number or out-of-range coordinate rejects the whole line.
                        if (enlem != null && boylam != null && yon != null && radarLimiti != null && radarTuru != null
                            && enlem in -90.0..90.0 && boylam in -180.0..180.0) {
                            liste.add(Radar(enlem, boylam, yon, radarLimiti, radarTuru, kaynak = kaynagiStr))
                            satir = okuyucu.readLine()
                            continue
                        }
                    }
                    // Reached for short lines, parse failures and out-of-range coordinates alike.
                    bozuk++
                    satir = okuyucu.readLine()
                }
            }
            return RadarVeritabani(liste, bozuk)
        }
    }
}
