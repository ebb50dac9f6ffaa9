package tr.lanritia.teslamirror.uyari

import android.content.Context
import kotlin.collections.ArrayDeque
import org.json.JSONObject
import tr.lanritia.teslamirror.Gunluk

/**
 * Uyarı geçmişi + hafif günlük istatistik.
 *
 * Her konuşulan uyarı bir kayıt olur: an, tür, metin, konum, hız ve yön.
 * Kayıtlar hem JSONL dosyada kalır hem de bellekte son [BELLEKTE] kayıt tutulur.
 */
object UyariGecmisi {

    data class Kayit(
        val an: Long,
        val tur: String,       // "kaza" | "cisim" | "polis" | "radar" | "varis" | "yolculuk" | ...
        val metin: String,
        val enlem: Double,     // 0.0 → konum bilinmiyordu
        val boylam: Double,
        val hizKmS: Int,       // o anki GPS hızı, 0 → bilinmiyordu
        /** Yön (derece), -1 → bilinmiyordu. Eski kayıtlarda varsayılan -1. */
        val yon: Double = -1.0
    )

    private const val DOSYA = "uyari_gecmisi.jsonl"
    /** Bellekte tutulan son kayıt sayısı. */
    private const val BELLEKTE = 30

    private val son = ArrayDeque<Kayit>()
    @Volatile private var dosya: java.io.File? = null

    fun kur(ctx: Context) {
        // The context is refreshed on every call, but the file is resolved and loaded only once.
        uygulama = ctx.applicationContext
        if (dosya != null) return
        dosya = runCatching { java.io.File(ctx.filesDir, DOSYA) }.getOrNull()
        yukle()
    }

    private fun yukle() {
        runCatching {
            // Only the last BELLEKTE lines are parsed. A line that fails to parse is skipped
            // alone, so the deque may hold fewer than BELLEKTE records.
            val okunan = dosya?.takeIf { it.exists() }?.readLines()?.takeLast(BELLEKTE) ?: return
            synchronized(son) {
                son.clear()
                okunan.forEach { satir ->
                    runCatching {
                        val j = JSONObject(satir)
                        // File lines run oldest to newest, so adding each at the front leaves the
                        // newest first, matching the order that ekle keeps.
                        son.addFirst(Kayit(
                            j.optLong("an"), j.optString("tur"), j.optString("metin"),
                            j.optDouble("enlem", 0.0), j.optDouble("boylam", 0.0),
                            j.optInt("hiz", 0), j.optDouble("yon", -1.0)
                        ))
                    }
                }
            }
        }
    }

    fun ekle(tur: String, metin: String) {
        // Son konum bilinmiyorsa telefonun son bilinen konumu kullanılır;
        // 5 dk'dan eski ise 0,0 kaydedilir.
        val (lat, lng, yon) = if (sonEnlem != 0.0 || sonBoylam != 0.0) {
            Triple(sonEnlem, sonBoylam, sonYon)
        } else sonKonum()
        val k = Kayit(System.currentTimeMillis(), tur, metin.take(120),
            lat, lng, sonHizKmS, yon)
        synchronized(son) {
            son.addFirst(k)
            // Trimming drops the oldest records from the end. The file is never trimmed and keeps
            // every record.
            while (son.size > BELLEKTE) son.removeLast()
        }
        dosya?.let { f ->
            runCatching {
                f.appendText(JSONObject()
                    .put("an", k.an).put("tur", k.tur).put("metin", k.metin)
                    .put("enlem", k.enlem).put("boylam", k.boylam).put("hiz", k.hizKmS)
                    .put("yon", k.yon).toString() + "\n")
            }
        }
    }

    @Volatile var sonEnlem: Double = 0.0
    @Volatile var sonBoylam: Double = 0.0
    @Volatile var sonHizKmS: Int = 0
    @Volatile var sonYon: Double = -1.0

