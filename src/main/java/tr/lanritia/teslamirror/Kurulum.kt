/*
 * Builds the ordered onboarding steps, each pairing user-facing text with a function that opens a
 * system settings screen and a predicate that checks live system state to decide whether the step
 * is done. The check functions query the accessibility service list, the battery optimization
 * exemption, the location permission and notification enablement. All the screen openers go
 * through one helper that logs a failed launch instead of throwing. The step list is rebuilt from
 * Ayarlar on every call, so its length follows the current settings, and eksikler filters it by
 * each step's own check.
 */
package tr.lanritia.teslamirror

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import tr.lanritia.teslamirror.gorsel.AnlatimGorunumu
import tr.lanritia.teslamirror.uyari.EkranKaplamasi
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.Parlaklik

/**
 * Uygulamanın çalışması için verilmesi gereken izin ve ayarların adım listesi.
 */
object Kurulum {

    /** Sesli uyarı hizmeti erişilebilirlik listesinde işaretli mi? */
    fun sesliUyariAcik(ctx: Context): Boolean {
        // Enabled services are stored as package/fully-qualified-class entries, so the expected
        // entry pairs this app's package name with the service's full class name.
        val beklenen = "${ctx.packageName}/${MapsUyariServisi::class.java.name}"
        // The setting is null when no accessibility service has ever been enabled, and that case
        // counts as not enabled.
        val acik = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // Entries are separated by colons and compared after trimming and without regard to case,
        // so one matching entry anywhere in the list is enough.
        return acik.split(":").any { it.trim().equals(beklenen, ignoreCase = true) }
    }

