package tr.lanritia.teslamirror.uyari

/**
 * Yakalanan hedefin, yeni başlayan bir sürüş navigasyonuna ait olup olmadığını izleyen
 * saf durum makinesi. Her navigasyon başlangıcında en fazla bir taze hedef döner.
 */
class RotaTakibi(
    private val tazeMs: Long = 90_000,
) {
    private var sonHedef: String? = null
    private var sonHedefAn: Long = 0
    private var navigasyonVar = false
    private var gonderilen: String? = null
    private var gonderilenAn: Long = 0

    /** Başka bir yol bu hedefi zaten gönderdi — tazeMs içinde aynı hedef yeniden dönmez. */
    fun zatenGonderildi(hedef: String, an: Long) {
        gonderilen = hedef
        gonderilenAn = an
    }

    /** Yeni hedef adı (varsa) ve sürüş navigasyonunun görünüp görünmediği. Navigasyon yeni
     *  başladığında bekleyen taze hedefi döner; aksi halde null. Nav yoksa kapı kapanır. */
    fun besle(hedef: String?, surus: Boolean, an: Long): String? {
        // A target is recorded even while surus is false, so a destination seen before navigation
        // appears can be returned once it starts.
        if (hedef != null) { sonHedef = hedef; sonHedefAn = an }
        if (!surus) {
            // Navigasyon kapandıysa bekleyen hedef de silinir.
            if (navigasyonVar) { sonHedef = null; sonHedefAn = 0 }
            navigasyonVar = false
            return null
        }
        // Only the first surus=true call after a gap decides. Later calls return null until surus
        // turns false again.
        if (navigasyonVar) return null          // bu navigasyonda zaten karar verildi
        navigasyonVar = true
        val h = sonHedef ?: return null
        // The target is cleared before the checks, so a stale or already-sent target is consumed,
        // not retried.
        sonHedef = null
        if (an - sonHedefAn > tazeMs) return null      // bayat hedef
        // For example, with tazeMs 90,000, a target sent at 0 is suppressed up to and including
        // 90,000.
        if (h == gonderilen && an - gonderilenAn <= tazeMs) return null
        return h
    }
}