    /**
     * Telefonun son bilinen konumu → (enlem, boylam, yön°).
     * Konum yoksa ya da 5 dk'dan eskiyse (0, 0, -1) döner.
     */
    private fun sonKonum(): Triple<Double, Double, Double> {
        val bilinmiyor = Triple(0.0, 0.0, -1.0)
        val uyg = uygulama ?: return bilinmiyor
        // Any failure here, such as a missing location permission, yields (0, 0, -1) instead of
        // throwing.
        return runCatching {
            val lm = uyg.getSystemService(Context.LOCATION_SERVICE)
                as? android.location.LocationManager ?: return@runCatching bilinmiyor
            val k = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                ?: return@runCatching bilinmiyor
            // 5 * 60_000 ms is 300,000 ms. A fix taken at exactly five minutes still counts as
            // fresh.
            val yasKisa = (System.currentTimeMillis() - k.time) <= 5 * 60_000L
            if (!yasKisa) return@runCatching bilinmiyor
            Triple(k.latitude, k.longitude, if (k.hasBearing()) k.bearing.toDouble() else -1.0)
        }.getOrDefault(bilinmiyor)
    }

    /** applicationContext; kur'da atanır. */
    @Volatile private var uygulama: Context? = null

    /** Son kayıtlar. En yeni önce. */
    fun sonKayitlar(): List<Kayit> = synchronized(son) { son.toList() }

    /** Tüm (dosyadaki) kayıtlar, dosyadaki sırayla. Okunamazsa son kayıtlar. */
    fun tumKayitlar(): List<Kayit> {
        val f = dosya ?: return sonKayitlar()
        if (!f.exists()) return sonKayitlar()
        return runCatching {
            // Unparseable lines are dropped. A failure to read the whole file is logged and falls
            // back to the in-memory records.
            f.readLines().mapNotNull { runCatching {
                val j = JSONObject(it)
                Kayit(j.optLong("an"), j.optString("tur"), j.optString("metin"),
                    j.optDouble("enlem", 0.0), j.optDouble("boylam", 0.0),
                    j.optInt("hiz", 0), j.optDouble("yon", -1.0))
            }.getOrNull() }
        }.onFailure { Gunluk.hata("geçmiş okunamadı", it) }.getOrElse { sonKayitlar() }
    }

    /**
     * Bugün (gece yarısından bu yana) bellekteki kayıtlardan konuşulan uyarı sayısı.
     */
    fun bugunSayisi(): Int {
        // The start is local midnight in the default time zone.
        val gunBaslangici = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        // This counts only the in-memory records, so the result never exceeds BELLEKTE (30) even
        // if more warnings were spoken today.
        return synchronized(son) { son.count { it.an >= gunBaslangici } }
    }

    /** Kaydı satıra çevirir: "zaman · tür · hız" ve altında metin. bugun=true ise yalnızca saat. */
    fun satir(k: Kayit, bugun: Boolean): String {
        val zaman = (if (bugun) SAAT else TARIH_SAAT).format(java.util.Date(k.an))
        val tur = when (k.tur) {
            "kaza" -> "Kaza"; "cisim" -> "Yolda cisim"; "polis" -> "Polis"
            "radar" -> "Radar"; "sabit" -> "Sabit radar"; "varis" -> "Varış kayması"
            "hiz" -> "Hız sınırı"; "sicak" -> "Sıcak nokta"; "rota" -> "Alternatif rota"
            "yolculuk" -> "Yolculuk"; "calisma" -> "Yol çalışması"; "tikanma" -> "Tıkanma"
            "trafik" -> "Trafik tahmini"; "koridor" -> "Koridor"; "yavaslama" -> "Yavaşlama"
            else -> k.tur
        }
        // A speed of 0 means unknown and is left out of the line.
        val hiz = if (k.hizKmS > 0) "  ·  ${k.hizKmS} km/s" else ""
        return "$zaman  ·  $tur${hiz}\n    ${k.metin}"
    }

    private val SAAT = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
    private val TARIH_SAAT =
        java.text.SimpleDateFormat("d MMM HH:mm",
            java.util.Locale("tr", "TR"))
}
