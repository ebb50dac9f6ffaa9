/*
 * Keeps a local, append-only log of navigation destinations, one JSON object per line in the app's
 * private files directory. kur must be called first: it sets the file and, on the very first run,
 * imports destinations from a text dump in external storage. Until kur has run, ekle writes
 * nothing and tumu returns an empty list. ekle appends one line per call, and tumu reads the whole
 * file back in order.
 */
package tr.lanritia.teslamirror.uyari

import android.content.Context
import org.json.JSONObject
import tr.lanritia.teslamirror.Gunluk
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Navigasyon hedeflerinin yerel defteri: her satırı bir JSON kaydı
 * ({"an": zaman, "ad": hedef}) olan düz dosya.
 */
object HedefGecmisi {
    data class Gidis(val an: Long, val ad: String)

    private const val DOSYA = "hedef_gecmisi.jsonl"
    private const val TOHUM_BAYRAK = "hedef_tohum"

    @Volatile private var dosya: File? = null

    /** Bir kez çağrılır; döküm tohumlamasını da burada yapar. */
    fun kur(ctx: Context) {
        if (dosya != null) return
        dosya = try { File(ctx.filesDir, DOSYA) } catch (e: Exception) { null }
        tohumla(ctx)
    }

    fun ekle(ad: String, an: Long = System.currentTimeMillis()) {
        val f = dosya ?: return
        // Blank names and names longer than 160 characters are dropped silently, so lines written
        // here always hold 1 to 160 characters.
        if (ad.isBlank() || ad.length > 160) return
        try {
            f.appendText(JSONObject().put("an", an).put("ad", ad).toString() + "\n")
        } catch (e: Exception) { Gunluk.hata("hedef kaydedilemedi", e) }
    }

    /** Dosyadaki sırayla; okunamayan ya da adı boş satırlar atlanır. */
    fun tumu(): List<Gidis> {
        val f = dosya ?: return emptyList()
        if (!f.exists()) return emptyList()
        return try {
            f.readLines().mapNotNull { satir ->
                try {
                    val o = JSONObject(satir)
                    val ad = o.optString("ad")
                    if (ad.isBlank()) null else Gidis(o.optLong("an"), ad)
                } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            Gunluk.hata("hedef geçmişi okunamadı", e); emptyList()
        }
    }

    /** Bir kereliğine dökümdeki "… için yol tarifi" satırlarını deftere aktarır. */
    private fun tohumla(ctx: Context) {
        val prefs = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        if (prefs.getBoolean(TOHUM_BAYRAK, false)) return
        // The flag is saved before the dump is read, so the import is tried only once, even if the
        // dump is missing or reading it fails.
        prefs.edit().putBoolean(TOHUM_BAYRAK, true).apply()
        val f = dosya ?: return
        try {
            val dokum = File(ctx.getExternalFilesDir(null), "maps_dokum.txt")
            if (!dokum.exists()) return
            // Matches a whole line made of a timestamp in MM-dd HH:mm:ss form, a tab, then the
            // destination and the fixed suffix. Group 1 is the timestamp and group 2 the
            // destination; the lazy match strips only that final suffix.
            val re = Regex("""^(\d{2}-\d{2} \d{2}:\d{2}:\d{2})\t(.+?) için yol tarifi$""")
            var sayi = 0
            val cikti = StringBuilder()
            val now = System.currentTimeMillis()
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val yil = Calendar.getInstance().get(Calendar.YEAR)
            dokum.forEachLine { satir ->
                val m = re.find(satir) ?: return@forEachLine
                // Satır "MM-dd HH:mm:ss"; yıl yok. Bu yıl bir günden fazla ileriye düşerse geçen yıl sayılır.
                val an = try {
                    fmt.parse("$yil-${m.groupValues[1]}")!!.time.let { t ->
                        if (t > now + 86_400_000) fmt.parse("${yil - 1}-${m.groupValues[1]}")!!.time
                        else t
                    }
                } catch (e: Exception) { return@forEachLine }
                cikti.append(JSONObject().put("an", an).put("ad", m.groupValues[2].trim())).append('\n')
                sayi++
            }
            if (sayi > 0) {
                // Matched lines are buffered and written in one append, so nothing is added when
                // no line matches.
                f.appendText(cikti.toString())
                Gunluk.yaz("hedef geçmişi dökümden tohumlandı: $sayi kayıt")
            }
        } catch (e: Exception) { Gunluk.hata("hedef geçmişi tohumlanamadı", e) }
    }
}
