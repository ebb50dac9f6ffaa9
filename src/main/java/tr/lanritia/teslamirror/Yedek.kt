/*
 * Packs the "ayarlar" shared preferences and three JSONL data files from the app's files directory
 * into one JSON document in the public Downloads collection, and restores from such a document.
 * disaAktar builds the root from a format number, type-tagged settings and each file's non-blank
 * lines, then hands the bytes to yaz, which tries MediaStore first and a direct file write second.
 * bulunanYedek finds the newest file carrying the AD_ONEK prefix, again MediaStore first and a
 * directory listing second, and its Uri can be passed to iceAktar. iceAktar overwrites settings
 * key by key and merges lines into the existing files, dropping duplicates and sorting by each
 * line's "an" field. Export and import catch exceptions and turn them into a user message.
 */
package tr.lanritia.teslamirror

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ayarlar ve geçmiş dosyaları tek bir JSON yedeğe yazılır, oradan geri
 * yüklenir.
 */
object Yedek {

    /**
     * Written as "bicim"; iceAktar refuses any backup whose number is higher, while a missing
     * field reads as 0 and is accepted.
     */
    private const val BICIM = 1

    /** Yedeğe giren veri dosyaları. */
    private val DOSYALAR = listOf(
        "uyari_gecmisi.jsonl", "hedef_gecmisi.jsonl", "yolculuklar.jsonl"
    )

    /**
     * Shared by the exported name, built as "$AD_ONEK-yyyyMMdd-HHmm.json", and by both search
     * routes in bulunanYedek.
     */
    private const val AD_ONEK = "ozea-radar-yedek"

    /** Veri dosyalarının hiçbiri dolu değilse true. */
    fun bosKurulum(ctx: Context): Boolean = DOSYALAR.none {
        // A file counts as filled when it exists with nonzero length, so a file holding only a
        // newline still blocks a true result.
        File(ctx.filesDir, it).let { f -> f.exists() && f.length() > 0L }
    }

    /**
     * Yedeği "İndirilenler"e yazar. MediaStore olmazsa dosyaya doğrudan
     * yazılmayı dener. Dönüş: gösterilecek mesaj.
     */
    fun disaAktar(ctx: Context): String = try {
        val kok = JSONObject()
        kok.put("bicim", BICIM)
        kok.put("surum", "1.0.43")
        kok.put("an", System.currentTimeMillis())

        val ayarlar = JSONObject()
        val sp = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
        // Each value is wrapped as {"t": tag, "d": value} so iceAktar can restore the exact
        // preference type. Float goes in as double because JSON has no float. Other types, such as
        // string sets, are only logged and are not counted in ayarlar.length().
        for ((anahtar, deger) in sp.all) {
            when (deger) {
                is Boolean -> ayarlar.put(anahtar, JSONObject().put("t", "b").put("d", deger))
                is Int -> ayarlar.put(anahtar, JSONObject().put("t", "i").put("d", deger))
                is Long -> ayarlar.put(anahtar, JSONObject().put("t", "l").put("d", deger))
                is Float -> ayarlar.put(anahtar, JSONObject().put("t", "f").put("d", deger.toDouble()))
                is String -> ayarlar.put(anahtar, JSONObject().put("t", "s").put("d", deger))
                else -> Gunluk.yaz("yedek: $anahtar atlandı (tür ${deger?.javaClass?.simpleName})")
            }
        }
        kok.put("ayarlar", ayarlar)

        var toplamSatir = 0
        val dosyalar = JSONObject()
        for (ad in DOSYALAR) {
            val f = File(ctx.filesDir, ad)
            if (!f.exists()) continue
            // Blank lines are dropped, so toplamSatir counts records only. A missing file gets no
            // key at all rather than an empty array.
            val satirlar = f.readLines().filter { it.isNotBlank() }
            toplamSatir += satirlar.size
            dosyalar.put(ad, JSONArray(satirlar))
        }
        kok.put("dosyalar", dosyalar)

        val dosyaAdi = "$AD_ONEK-${zamanAdi()}.json"
        val baytlar = kok.toString().toByteArray(Charsets.UTF_8)
        // yaz returns null only when neither the MediaStore route nor the direct route succeeded.
        val yol = yaz(ctx, dosyaAdi, baytlar)
        if (yol == null) {
            "Yedek yazılamadı (İndirilenler klasörüne erişilemedi)."
        } else {
            Gunluk.yaz("yedek alındı: $yol (${baytlar.size} B, ${ayarlar.length()} ayar, $toplamSatir satır)")
            "Yedek alındı: İndirilenler/$dosyaAdi\n" +
                "${ayarlar.length()} ayar · $toplamSatir kayıt satırı"
        }
    } catch (e: Exception) {
        Gunluk.hata("yedek alınamadı", e)
        "Yedek alınamadı: ${e.javaClass.simpleName}"
    }

