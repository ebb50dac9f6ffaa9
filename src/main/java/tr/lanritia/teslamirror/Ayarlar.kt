/*
 * Keeps user settings in a private SharedPreferences file named "ayarlar"; each property reads its
 * key with a default on every get and writes it with apply() on every set, so the object itself
 * caches nothing. Constructing the class first runs a staged cleanup of obsolete keys, guarded by
 * the "sade_surum" counter. Most Int setters clamp into a range before storing, but getters return
 * whatever is stored without checking it. Favorites are stored as one multi-line string and parsed
 * on demand into label/location pairs.
 */
package tr.lanritia.teslamirror

import android.content.Context
import android.content.SharedPreferences

/** Kullanıcı ayarları (SharedPreferences'a yazılır). */
class Ayarlar(ctx: Context) {
    /**
     * Every Ayarlar instance opens the same "ayarlar" file, so writes through one instance are
     * seen by the others.
     */
    private val prefs = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    /**
     * The two stages are checked in order. A fresh store (counter 0) passes both checks, so both
     * lists are deleted and the counter ends at 3. A store at 1 runs only the second stage, and a
     * store at 3 runs neither. No stage writes 2, but a stored 2 would still run the second stage.
     */
    init {
        // Eski ayar artıklarını bir kez temizler; yapılan temizlik "sade_surum" ile işaretlenir.
        if (prefs.getInt("sade_surum", 0) < 1) {
            // The removals and the counter update are made in one editor, so they are applied
            // together.
            prefs.edit()
                .apply { listOf("kok", "anahtar", "bitrate", "fps", "genislik",
                    "yukseklik", "dpi", "paket", "panel_kapat", "yerel_sayfa",
                    "turn_url", "turn_kullanici", "turn_sifre", "turn_zorla",
                    "kip", "tesla_sayfa", "hiz_surumu").forEach { remove(it) } }
                .putInt("sade_surum", 1).apply()
        }
        // 3. temizlik: kullanılmayan diğer ayarları da sil.
        if (prefs.getInt("sade_surum", 0) < 3) {
            // Only keys in this list are removed; any key not named stays in the file.
            prefs.edit()
                .apply { listOf("uyari_genis", "deneme_sesi", "deneme_kat",
                    "konum_soruldu", "alternatif_rota", "stun", "yerel_stun",
                    "cihaz_etiket", "deneme_kelime").forEach { remove(it) } }
                .putInt("sade_surum", 3).apply()
        }
    }

    var uyariAcik: Boolean
        get() = prefs.getBoolean("uyari_acik", true)
        set(v) = prefs.edit().putBoolean("uyari_acik", v).apply()
    /**
     * Values are clamped only on write, so setting 2 stores 5 and setting 1000 stores 600. The
     * default of 60 is returned when nothing has been written.
     */
    var uyariTekrarSn: Int                       // uyarı tekrar aralığı (sn, 5-600)
        get() = prefs.getInt("uyari_tekrar", 60)
        set(v) = prefs.edit().putInt("uyari_tekrar", v.coerceIn(5, 600)).apply()
    var uyariDokum: Boolean
        get() = prefs.getBoolean("uyari_dokum", true)
        set(v) = prefs.edit().putBoolean("uyari_dokum", v).apply()

    /** Verilen uyarı türü açık mı; "yavaslama" dışındakiler varsayılan olarak açık. */
    fun turAcik(anahtar: String) = prefs.getBoolean("tur_$anahtar", anahtar != "yavaslama")
    /**
     * Writes go to "tur_" plus the name, the same key turAcik reads. For example,
     * turAcik("yavaslama") is false until true is written here.
     */
    fun turAcikYaz(anahtar: String, v: Boolean) = prefs.edit().putBoolean("tur_$anahtar", v).apply()
    /** Polis uyarısında kullanılacak ses; varsayılan "yapay". */
    var polisSesi: String
        get() = prefs.getString("polis_sesi", "yapay") ?: "yapay"
        set(v) = prefs.edit().putString("polis_sesi", v).apply()

    /**
     * Setting 0 stores 1, so this volume can never be saved as silent.
     */
    var digerSesi: Int                           // diğer uyarıların ses yüzdesi (1-100)
        get() = prefs.getInt("diger_sesi", 60)
        set(v) = prefs.edit().putInt("diger_sesi", v.coerceIn(1, 100)).apply()

    var teslayaGonder: Boolean                   // uyarıyı Tesla'ya da gönder
        get() = prefs.getBoolean("teslaya_gonder", true)
        set(v) = prefs.edit().putBoolean("teslaya_gonder", v).apply()

    /**
     * The default list is returned only while the key is absent. Storing an empty string keeps the
     * list empty rather than bringing the defaults back. The setter trims before saving.
     */
    var favoriler: String                        // "Etiket|konum" satırları
        get() = prefs.getString("favoriler", VARSAYILAN_FAVORI) ?: ""
        set(v) = prefs.edit().putString("favoriler",
            v.trim()).apply()
    /** Favori listesini etiket+konum çifti olarak çözer (en fazla 8). */
    fun favoriListesi(): List<Pair<String, String>> =
        favoriler.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { satir ->
            val i = satir.indexOf('|')
            // A bar at index 0 or no bar at all makes the whole line both label and location. For
            // example, "Ev|39.92,32.82" gives ("Ev", "39.92,32.82"), "Ev" gives ("Ev", "Ev"), and
            // "Ev|" yields an empty location, which the next filter drops. The cap of 8 is applied
            // after that filter.
            if (i > 0) satir.substring(0, i).trim() to satir.substring(i + 1).trim()
            else satir to satir
        }.filter { it.second.isNotEmpty() }.take(8)

