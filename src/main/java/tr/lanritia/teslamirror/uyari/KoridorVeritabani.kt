/*
 * Holds the corridor list parsed from text and answers nearby-start queries for the tracker. oku
 * reads the input line by line and counts rejected lines instead of failing, and bozukSatir
 * reports that count.
 */
package tr.lanritia.teslamirror.uyari

import java.io.IOException
import java.io.Reader

/**
 * Koridor listesi. Satır başına virgülle ayrılmış yedi alan: üç tam sayı,
 * ardından dört ondalık sayı. Boş satırlar ve '#' ile başlayanlar atlanır.
 */
class KoridorVeritabani(
    val koridorlar: List<Koridor>,
    /** Bozuk/okunamayan satır sayısı — sessizce yutulmak yerine teşhise açık. */
    val bozukSatir: Int = 0,
) {
    /** Başlangıç noktası `metre`'den yakın koridorlar, yakından uzağa. */
    fun yakinBaslangiclar(enlem: Double, boylam: Double, metre: Double): List<Koridor> =
        koridorlar.map { it to RadarKarari.mesafe(enlem, boylam, it.basEnlem, it.basBoylam) }
            .filter { it.second <= metre }
            .sortedBy { it.second }
            .map { it.first }

    companion object {
        @Throws(IOException::class)
        fun oku(kaynak: Reader): KoridorVeritabani {
            val liste = ArrayList<Koridor>(200)
            var bozuk = 0
            // useLines closes the reader once iteration ends; an IOException while reading reaches
            // the caller, as declared.
            kaynak.buffered().useLines { satirlar ->
                satirlar.forEach { satir ->
                    val s = satir.trim()
                    if (s.isEmpty() || s.startsWith("#")) return@forEach
                    val a = s.split(",")
                    // Fields after the seventh are ignored; a line with fewer than seven fields
                    // counts as bad.
                    if (a.size < 7) { bozuk++; return@forEach }
                    val id = a[0].trim().toIntOrNull()
                    val limit = a[1].trim().toIntOrNull()
                    // Length is a whole number of km, and the tracker derives its abandonment
                    // distance and time from it.
                    val uzunlukKm = a[2].trim().toIntOrNull()
                    val baslangicEnlem = a[3].trim().toDoubleOrNull()
                    val baslangicBoylam = a[4].trim().toDoubleOrNull()
                    val bitEnlem = a[5].trim().toDoubleOrNull()
                    val bitBoylam = a[6].trim().toDoubleOrNull()
                    // Enlem asla ±90 dışına çıkmaz; dışarıda görünmesi bozuk satırı gösterir.
                    if (id == null || limit == null || uzunlukKm == null
                        || baslangicEnlem == null || baslangicBoylam == null
                        || bitEnlem == null || bitBoylam == null
                        || baslangicEnlem !in -90.0..90.0 || bitEnlem !in -90.0..90.0
                    ) { bozuk++; return@forEach }
                    // Columns map in order to id, limit, length in km, start latitude, start
                    // longitude, end latitude and end longitude.
                    liste.add(
                        Koridor(
                            id, limit, uzunlukKm,
                            baslangicEnlem, baslangicBoylam, bitEnlem, bitBoylam,
                        )
                    )
                }
            }
            // Valid rows keep their file order; empty or comment-only input gives an empty list
            // with bozukSatir 0.
            return KoridorVeritabani(liste, bozuk)
        }
    }
}