    /** Dosyayı İndirilenler'e yazar; dönüş: yazılan ad/yol ya da null. */
    private fun yaz(ctx: Context, ad: String, icerik: ByteArray): String? {
        // Önce MediaStore
        try {
            val degerler = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, ad)
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                // The entry stays pending, hidden from other apps, until the bytes are written;
                // the update below clears the flag.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val r = ctx.contentResolver
            // A null insert or a null stream returns null at once without trying the direct route;
            // only an exception falls through to it.
            val uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, degerler)
                ?: return null
            r.openOutputStream(uri)?.use { it.write(icerik) } ?: return null
            r.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            // On success the MediaStore route returns just the display name, the direct route an
            // absolute path; disaAktar only logs either.
            return ad
        } catch (e: Exception) {
            Gunluk.hata("MediaStore'a yazılamadı, doğrudan dosya denenecek", e)
        }
        // Olmazsa doğrudan dosya
        return try {
            // Any failure here, for example a missing storage permission, is logged and yields
            // null.
            val dizin = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val dosya = File(dizin, ad)
            dosya.writeBytes(icerik)
            dosya.absolutePath
        } catch (e: Exception) {
            Gunluk.hata("İndirilenler'e yazılamadı", e)
            null
        }
    }

    /** İndirilenler'deki en son yedeği döner. */
    fun bulunanYedek(ctx: Context): Uri? {
        try {
            val r = ctx.contentResolver
            val alanlar = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.DATE_ADDED)
            // The LIKE pattern matches every display name starting with the prefix. Rows are
            // sorted newest first by DATE_ADDED, and only the first row is used; column 0 is _ID
            // because of the order in alanlar.
            r.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, alanlar,
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("$AD_ONEK%"),
                "${MediaStore.Downloads.DATE_ADDED} DESC")?.use { c ->
                if (c.moveToFirst()) {
                    return android.content.ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                }
            }
        } catch (e: Exception) { Gunluk.hata("yedek aranamadı", e) }
        // Reached when the query matched nothing, returned no cursor or threw. listFiles can
        // return null, which gives null here; otherwise the newest file by lastModified wins.
        return try {
            // MediaStore tutturmadıysa eski yol: dosyayı doğrudan bul
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles { f -> f.name.startsWith(AD_ONEK) && f.name.endsWith(".json") }
                ?.maxByOrNull { it.lastModified() }?.let { Uri.fromFile(it) }
        } catch (e: Exception) { null }
    }

    /** Yedeği içeri alır; sonuç kullanıcıya gösterilecek metni döner. Mevcut
     *  ayarlar ezilir, geçmişler birleştirilir. */
    fun iceAktar(ctx: Context, u: Uri): String {
        return try {
            // The whole stream is read into memory and decoded as UTF-8; an unopenable Uri ends
            // with a message instead of an exception.
            val metin = ctx.contentResolver.openInputStream(u)?.use { it.readBytes() }
                ?.toString(Charsets.UTF_8) ?: return "Yedek dosyası açılamadı."
            val kok = JSONObject(metin)
            val bicim = kok.optInt("bicim", 0)
            // With BICIM 1, a backup carrying bicim 2 is rejected before any setting or file is
            // touched.
            if (bicim > BICIM) return "Yedek daha yeni bir sürümden (biçim $bicim); önce uygulamayı güncelle."

            val ed = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE).edit()
            val ayarlar = kok.optJSONObject("ayarlar") ?: JSONObject()
            var ayarSayisi = 0
            val anahtarlar = ayarlar.keys()
            while (anahtarlar.hasNext()) {
                val anahtar = anahtarlar.next()
                // Entries that are not objects and unknown tags are skipped and not counted.
                // Settings absent from the backup stay as they are, since the editor only puts
                // keys.
                val sarici = ayarlar.optJSONObject(anahtar) ?: continue
                when (sarici.optString("t")) {
                    "b" -> ed.putBoolean(anahtar, sarici.optBoolean("d"))
                    "i" -> ed.putInt(anahtar, sarici.optInt("d"))
                    "l" -> ed.putLong(anahtar, sarici.optLong("d"))
                    "f" -> ed.putFloat(anahtar, sarici.optDouble("d").toFloat())
                    "s" -> ed.putString(anahtar, sarici.optString("d"))
                    else -> continue
                }
                ayarSayisi++
            }
            // apply commits the edits asynchronously, so the returned count reflects the entries
            // queued, not a confirmed write.
            ed.apply()

            val dosyalar = kok.optJSONObject("dosyalar") ?: JSONObject()
            var eklenenSatir = 0
            for (ad in DOSYALAR) {
                // Files without an array in the backup are left untouched.
                val satirlar = dosyalar.optJSONArray(ad) ?: continue
                val hedef = File(ctx.filesDir, ad)
                val mevcut = if (hedef.exists()) hedef.readLines().filter { it.isNotBlank() }
                             else emptyList()
                // Existing lines come first and exact duplicates are dropped; only new lines are
                // counted. Example: existing A and B with backup B and C adds C alone, so
                // eklenenSatir grows by 1.
                val set = LinkedHashSet(mevcut)
                for (i in 0 until satirlar.length()) {
                    val s = satirlar.optString(i)
                    if (s.isNotBlank() && set.add(s)) eklenenSatir++
                }
                // sortedBy is stable, so lines with equal "an" keep their order, and unreadable
                // lines, read as 0, move to the front. The file is rewritten whole with a trailing
                // newline.
                hedef.writeText(set.sortedBy { anOku(it) }.joinToString("\n") + "\n")
            }
            Gunluk.yaz("yedek geri yüklendi: $ayarSayisi ayar, $eklenenSatir yeni satır")
            "Geri yüklendi: $ayarSayisi ayar · $eklenenSatir yeni kayıt.\n" +
                "Uyarı servisi değişiklikleri bir dakika içinde okur."
        } catch (e: Exception) {
            Gunluk.hata("yedek geri yüklenemedi", e)
            "Geri yüklenemedi: ${e.javaClass.simpleName}"
        }
    }

    /** Satırın "an" alanı; okunamazsa 0. */
    private fun anOku(satir: String): Long = try {
        // Lines that are not JSON objects or that lack "an" sort as 0.
        JSONObject(satir).optLong("an", 0L)
    } catch (e: Exception) { 0L }

    /**
     * Local time at minute precision; Locale.US keeps the digits ASCII.
     */
    private fun zamanAdi(): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
}
