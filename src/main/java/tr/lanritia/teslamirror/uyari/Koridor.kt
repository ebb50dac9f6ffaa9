package tr.lanritia.teslamirror.uyari

/**
 * Hız koridoru: başlangıç ve bitiş noktası, limit ve uzunluk.
 *
 * [yon] başlangıçtan bitişe kerterizdir.
 */
class Koridor(
    val id: Int,
    val limit: Int,
    val uzunlukKm: Int,
    val basEnlem: Double,
    val basBoylam: Double,
    val bitEnlem: Double,
    val bitBoylam: Double,
) {
    /**
     * The coordinates are immutable, so the bearing is computed once here.
     */
    val yon: Double = RadarKarari.kerteriz(basEnlem, basBoylam, bitEnlem, bitBoylam)

    override fun toString() = "Koridor($id, $limit km/s, $uzunlukKm km)"
}
