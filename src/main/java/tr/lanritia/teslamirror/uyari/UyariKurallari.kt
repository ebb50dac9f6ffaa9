/*
 * Recognises road-warning alerts in a collection of on-screen text strings and tells which warning
 * type each one is. ara is the entry point and tries three stages in order. The first is a
 * "distance + within + title" line. The second is a card whose title matches a known type and
 * which carries a card signature. The third is a free warning phrase, but only after
 * notification-panel and search-screen texts have been filtered out. Every comparison runs on
 * katla output, so all keyword lists and regexes here are written lowercase and without Turkish
 * letters. The object holds only read-only lookup tables.
 */
package tr.lanritia.teslamirror.uyari

import java.util.Locale

object UyariKurallari {

    /**
     * Only POLIS has yuksek set to true. kisaSes is the fallback text that ara puts into a card
     * hit when no input line equals one of that type's card titles.
     */
    enum class Tur(val anahtar: String, val kisaSes: String, val yuksek: Boolean) {
        POLIS("polis", "Dikkat polis", true),
        KAZA("", "", false),
        YAVASLAMA("yavaslama", "", false),
        CALISMA("calisma", "", false),
        CISIM("cisim", "", false),
    }

    /**
     * metin keeps the original, unfolded text. nereden names the stage that produced the hit
     * ("kart" or "ifade"). zayif is only ever set by the free-phrase stage.
     */
    data class Vurus(val tur: Tur, val metin: String, val nereden: String, val zayif: Boolean = false)

    private const val SOL_SINIR = ""

    private val TR: Locale = Locale("", "")

    /**
     * Lowercases first, then maps each Turkish letter to one ASCII letter, so the length does not
     * change. For example, "Yol Çalışması" becomes "yol calismasi".
     */
    fun katla(s: String): String {
        return s.lowercase(TR).map { c ->
            when (c) {
                'ı' -> 'i'
                'ö' -> 'o'
                'ü' -> 'u'
                'ş' -> 's'
                'ğ' -> 'g'
                'ç' -> 'c'
                'â' -> 'a'
                'î' -> 'i'
                'û' -> 'u'
                else -> c
            }
        }.joinToString("")
    }

    /** Kart kurali: basligi bilinen uyari turune uyan + kart imzasiyla. */
    private val KART_BASLIK: List<Pair<Tur, List<String>>> = listOf(
        Tur.POLIS to listOf("polis"),
        Tur.KAZA to listOf(""),
        Tur.YAVASLAMA to listOf("yavaslama"),
        Tur.CALISMA to listOf("yol calismalari", "yol calismasi"),
        Tur.CISIM to listOf("yol uzerinde cisim var", "")
    )

    /**
     * kart goes on only if at least one folded, trimmed text contains one of these phrases as a
     * substring.
     */
    private val KART_IMZA = listOf(
        "google haritalar kullanan suruculerden",
        "once onaylandi"
    )

    /**
     * Maps every card title to its type and adds extra camera and radar titles, all mapped to
     * POLIS. A title that appears twice keeps the type of the last put.
     */
    private val BASLIK_TUR: Map<String, Tur> = buildMap {
        KART_BASLIK.forEach { (tur, liste) -> liste.forEach { put(it, tur) } }
        put("hiz kamerasi", Tur.POLIS)
        put("hiz kamerali bolge", Tur.POLIS)
        put("radar", Tur.POLIS)
        put("mobil kamera", Tur.POLIS)
    }

    /**
     * The pattern is anchored to the whole folded string. For example, "1.200 m icinde radar"
     * gives group 1 "1.200", group 2 "m" and group 3 "radar".
     */
    private val MESAFE = Regex("^([0-9][0-9.,]*)\\s*(m|km|metre|kilometre)\\.?\\s+icinde\\s+(.{2,40})$")

    /** Kart arayacak bir baslik algilandiysa turu, aksi hâlde null. */
    fun kart(metinler: Collection<String>): Tur? {
        val k = metinler.map { katla(it).trim() }
        if (k.isEmpty()) return null
        // Without a signature line, even an exact title match yields no card.
        val imza = k.any { s -> KART_IMZA.any { s.contains(it) } }
        if (!imza) return null
        // A title counts only when a whole folded, trimmed text equals it; a title that merely
        // appears inside a longer text does not count.
        val eslesen = KART_BASLIK.filter { (_, liste) -> k.any { it in liste } }
        val turler = eslesen.map { it.first }.distinct()
        // If no type or several types matched, this returns null on a notification panel.
        // Otherwise it returns the first match in KART_BASLIK order, so a POLIS title plus a
        // YAVASLAMA title gives POLIS.
        if (turler.size != 1) {
            return if (bildirimPaneliMi(metinler)) null else eslesen.firstOrNull()?.first
        }
        return turler.first()
    }

    fun mesafeMetre(metinler: Collection<String>): Int? {
        for (m in metinler) {
            val mt = MESAFE.find(katla(m).trim()) ?: continue
            val tur = BASLIK_TUR[mt.groupValues[3].trim().trimEnd()] ?: continue
            // Dots are dropped as thousands separators and a comma becomes the decimal point:
            // "1.200" becomes 1200 and "1,5" becomes 1.5.
            val rakam = mt.groupValues[1].replace(".", "").replace(',', '.').toDoubleOrNull() ?: continue
            val metre = if (mt.groupValues[2].startsWith("")) rakam * 1000 else rakam
            // toInt truncates, so 12.9 becomes 12.
            return metre.toInt()
        }
        return null
    }

