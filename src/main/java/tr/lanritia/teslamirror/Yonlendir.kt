/*
 * Hands a destination text or link to other apps through intents. haritalardaAc makes a VIEW Uri,
 * either the link itself when Konum.baglantiMi accepts it or a google.navigation query, tries the
 * MAPS package first and then any handler, returning null on success or an error message.
 * teslayaGonder shares the text with the TESLA package through ACTION_SEND, turning plain text
 * into a maps search link, and records the last successful target and its time in volatile fields.
 * teslaVarMi checks whether that package is installed.
 */
package tr.lanritia.teslamirror

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Bir yer adını/metnini/bağlantısını Tesla uygulamasına ya da Haritalar'a
 * iletir.
 *
 *  - Tesla'ya doğrudan gönderme: ACTION_SEND hedef paketine yönlendirilir.
 *  - Haritalar'da aç: google.navigation şemasıyla yol tarifini açar.
 */
object Yonlendir {

    const val TESLA = "com.teslamotors.tesla"
    const val MAPS = "com.google.android.apps.maps"

    fun haritalardaAc(ctx: Context, hedef: String): String? {
        // Example: "Ankara Kalesi" becomes "google.navigation:q=Ankara%20Kalesi", because
        // Uri.encode turns the space into %20.
        val uri = if (Konum.baglantiMi(hedef)) Uri.parse(hedef)
                  else Uri.parse("google.navigation:q=" + Uri.encode(hedef))
        // Used only for the fallback attempt; its message is the only error text the caller ever
        // gets.
        fun dene(intent: Intent): String? = try {
            ctx.startActivity(intent)
            null
        } catch (e: Exception) {
            Gunluk.hata("yol tarifi açılamadı: $hedef", e)
            "Yol tarifi açılamadı: ${e.message}"
        }
        // Önce Haritalar'a; karşılayamazsa sisteme bırakılır.
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the call work from a Context that is not an Activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(MAPS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return null
        } catch (e: Exception) {
            // The first failure is only logged; the result comes from the unrestricted attempt
            // below.
            Gunluk.yaz("Haritalar bu adresi karşılamıyor, sisteme bırakılıyor: $hedef")
        }
        return dene(Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    /**
     * Tesla'ya gönderir. Dönüş: başarı.
     */
    fun teslayaGonder(ctx: Context, hedef: String): Boolean {
        return try {
            val veri = if (Konum.baglantiMi(hedef)) hedef
                       else "https://maps.google.com/?q=" + Uri.encode(hedef)
            ctx.startActivity(
                Intent(Intent.ACTION_SEND)
                    .setPackage(TESLA)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, veri)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
            )
            // Set only after startActivity returned without throwing, so a failed send leaves the
            // previous values in place.
            sonGonderilen = hedef
            sonGonderilenAn = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            Gunluk.hata("Tesla'ya gönderilemedi (uygulama yok olabilir)", e)
            false
        }
    }

    /** Son başarılı gönderim ve zamanı. */
    @Volatile var sonGonderilen: String? = null
        private set
    /**
     * Written only by teslayaGonder; 0 means nothing has been sent since the process started.
     */
    @Volatile var sonGonderilenAn: Long = 0
        private set

    /** Tesla uygulaması kurulu mu. */
    fun teslaVarMi(ctx: Context): Boolean = try {
        // getPackageInfo throws when the package is not found, which the catch turns into false.
        ctx.packageManager.getPackageInfo(TESLA, 0)
        true
    } catch (_: Exception) {
        false
    }
}