    fun pilKisitiKapali(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returns true only when the system exempts this package from battery optimization;
        // pilEkrani opens the screen that requests this.
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Only fine location counts, so a coarse-only grant leaves the konum step in eksikler.
     */
    fun konumIzniVar(ctx: Context): Boolean = ContextCompat.checkSelfPermission(
        ctx, android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks the app-level notification switch, not any single channel.
     */
    fun bildirimIzniVar(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    // --- ekrana götürmeler ---

    private fun ac(ctx: Context, niyet: Intent, hataMesaji: String) {
        // Any exception from the launch is caught and only its class name is logged, so a missing
        // screen never crashes the setup flow; the caller gets no failure signal, and the step
        // simply stays incomplete.
        try { ctx.startActivity(niyet) } catch (e: Exception) {
            Gunluk.yaz("$hataMesaji: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Opens the general accessibility list, not this service's own page, which is why the step's
     * nasil text walks the user to the app's entry.
     */
    fun erisilebilirlikEkrani(ctx: Context) =
        ac(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), "erişilebilirlik ekranı açılamadı")

    /**
     * The package: URI scopes the details screen to this app; both the restricted-setting fix and
     * the location step use it.
     */
    fun uygulamaBilgisi(ctx: Context) =
        ac(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")),
           "uygulama bilgisi açılamadı")

    fun bildirimAyari(ctx: Context) {
        // This action identifies the app through the EXTRA_APP_PACKAGE extra rather than a data
        // URI.
        val niyet = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        ac(ctx, niyet, "bildirim ayarı açılamadı")
    }

    /**
     * Parlaklığı değiştirebilmek için sistem ayarlarını yazma izni gerekiyor;
     * ekran doğrudan bu uygulamanın paketiyle açılıyor.
     */
    fun parlaklikIzni(ctx: Context) =
        ac(ctx, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${ctx.packageName}")),
           "parlaklık izni ekranı açılamadı")

    fun kaplamaIzni(ctx: Context) =
        ac(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")),
           "kaplama izni ekranı açılamadı")

    fun pilEkrani(ctx: Context) =
        ac(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")),
           "pil ekranı açılamadı")

    /**
     * Sırayla yapılacak kurulum adımları; parlaklık ve kaplama adımları yalnız
     * ilgili ayar açıksa listeye girer.
     */
    fun adimlar(ctx: Context): List<Adim> {
        // Settings are read once per call, so changing ekraniKis, kaplama or sesTelefondan only
        // affects the next call.
        val ayar = Ayarlar(ctx)
        return buildList {

            // The accessibility step comes first and is the only one with a troubleshooting entry;
            // its hedef of 1 marks the second row of the drawn list, and the fix routes through
            // the app details page instead of the accessibility screen.
            add(Adim(
                kimlik = "sesli",
                baslik = "Sesli uyarıyı aç",
                neden = "Uygulamanın tek işi bu: Haritalar ekranında polis veya kaza uyarısı çıktığı anda sana sesle söylemek. Bunu yapabilmesi için Haritalar'ın ekranını okuma izni gerekiyor.",
                nasil = listOf(
                    "Açılan Erişilebilirlik ekranında «Yüklü uygulamalar» (ya da «İndirilen uygulamalar») bölümüne gir.",
                    "Listede «OZEA Radar»ı bul ve üstüne dokun.",
                    "Anahtarı aç ve çıkan onayı kabul et.",
                ),
                dugme = "Erişilebilirlik ayarını aç",
                eylem = ::erisilebilirlikEkrani,
                tamamMi = ::sesliUyariAcik,
                anlatim = Anlatim("Yüklü uygulamalar", listOf("Renk düzeltme", "OZEA Radar", "TalkBack"), 1, AnlatimGorunumu.Kip.ANAHTAR),
                video = "erisilebilirlik-v1",
                sorun = SorunGiderme(
                    baslik = "Anahtar açılmıyor, «Kısıtlanmış ayar» diyor",
                    aciklama = "Android, uygulama mağaza dışından kurulduğunda bu izni kilitliyor. Kilidi erişilebilirlik ekranından değil, uygulamanın bilgi sayfasından açacaksın:",
                    anlatim = Anlatim("Uygulama bilgisi", listOf("OZEA Radar", "Bildirimler", "İzinler", "Depolama"), 0, AnlatimGorunumu.Kip.MENU, "Kısıtlanmış ayarlara izin ver"),
                    dugme = "Uygulama bilgisini aç",
                    eylem = ::uygulamaBilgisi,
                ),
            ))

            // zorunlu keeps its default of true here, so a disabled notification switch leaves
            // this step in eksikler.
            add(Adim(
                kimlik = "bildirim",
                baslik = "Bildirime izin ver",
                neden = "Yeni sürüm haberi ve «Haritalar'da rota kurdun, aracına göndereyim mi» sorusu bildirimle geliyor. İzin yoksa ikisi de hiç görünmez.",
                nasil = listOf("Çıkan pencerede «İzin ver»e dokun."),
                dugme = "İzin ver",
                eylem = ::bildirimAyari,
                tamamMi = ::bildirimIzniVar,
                anlatim = Anlatim("OZEA Radar bildirim göndersin mi?", listOf("Uygulama güncellemeleri", "Rota soruları"), 0, AnlatimGorunumu.Kip.DUGME, "İzin ver"),
            ))

            // The dialog's outcome is not returned here; completion is read back later through
            // pilKisitiKapali.
            add(Adim(
                kimlik = "pil",
                baslik = "Pil kısıtlamasını kaldır",
                neden = "Android arka plandaki uygulamaları bir süre sonra uyutuyor. Bu açık kalırsa uyarı sürüşün ortasında susar — ve sen bunu fark etmezsin.",
                nasil = listOf("Çıkan pencerede «İzin ver»e dokun."),
                dugme = "Kısıtlamayı kaldır",
                eylem = ::pilEkrani,
                tamamMi = ::pilKisitiKapali,
                anlatim = Anlatim("Pil kullanımını kısıtlama?", listOf("OZEA Radar arka planda çalışsın"), 0, AnlatimGorunumu.Kip.DUGME, "İzin ver"),
                video = "pil-v1",
            ))

            // The button opens the app details page rather than a runtime permission request.
            // zorunlu is false because only the GPS-based part depends on this permission.
            add(Adim(
                kimlik = "konum",
                baslik = "Konum izni ver",
                neden = "Sabit radarlar ve hız koridorları yalnız GPS ile bulunuyor; bu kısım Haritalar açık olmasa da çalışır. İzin vermezsen yalnız o kısım devre dışı kalır, Haritalar'dan gelen polis uyarısı yine çalışır.",
                nasil = listOf(
                    "Çıkan pencerede «Uygulamayı kullanırken» seçeneğini seç.",
                    "Hassas konumu açık bırak — radar noktaları metre hassasiyetiyle eşleşiyor.",
                ),
                dugme = "İzin ver",
                eylem = ::uygulamaBilgisi,
                tamamMi = ::konumIzniVar,
                anlatim = Anlatim("Konuma erişim izni", listOf("Uygulamayı kullanırken", "Yalnızca bu sefer", "İzin verme"), 0, AnlatimGorunumu.Kip.DUGME, "Uygulamayı kullanırken"),
                zorunlu = false,
            ))

            // Added only when ekraniKis is set, and checked through Parlaklik.izinVar, which must
            // accept a Context to fit tamamMi.
            if (ayar.ekraniKis) add(Adim(
                kimlik = "parlaklik",
                baslik = "Ekran kısma izni",
                neden = "«Haritalar açıkken ekranı kıs» ayarını açmışsın. Çalışması için parlaklığı değiştirme izni gerekiyor; izin olmadan ayar açık görünür ama hiçbir şey yapmaz.",
                nasil = listOf(
                    "Açılan ekranda «İzin ver» anahtarını aç.",
                    "Uzun bir liste çıktıysa önce «OZEA Radar»ı bul.",
                ),
                dugme = "İzni aç",
                eylem = ::parlaklikIzni,
                tamamMi = Parlaklik::izinVar,
                anlatim = Anlatim("Sistem ayarlarını değiştir", listOf("Chrome", "OZEA Radar", "Spotify"), 1, AnlatimGorunumu.Kip.ANAHTAR),
                video = "parlaklik-v1",
                zorunlu = false,
            ))

            // Added only when kaplama is set; like the brightness step, it is optional, and its
            // check lives in EkranKaplamasi.
            if (ayar.kaplama) add(Adim(
                kimlik = "kaplama",
                baslik = "Ekran üstünde gösterme izni",
                neden = "Uyarıyı sesle söylerken Haritalar'ın üstünde de kısa bir şerit gösteriyorum (birkaç saniye sonra kendiliğinden kayboluyor). Sesi kaçırırsan — müzik açık, telefon kısık — ekrana bakan göz görsün diye. İzin olmadan ayar açık görünür ama hiçbir şey çıkmaz.",
                nasil = listOf(
                    "Açılan listede «OZEA Radar»ı bul.",
                    "«Diğer uygulamaların üzerinde göster» anahtarını aç.",
                ),
                dugme = "İzni aç",
                eylem = ::kaplamaIzni,
                tamamMi = EkranKaplamasi::izinVar,
                anlatim = Anlatim("Diğer uygulamaların üzerinde göster", listOf("Haritalar", "OZEA Radar", "WhatsApp"), 1, AnlatimGorunumu.Kip.ANAHTAR),
                video = "kaplama-v1",
                zorunlu = false,
            ))

            // The last step has a no-op eylem, so playing the sound happens outside this list.
            // Completion comes from the stored sesOnaylandi flag read through a fresh Ayarlar, not
            // from system state. The middle instruction is chosen from sesTelefondan when the list
            // is built.
            add(Adim(
                kimlik = "ses",
                baslik = "Uyarı sesini bir kez dene",
                neden = "Son adım ve en önemlisi: sesin GERÇEKTEN duyulduğunu yalnız sen bilebilirsin. Sessizce çalışmayan bir uyarı sistemi, hiç olmayandan kötüdür.",
                nasil = listOf(
                    "«Sesi çal»a dokun.",
                    if (ayar.sesTelefondan) "Ses TELEFONUN hoparlöründen gelmeli — araca Bluetooth ile bağlı olsan bile. Aracın radyosu kesilmemeli."
                    else "Araçtaysan araç hoparlöründen, değilsen telefondan duyulmalı.",
                    "Duyduysan «Duydum»a dokun.",
                ),
                dugme = "Sesi çal",
                eylem = { },
                tamamMi = { Ayarlar(it).sesOnaylandi },
                elleOnay = true,
            ))
        }
    }

    /** Henüz tamamlanmamış adımlar. */
    fun eksikler(ctx: Context): List<Adim> = adimlar(ctx).filterNot { it.tamamMi(ctx) }

    /** Sesli uyarı hizmeti kapalıysa uygulama işini yapamıyor. */
    fun calismiyor(ctx: Context): Boolean = !sesliUyariAcik(ctx)

    /**
     * zorunlu defaults to true, and only the konum, parlaklik and kaplama steps here set it false.
     * elleOnay is set only on the ses step. eylem and tamamMi both take the caller's Context, so
     * the same step objects work for launching and for checking.
     */
    class Adim(
        val kimlik: String,
        val baslik: String,
        val neden: String,
        val nasil: List<String>,
        val dugme: String,
        val eylem: (Context) -> Unit,
        val tamamMi: (Context) -> Boolean,
        val anlatim: Anlatim? = null,
        val video: String? = null,
        val sorun: SorunGiderme? = null,
        val zorunlu: Boolean = true,
        val elleOnay: Boolean = false,
    )

    /** Bir ayar ekranının basit çizimi: ekran adı, satırlar ve işaretlenecek satır. */
    class Anlatim(
        val ekranAdi: String,
        val satirlar: List<String>,
        val hedef: Int,
        val kip: AnlatimGorunumu.Kip,
        val menuYazisi: String = "",
    )

    /** Bir adımda çıkabilecek bir sorun ve çözüm yolu. */
    class SorunGiderme(
        val baslik: String,
        val aciklama: String,
        val anlatim: Anlatim?,
        val dugme: String?,
        val eylem: ((Context) -> Unit)?,
    )
}