    /** Kurulum ekranının gösterilip gösterilmediği. */
    var kurulumGosterildi: Boolean
        get() = prefs.getBoolean("kurulum_gosterildi", false)
        set(v) = prefs.edit().putBoolean("kurulum_gosterildi", v).apply()

    var yoneticiKipi: Boolean
        get() = prefs.getBoolean("yonetici", false)
        set(v) = prefs.edit().putBoolean("yonetici", v).apply()

    var sesOnaylandi: Boolean
        get() = prefs.getBoolean("ses_onay", false)
        set(v) = prefs.edit().putBoolean("ses_onay", v).apply()

    var rotaSor: Boolean
        get() = prefs.getBoolean("rota_sor", true)
        set(v) = prefs.edit().putBoolean("rota_sor", v).apply()
    var radarAcik: Boolean
        get() = prefs.getBoolean("radar_acik", true)
        set(v) = prefs.edit().putBoolean("radar_acik", v).apply()
    var ayrintiliAnlat: Boolean
        get() = prefs.getBoolean("ayrintili_anlat", false)
        set(v) = prefs.edit().putBoolean("ayrintili_anlat", v).apply()
    var osmRadarlari: Boolean
        get() = prefs.getBoolean("osm_radar", false)
        set(v) = prefs.edit().putBoolean("osm_radar", v).apply()
    var kaplamaAlta: Boolean
        get() = prefs.getBoolean("kaplama_alta", true)
        set(v) = prefs.edit().putBoolean("kaplama_alta", v).apply()
    var erisimAciklamasi: Boolean
        get() = prefs.getBoolean("erisim_aciklamasi", false)
        set(v) = prefs.edit().putBoolean("erisim_aciklamasi", v).apply()

    var ekraniKis: Boolean                       // telefon ekranını kıs
        get() = prefs.getBoolean("ekran_kis", false)
        set(v) = prefs.edit().putBoolean("ekran_kis", v).apply()

    /** Kısma düzeyi (1-100). */
    var kisiklik: Int
        get() = prefs.getInt("kisiklik", 40)
        set(v) = prefs.edit().putInt("kisiklik", v.coerceIn(1, 100)).apply()
    /** Ekran kısma için pil eşiği (0-100). */
    var kismaPilEsigi: Int
        get() = prefs.getInt("kisma_pil", 50)
        set(v) = prefs.edit().putInt("kisma_pil", v.coerceIn(0, 100)).apply()
    var yolDenetimi: Boolean
        get() = prefs.getBoolean("yol_denetimi", true)
        set(v) = prefs.edit().putBoolean("yol_denetimi", v).apply()
    var ekranUyarisi: Boolean                    // ekranda uyarı göster
        get() = prefs.getBoolean("ekran_uyarisi", true)
        set(v) = prefs.edit().putBoolean("ekran_uyarisi", v).apply()
    var uyariSesi: Int                           // uyarı sesi yüzdesi (1-100)
        get() = prefs.getInt("uyari_sesi", 100)
        set(v) = prefs.edit().putInt("uyari_sesi", v.coerceIn(1, 100)).apply()
    var sesTelefondan: Boolean                   // sesi telefondan çal
        get() = prefs.getBoolean("ses_telefondan", true)
        set(v) = prefs.edit().putBoolean("ses_telefondan", v).apply()

    var kaplama: Boolean
        get() = prefs.getBoolean("kaplama", true)
        set(v) = prefs.edit().putBoolean("kaplama", v).apply()

    /**
     * Writes are clamped to 0–4.
     */
    var destekDerece: Int
        get() = prefs.getInt("destek_derece", 0)
        set(v) = prefs.edit().putInt("destek_derece", v.coerceIn(0, 4)).apply()
    var destekUrun: String
        get() = prefs.getString("destek_urun", "") ?: ""
        set(v) = prefs.edit().putString("destek_urun", v).apply()
    var destekTarih: Long
        get() = prefs.getLong("destek_tarih", 0L)
        set(v) = prefs.edit().putLong("destek_tarih", v).apply()
    var destekGizle: Boolean
        get() = prefs.getBoolean("destek_gizle", false)
        set(v) = prefs.edit().putBoolean("destek_gizle", v).apply()
    var destekIstemiyorum: Boolean
        get() = prefs.getBoolean("destek_istemiyorum", false)
        set(v) = prefs.edit().putBoolean("destek_istemiyorum", v).apply()
    var destekSonSorma: Long
        get() = prefs.getLong("destek_son_sorma", 0L)
        set(v) = prefs.edit().putLong("destek_son_sorma", v).apply()
    /**
     * Unlike the other Int setters, this one stores the value without clamping.
     */
    var destekSormaSayisi: Int
        get() = prefs.getInt("destek_sorma_sayisi", 0)
        set(v) = prefs.edit().putInt("destek_sorma_sayisi", v).apply()

    var titresim: Boolean                        // titreşim açık
        get() = prefs.getBoolean("titresim", true)
        set(v) = prefs.edit().putBoolean("titresim", v).apply()

    companion object {
        // Used only as the getter default for favoriler. Its four lines are in the
        // "Label|location" form that favoriListesi parses, which stays under its cap of 8.
        const val VARSAYILAN_FAVORI =
            "Ofis|39.9000000,32.8000000\n" +
            "Şube|39.9100000,32.8100000\n" +
            "Ev|39.9200000,32.8200000\n" +
            "Okul|39.9300000,32.8300000"
    }
}
