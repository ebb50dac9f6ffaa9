package tr.lanritia.teslamirror.uyari

import java.util.Locale

/** Aynı radarı kısa sürede iki kez sesli okumamak için hafıza. */
class RadarHafizasi(private val bekleMs: Long = 180_000) {
    private val son = HashMap<String, Long>()

    /** true ise seslendir; aynı radar için bekleMs içinde ikinci çağrı false döner. */
    fun soylenebilirMi(r: Radar, simdi: Long): Boolean {
        val anahtar = anahtar(r)
        val onceki = son[anahtar]
        if (onceki != null && simdi - onceki < bekleMs) return false
        son[anahtar] = simdi
        // Eski kayıtları ara sıra süpür ki harita büyümesin.
        if (son.size > 200) son.entries.removeAll { simdi - it.value > bekleMs }
        return true
    }

    fun unut() = son.clear()

    /**
     * The key is the position at five decimals, formatted with Locale.US, so records that round to
     * the same spot share one cooldown whatever their type or direction.
     */
    private fun anahtar(r: Radar): String =
        String.format(Locale.US, "%.5f,%.5f", r.enlem, r.boylam)
}
