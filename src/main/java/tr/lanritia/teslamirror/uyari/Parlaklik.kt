/*
 * Dims the screen through system settings and later restores it. The old brightness, the old mode
 * and the value set here are kept in SharedPreferences. kis writes that backup before changing any
 * setting and does nothing while a backup already exists. geriVer uses the backup once and skips
 * restoring if brightness has since drifted from the stored value. pilBol reads battery state
 * apart from the backup.
 */
package tr.lanritia.teslamirror.uyari

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import kotlin.math.abs
import tr.lanritia.teslamirror.Gunluk

/**
 * Telefon ekran parlaklığını geçici olarak kısar ve sonra geri verir;
 * önceki değer ve kip tercihlerde yedeklenir.
 */
object Parlaklik {
    private const val Y_KIP = "parlaklik_kipi_yedek"
    private const val Y_DEGER = "parlaklik_yedek"
    private const val Y_BIZIM = "parlaklik_bizim"
    /**
     * OKUNUR_ALT is the lowest brightness kis will set; TOLERANS is how far current brightness may
     * differ from the stored value before geriVer leaves it alone.
     */
    private const val OKUNUR_ALT = 12
    private const val TOLERANS = 6

    fun izinVar(ctx: Context): Boolean =
        try { Settings.System.canWrite(ctx) } catch (_: Exception) { false }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)
    /**
     * A stored backup brightness of 0 or more is the only sign that the screen is currently dimmed
     * by this object.
     */
    fun kisikMi(ctx: Context) = prefs(ctx).getInt(Y_DEGER, -1) >= 0

    /** Şarjdaysa ya da pil yüzdesi esik ve üstündeyse true; okunamazsa da true. */
    fun pilBol(ctx: Context, esik: Int): Boolean {
        return try {
            // Registering with a null receiver only returns the current sticky battery broadcast,
            // or null, which falls through to the -1 defaults below.
            val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val yuzde = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val olcek = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val durum = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val sarjda = durum == BatteryManager.BATTERY_STATUS_CHARGING ||
                    durum == BatteryManager.BATTERY_STATUS_FULL
            // Level 90 on scale 200 gives 45 percent; a missing reading counts as 100, so only a
            // known low level below esik while not charging returns false.
            val oran = if (yuzde >= 0 && olcek > 0) yuzde * 100 / olcek else 100 // okunamazsa tutumlu davranma
            sarjda || oran >= esik
        } catch (e: Exception) {
            Gunluk.hata("pil durumu okunamadı", e); true
        }
    }

    /** Parlaklığı mevcut değerin `yuzde`'sine indirir (en az OKUNUR_ALT);
     *  eski değer ve kip yedeklenir, kip elle ayara alınır. */
    fun kis(ctx: Context, yuzde: Int) {
        if (kisikMi(ctx) || !izinVar(ctx)) return
        try {
            val cr = ctx.contentResolver
            val kip = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
            val deger = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128)
            // With deger 200 and yuzde 30 the result is 60; deger 20 gives 6, which is raised to
            // 12; for deger 5 the upper bound is raised to 12, so coerceIn gets a valid range and
            // returns 12.
            val yeni = (deger * yuzde / 100).coerceIn(OKUNUR_ALT, deger.coerceAtLeast(OKUNUR_ALT))
            // The backup is stored before any setting changes, and its presence makes later kis
            // calls return early.
            prefs(ctx).edit().putInt(Y_DEGER, deger).putInt(Y_KIP, kip).putInt(Y_BIZIM, yeni).apply()
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, yeni)
            Gunluk.yaz("ekran kısıldı (%$yuzde) — Haritalar önde")
        } catch (e: Exception) {
            Gunluk.hata("ekran kısılamadı", e)
            // Clearing the backup keeps kisikMi false, so a later kis may try again.
            prefs(ctx).edit().remove(Y_DEGER).remove(Y_KIP).remove(Y_BIZIM).apply()
        }
    }

    /** Yedeklenen parlaklık ve kipi geri verir. Yedek yoksa sessizce çıkar;
     *  parlaklık bu arada elle değiştirildiyse dokunmaz. */
    fun geriVer(ctx: Context) {
        val p = prefs(ctx)
        val deger = p.getInt(Y_DEGER, -1)
        if (deger < 0) return
        val kip = p.getInt(Y_KIP, 0)
        val bizim = p.getInt(Y_BIZIM, -1)
        // The backup is removed before the permission and drift checks, so each backup is restored
        // or dropped at most once.
        p.edit().remove(Y_DEGER).remove(Y_KIP).remove(Y_BIZIM).apply() // tek seferlik: ya geri verilir ya vazgeçilir
        if (!izinVar(ctx)) {
            Gunluk.hata("parlaklık geri verilemedi: izin yok")
            return
        }
        try {
            val cr = ctx.contentResolver
            val su = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1)
            // With bizim 60, a current value of 64 is restored but 70 is left alone; an unreadable
            // current value of -1 still restores.
            if (bizim >= 0 && su >= 0 && abs(su - bizim) > TOLERANS) {
                Gunluk.yaz("parlaklığı sen değiştirmişsin ($su) — dokunmuyorum")
                return
            }
            // Brightness is written before the mode; a missing saved mode restores 0.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, deger)
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, kip)
            Gunluk.yaz("ekran parlaklığı geri verildi")
        } catch (e: Exception) {
            Gunluk.hata("parlaklık geri verilemedi", e)
        }
    }
}