    /**
     * Applies the same filter as mesafeMetre and returns the trimmed original text of the first
     * match.
     */
    fun yaklasma(metinler: Collection<String>): Vurus? {
        for (m in metinler) {
            val mt = MESAFE.find(katla(m).trim()) ?: continue
            val tur = BASLIK_TUR[mt.groupValues[3].trim().trimEnd()] ?: continue
            return Vurus(tur, m.trim(), "")
        }
        return null
    }

    /** Tek basina uyari sayilmayan ciplak kelimeler. */
    private val CIPLAK = setOf(
        "polis", "police", "radar", "kamera", "", "yavaslama"
    )

    /** Zayif uyari sayilan ifadeler. */
    private val ZAYIF = listOf(
        Regex("hala\\s+(orada|burada)"),
        Regex("hala\\s+kapali"),
        Regex("hala\\s+var"),
    )
    /**
     * Expects input that katla has already folded.
     */
    private fun zayifMi(katlanmis: String): Boolean = ZAYIF.any { it.containsMatchIn(katlanmis) }

    /** Bildirim panelinde gorunen etiketler; en az ucu varsa panel sayilir. */
    private val PANEL_ETIKET = listOf(
        "", "yavaslama", "polis", "yol calismasi", ""
    )

    /** Bildirim paneli mi? */
    fun bildirimPaneliMi(metinler: Collection<String>): Boolean {
        // Unlike kart, the texts are not trimmed here, so a label only counts when it equals the
        // whole folded text.
        val k = metinler.map { katla(it) }
        if (k.any { it.contains("durum bildir") || it.contains("sadece guvenli olacaksa dokunun") }) return true
        // Each label is counted once, however many texts repeat it.
        return PANEL_ETIKET.count { it in k } >= 3
    }

    /** Arama ekrani mi? */
    private val ARAMA_IMZA = listOf(
        "arama gecmisinden", "oneriler, gecmisinize gore", "benzin istasyonlari",
        "dinlenme tesisleri", "eve surus", "ise surus", "restoranlar", "kafeler",
        "marketler", "oteller"
    )
    fun aramaEkraniMi(metinler: Collection<String>): Boolean {
        val k = metinler.map { katla(it) }
        // Needs at least two different signatures, each found as a substring in any text.
        return ARAMA_IMZA.count { imza -> k.any { it.contains(imza) } } >= 2
    }

    fun ara(metinler: Collection<String>): Vurus? {
        // The order matters: a distance line wins over a card, and a card wins over a free phrase.
        yaklasma(metinler)?.let { return it }
        kart(metinler)?.let { return Vurus(it, metinler.firstOrNull { m ->
            KART_BASLIK.first { pair -> pair.first == it }.second.contains(katla(m).trim())
        } ?: it.kisaSes, "kart") }

        // Serbest ifade iceren bir metin varsa panel/arama ekrani elemesi atlanir
        val panel = metinler.any { m -> PANELI_ASAN.any { it.containsMatchIn(katla(m)) } }
        // Without an overriding phrase, panel and search screens stop the search here.
        if (!panel && bildirimPaneliMi(metinler)) return null
        if (!panel && aramaEkraniMi(metinler)) return null

        // Flattening keeps the IFADE order, so for each text the POLIS patterns are tried before
        // any other type.
        val ifade = IFADE.flatMap { (tur, rx) -> rx.map { tur to it } }
        // Texts form the outer loop, so the first text with any matching pattern wins, even if a
        // later text matches a higher-listed type.
        for (m in metinler) {
            val k = katla(m)
            // A text that is only a bare keyword, after trimming, is skipped.
            if (k.trim() in CIPLAK) continue
            // Yer adi iceren mekan metinlerini atla
            if (YER_ADI.any { k.contains(it) }) continue
            val eslesen = ifade.firstOrNull { (_, rx) -> rx.containsMatchIn(k) }
            if (eslesen != null) return Vurus(eslesen.first, m, "ifade", zayifMi(k))
        }
        return null
    }

    /** Serbest uyari ifadeleri. */
    private val IFADE: List<Pair<Tur, List<Regex>>> = listOf(
        Tur.POLIS to listOf(
            Regex("ileride\\s+polis"),
            Regex("(?<![a-z0-9])polis\\s*(bildiril|raporlan|goruldu)"),
            Regex("(?<![a-z0-9])polis.{0,24}hala\\s+(orada|burada)"),
            Regex("ileride\\s+radar"),
            Regex("(?<![a-z0-9])radar\\w{0,3}\\s*(var|bildiril|raporlan|goruldu|tespit)"),
            Regex("(ahead|nearby)\\s+police"),
            Regex("police\\s*(ahead|reported|spotted)"),
            Regex("hiz\\s*kamera"),
            Regex("hiz\\s*denetim"),
            Regex(""),
            Regex("speed\\s*(camera|trap)"),
            Regex("mobil\\s*kamera")
        ),
        Tur.KAZA to listOf(
            Regex(""),
            Regex("(?<![a-z0-9])kaza\\s*(bildiril|raporlan)")
        ),
        Tur.CALISMA to listOf(
            Regex("ileride\\s+yol\\s*calisma"),
            Regex("yol\\s*calisma\\w*\\s*(bildiril|raporlan)")
        ),
        Tur.CISIM to listOf(
            Regex("yol\\s*uzerinde\\s*cisim"),
            Regex("yolda\\s*nesne\\s*(bildiril|raporlan)")
        )
    )

    /** Bildirim paneli ve arama ekrani elemesini asan ifadeler. */
    private val PANELI_ASAN = IFADE.flatMap { it.second }

    /** Yer adi iceren metinler uyari sayilmaz. */
    private val YER_ADI = listOf(
        "karakol", "polis merkezi", "", "polis evi", "",
        "polis akademi", "polis lojman", "polis hastane", "polis meslek",
        "polis karakolu", "polis mudurlug"
    )
}
