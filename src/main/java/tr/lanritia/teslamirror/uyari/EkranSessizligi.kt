/*
 * Decides, from repeated besle calls with time, speed and the last Maps event time, whether the
 * vehicle has been moving long enough with no Maps events to treat Maps as silent. A moving period
 * starts at the first sample at or above enAzHiz. sonHareketAn tracks the period's latest fast
 * sample, so short dips below the threshold don't end it. besle returns true at most once per
 * silence, and sessizlikVar keeps the latest decision for polling.
 */
package tr.lanritia.teslamirror.uyari

/**
 * "Ekran kapandı mı?" sezgisi — saf mantık.
 *
 * Karar: hareket var (hız ≥ eşik) AMA son SESSIZLIK_MS içinde Maps olayı gelmemiş
 * → sessizlik var sayılır ve her hareket döneminde bir kez bildirilir.
 *
 *  - EN_AZ_HIZ: hareketin sayılması için gereken hız.
 *  - SESSIZLIK_MS: bu süre boyunca Maps olayı yoksa "susmuş" sayılır.
 *  - BEKLEME_MS: hareket başından bu yana bu kadar süre geçmeden sessizlik sayılmaz.
 *  - DURUS_TOLERANS_MS: hız bu süreden uzun eşiğin altında kalırsa hareket dönemi sıfırlanır.
 */
class EkranSessizligi(
    private val enAzHiz: Int = EN_AZ_HIZ,
    private val sessizlikMs: Long = SESSIZLIK_MS,
    private val beklemeMs: Long = BEKLEME_MS,
    private val durusToleransMs: Long = DURUS_TOLERANS_MS,
) {
    // 0 = durgun; >0 = bu hareket döneminin başlangıcı
    private var hareketBasi = 0L
    private var sonHareketAn = 0L
    private var soylendi = false          // bu hareket döneminde bir kez bildir

    /** Son besle() çağrısındaki sessizlik kararı. */
    var sessizlikVar = false
        private set

    /**
     * @param simdi          zaman
     * @param hizKmS         anlık hız
     * @param sonMapsOlayAn  son Maps olayının zamanı (yoksa 0)
     * @return sessizlik bu hareket döneminde ilk kez oluştuysa true.
     */
    fun besle(simdi: Long, hizKmS: Int, sonMapsOlayAn: Long): Boolean {
        if (hizKmS >= enAzHiz) {
            // 0 is the still marker, so a simdi of 0 cannot start a period.
            if (hareketBasi == 0L) {
                hareketBasi = simdi
                soylendi = false
            }
            sonHareketAn = simdi
        } else if (hareketBasi != 0L && simdi - sonHareketAn > durusToleransMs) {
            hareketBasi = 0L
            soylendi = false
        }
        // Yakın zamanda Maps olayı geldiyse sessizlik yoktur.
        if (sonMapsOlayAn != 0L && simdi - sonMapsOlayAn <= sessizlikMs) {
            sessizlikVar = false
            soylendi = false
            return false
        }
        // Example: moving from 1000 with no Maps event (0), the first true comes at 121000. Later
        // calls return false while sessizlikVar stays true.
        val hareketVar = hareketBasi != 0L && simdi - hareketBasi >= beklemeMs
        sessizlikVar = hareketVar
        if (hareketVar && !soylendi) {
            soylendi = true; return true
        }
        return false
    }

    fun sifirla() { hareketBasi = 0L; sonHareketAn = 0L; soylendi = false; sessizlikVar = false }

    companion object {
        const val EN_AZ_HIZ = 25
        const val SESSIZLIK_MS = 90_000L       // Maps için olay boşluğu eşiği
        const val BEKLEME_MS = 120_000L        // hareket başından sessizlik kararına
        const val DURUS_TOLERANS_MS = 45_000L
    }
}
