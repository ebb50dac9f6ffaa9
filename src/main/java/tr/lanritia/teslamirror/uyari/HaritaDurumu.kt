/*
 * Answers whether the map is open by combining two time-stamped signals, each ignored once stale:
 * a map event counts for 8 s and a window measurement for 12 s. The fields are volatile, so
 * readers on other threads see the latest writes.
 */
package tr.lanritia.teslamirror.uyari

/**
 * "Harita açık mı?" — iki kaynaktan cevaplanan bilgi:
 *   • olay: son gelen harita olayının zamanı
 *   • ölçüm: pencere ölçümünden gelen "önde mi" değeri ve zamanı
 *
 * Her kaynak yalnızca tazeyken geçerlidir.
 */
object HaritaDurumu {

    private const val OLAY_TAZE_MS = 8_000L
    private const val OLCUM_TAZE_MS = 12_000L

    @Volatile
    private var olcumDegeri = false

    @Volatile
    private var sonOlay = 0L

    @Volatile
    private var sonOlcum = 0L

    fun olayGeldi(an: Long = System.currentTimeMillis()) {
        sonOlay = an
    }

    fun pencereOlcumu(onde: Boolean?, an: Long = System.currentTimeMillis()) {
        if (onde == null) return // ölçümsüzlük eski değeri tazelememeli
        olcumDegeri = onde
        sonOlcum = an
    }

    /** Taze bir olay ya da taze bir "önde" ölçümü varsa true. */
    fun acikMi(an: Long = System.currentTimeMillis()): Boolean {
        // Example: an event at 0 keeps the result true up to 7999. A true measurement at 0 then
        // keeps it true up to 11999.
        if (an - sonOlay < OLAY_TAZE_MS) return true
        return olcumDegeri && an - sonOlcum < OLCUM_TAZE_MS
    }

    /** Yalnızca taze pencere ölçümüne bakar; olaylar hesaba katılmaz. */
    fun penceredeMi(an: Long = System.currentTimeMillis()): Boolean =
        olcumDegeri && an - sonOlcum < OLCUM_TAZE_MS

    /**
     * With zero times, both sources are stale for any an of 12000 or more.
     */
    fun sifirla() {
        sonOlay = 0L
        sonOlcum = 0L
        olcumDegeri = false
    }
}
