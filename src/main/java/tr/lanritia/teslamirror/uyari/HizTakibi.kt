package tr.lanritia.teslamirror.uyari

/**
 * Limit takipçisi: aynı limit art arda [kacKere] kez görülünce onaylanır.
 */
class HizTakibi(private val kacKere: Int = 4) {
    private var aday = 0
    private var sayac = 0
    var onayli = 0
        private set

    /** Yeni okumayı işler ve onaylı limiti döndürür; null her şeyi sıfırlar. */
    fun besle(limit: Int?): Int {
        if (limit == null) {
            // Null clears the confirmed limit at once, with no confirmation delay.
            aday = 0; sayac = 0; onayli = 0
            return onayli
        }
        // With kacKere=4 and 50 already confirmed, three readings of 70 still return 50. The
        // fourth returns 70.
        if (limit == aday) sayac++ else { aday = limit; sayac = 1 }
        if (sayac >= kacKere) onayli = aday
        return onayli
    }

    fun sifirla() {
        aday = 0; sayac = 0; onayli = 0
    }
}
