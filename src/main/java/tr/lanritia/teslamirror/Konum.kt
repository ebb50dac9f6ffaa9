/*
 * Picks a target from intent data or shared text. Data is returned trimmed; otherwise the text
 * gives its first http(s) link or a latitude,longitude pair.
 */
package tr.lanritia.teslamirror

object Konum {
    private val BAGLANTI = Regex("https?://\\S+")
    /**
     * Each part needs at least three decimals, so "12.345, -67.890" matches but "12.3,45.6" does
     * not.
     */
    private val KOORDINAT = Regex("""-?\d{1,3}\.\d{3,}\s*,\s*-?\d{1,3}\.\d{3,}""")

    fun baglantiMi(hedef: String): Boolean =
        hedef.startsWith("http://") || hedef.startsWith("https://") || hedef.startsWith("geo:")

    fun ayikla(veri: String?, metin: String?): String? {
        if (!veri.isNullOrBlank()) return veri.trim()
        if (metin.isNullOrBlank()) return null
        val temizMetin = metin.trim()
        // Trailing punctuation is removed, so a link ending in ")." loses both characters.
        BAGLANTI.find(temizMetin)?.value?.let { ham ->
            return ham.trimEnd('.', ',', ')', ']', '"', '\'')
        }
        // Spaces are removed: "12.345, -67.890" becomes "12.345,-67.890".
        KOORDINAT.find(temizMetin)?.value?.let { return it.replace(" ", "") }
        return null
    }
}
