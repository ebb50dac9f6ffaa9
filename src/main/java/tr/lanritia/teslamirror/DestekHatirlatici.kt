package tr.lanritia.teslamirror

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import tr.lanritia.teslamirror.uyari.MapsUyariServisi
import tr.lanritia.teslamirror.uyari.UyariGecmisi

/**
 * OZEA Radar bağış hatırlatıcısı. Davranış:
 *
 *  - Bağışçıya ASLA sorma
 *  - Aktif navigasyon varken ASLA sorma
 *  - Kullanıcı bir kez "bir daha sorma" demişse ASLA
 *  - Toplam en çok 4 kez sorulur
 *  - İlk sorma için kullanım ≥10 gün + ≥15 uyarı şart
 *  - İki sorma arası ≥45 gün
 */
object DestekHatirlatici {

    /**
     * One day in ms: 86,400,000. ILK_GUN gives 864,000,000 ms, and ARA_GUN gives 3,888,000,000 ms.
     */
    const val GUN = 24L * 60 * 60 * 1000L
    const val ILK_GUN = 10L
    const val ARA_GUN = 45L
    const val EN_AZ_UYARI = 15
    const val EN_COK = 4

    /** Koşullar uygunsa destek penceresini gösterir ve sorma sayacını günceller. */
    fun gerekirseSor(activity: Activity) {
        val ayari = Ayarlar(activity)
        // If history can't be read, the count is 0 and the EN_AZ_UYARI check blocks asking.
        val kayitlar = try { UyariGecmisi.tumKayitlar() } catch (_: Exception) { emptyList() }
        val uyari = kayitlar.size
        val ilk = try {
            // On failure 0 is used, which the next lines treat as unknown.
            activity.packageManager.getPackageInfo(activity.packageName, 0).firstInstallTime
        } catch (_: Exception) { 0L }
        val gecmisIlk = kayitlar.minOfOrNull { it.an } ?: 0L
        // Kullanım başlangıcı: kurulum zamanı ile en eski uyarı kaydından erken olanı.
        val kullanimBasi = if (gecmisIlk <= 0L) ilk else if (ilk <= 0L) gecmisIlk else minOf(gecmisIlk, ilk)

        if (!gerekiyorMu(ayari.destekDerece, ayari.destekIstemiyorum, kullanimBasi,
                ayari.destekSonSorma, ayari.destekSormaSayisi, uyari,
                MapsUyariServisi.navigasyonSuruyor, System.currentTimeMillis())) return

        // Saved before the dialog is shown, so an ask counts toward EN_COK even if the user just
        // dismisses it.
        ayari.destekSonSorma = System.currentTimeMillis()
        ayari.destekSormaSayisi++

        pencere(activity, uyari, gercek = true)
    }

    /** Önizleme — hiçbir ayar değişmez. */
    fun onizle(activity: Activity) {
        val n = try { UyariGecmisi.tumKayitlar().size } catch (_: Exception) { 0 }
        pencere(activity, n, gercek = false)
    }

    private fun pencere(activity: Activity, uyari: Int, gercek: Boolean) {
        val ayari = Ayarlar(activity)
        AlertDialog.Builder(activity)
            .setTitle("OZEA Radar sana $uyari kez «dikkat» dedi")
            .setMessage(
                "Polis, radar, kapalı şerit — ve bir kuruş istemedi. Ücretsiz kalacak: " +
                "kilitli özellik yok, reklam yok, veri satışı yok.\n\n" +
                "İşine yaradıysa, ayakta kalması için tek seferlik destek olabilirsin. " +
                "Abonelik değil, yenilenmez." +
                (if (!gercek) "\n\n(önizleme — hiçbir ayar değişmez)" else "")
            )
            .setPositiveButton("Destek ol") { _, _ -> activity.startActivity(Intent(activity, DestekOlActivity::class.java)) }
            .setNegativeButton("Şimdi değil", null)
            // "Bir daha sorma": kalıcı olarak sormayı ve destek girişini gizle (önizlemede değil).
            .setNeutralButton("Bir daha sorma") { _, _ ->
                if (gercek) {
                    ayari.destekIstemiyorum = true
                    ayari.destekGizle = true
                }
            }
            .show()
    }

    /** Sayaçları sıfırla. */
    fun sifirla(ctx: Context) {
        val a = Ayarlar(ctx)
        a.destekIstemiyorum = false
        a.destekGizle = false
        a.destekSormaSayisi = 0
        a.destekSonSorma = 0L
    }

    /** Saf karar fonksiyonu (test edilebilir). */
    fun gerekiyorMu(destekDerece: Int, istemiyor: Boolean, kullanimBasi: Long, sonSorma: Long,
                    sormaSayisi: Int, uyariSayisi: Int, navigasyonVar: Boolean, simdi: Long): Boolean {
        if (destekDerece > 0) return false
        if (istemiyor) return false
        if (navigasyonVar) return false
        if (sormaSayisi >= EN_COK) return false
        if (uyariSayisi < EN_AZ_UYARI) return false
        // A start of 0 means neither install time nor alert history was available; a start in the
        // future is rejected rather than counted as elapsed use.
        if (kullanimBasi <= 0 || simdi < kullanimBasi) return false
        if (simdi - kullanimBasi < ILK_GUN * GUN) return false
        // sonSorma 0 means never asked. A clock set back before the last ask also blocks, so a
        // 45-day gap can't be skipped by changing the time.
        if (sonSorma > 0 && (simdi < sonSorma || simdi - sonSorma < ARA_GUN * GUN)) return false
        return true
    }
}
