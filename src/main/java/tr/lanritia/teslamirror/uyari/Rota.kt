package tr.lanritia.teslamirror.uyari

import kotlin.text.Regex

/** Harita/ekran metinlerinden rota/navigasyon sinyalleri. Saf (Android yok). */
object Rota {
    /** Sürüş navigasyonu açıkken ekranda görünen metin; karşılaştırma katlanmış metinle yapılır. */
    private const val SURUS_IMZA = "navigasyonu kapat"

    /** "<hedef> için yol tarifi" metninden hedefi yakalar. */
    private val HEDEF = Regex("^(.+?)\\s+için yol tarifi$")

    /**
     * The whole folded, trimmed text must equal the phrase. A longer text that merely contains it
     * does not count.
     */
    fun navigasyonBasladiMi(metinler: Collection<String>): Boolean =
        metinler.any { UyariKurallari.katla(it).trim() == SURUS_IMZA }

    /** 3..160 karakterlik adaylardan en uzununu döner. */
    fun hedef(metinler: Collection<String>): String? =
        metinler.asSequence()
            .mapNotNull { HEDEF.find(it.trim())?.groupValues?.get(1)?.trim() }
            .filter { it.length in 3..160 }
            .maxByOrNull { it.length }
}
