/*
 * Shows short-lived warning strips on top of other apps through WindowManager and keeps their
 * position and distance up to date. goster checks the setting and overlay permission on the
 * caller's thread. It then does all list and view work in a post to the main looper, where
 * konumGuncelle, the timed removals and kapat also run. Each strip carries its own layout params
 * and a delayed removal task. yerlestir recomputes every strip's y offset whenever a strip is
 * added or removed, or the screen rotates.
 */
package tr.lanritia.teslamirror.uyari

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import tr.lanritia.teslamirror.Ayarlar
import tr.lanritia.teslamirror.Gunluk
import tr.lanritia.teslamirror.gorsel.KaplamaGorunumu
import tr.lanritia.teslamirror.gorsel.TurBicimi

/**
 * Ekranın üstüne şerit olarak çizilen uyarı kaplaması.
 *
 * Kaplama izni ("üstte çiz") verilmemişken uyarı GÖSTERİLMEZ, loga yazılır.
 *
 * Aynı anda en fazla AZAMI_SERIT şerit görünür. Aynı türün yeni geleni eskisinin
 * yerini alır; biri kapanınca kalanlar yeniden dizilir.
 */
object EkranKaplamasi {

    /**
     * Default lifetime of a strip in ms; removal is scheduled 520 ms later, so a normal strip is
     * removed after 6520 ms.
     */
    const val OMUR_MS = 6000L
    // Polis uyarısı daha uzun yaşar.
    const val OMUR_POLIS_MS = 9000L
    /**
     * Before a new strip is added the list is trimmed, so that afterwards at most this many
     * remain.
     */
    const val AZAMI_SERIT = 2

    /**
     * One visible strip: its view, the params used to place it, its type for same-type
     * replacement, its anchor point, and the task that removes it when its lifetime ends.
     */
    private class Serit(
        val gorunum: KaplamaGorunumu,
        val p: WindowManager.LayoutParams,
        val tur: String,
        val enlem: Double,      // 0,0 = konumsuz; mesafe kalanM ile geri sayılır
        val boylam: Double,
        var kalanM: Int,
        val kaldirmaIsi: Runnable,
    )

    /**
     * Main-looper handler; every change to seritler and to the views is posted through it.
     */
    private val el = Handler(Looper.getMainLooper())
    @Volatile
    private var pencere: WindowManager? = null
    /**
     * Oldest first: index 0 is the earliest strip, which yerlestir places farthest from the edge.
     */
    private val seritler = mutableListOf<Serit>()

    /**
     * Any exception from the permission query counts as no permission, so goster skips the strip.
     */
    fun izinVar(ctx: Context): Boolean = try {
        Settings.canDrawOverlays(ctx)
    } catch (e: Exception) {
        Gunluk.hata("kaplama izni okunamadı", e); false
    }

    /**
     * @param altYazi şeridin alt yazısı.
     * @param sag     şeridin sağındaki yazı.
     * @param enlem,boylam,mesafeM uyarının bağlı olduğu nokta. Sürüş aktıkça
     *                şerit konumGuncelle ile tazelenir.
     */
    fun goster(
        ctx: Context,
        tur: String,
        altYazi: String = "",
        sag: String = "",
        enlem: Double = 0.0,
        boylam: Double = 0.0,
        mesafeM: Int = -1,
        yonFarki: Float = Float.NaN,   // noktanın sürüş yönüne göre açı farkı
    ) {
        // Both checks run before anything is posted: a disabled setting returns silently, and a
        // missing permission is logged.
        if (!Ayarlar(ctx).kaplama) return
        if (!izinVar(ctx)) {
            Gunluk.hata("kaplama izni yok — ekran üstü uyarı GÖSTERİLMEYECEK ($tur)")
            return
        }
        // The type match ignores case, so "Polis" and "POLIS" both get 9000 ms.
        val omur = if (tur.equals("polis", true)) OMUR_POLIS_MS else OMUR_MS
        el.post {
            try {
                val app = ctx.applicationContext
                val wm = (app.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                    ?: return@post
                // Kept for kaldir and yerlestir. The same-type removal runs before the size trim,
                // so a refresh never pushes out another type. The loop then leaves at most
                // AZAMI_SERIT - 1 strips, making room for this one.
                pencere = wm

                // Aynı türden başka şeridi kaldır: her yeni uyarı "tazeler".
                seritler.firstOrNull { it.tur == tur }?.let { kaldir(app, it) }
                // Şeritler doluysa en eskisini düşür.
                while (seritler.size >= AZAMI_SERIT) kaldir(app, seritler.first())

                val gorunum = KaplamaGorunumu(
                    app, TurBicimi.ad(tur), altYazi,
                    TurBicimi.renk(app, tur), omur, sag,
                )
                // -1 and NaN are the unknown defaults, so the view keeps its own values for them.
                if (mesafeM >= 0) gorunum.mesafeM = mesafeM
                if (!yonFarki.isNaN()) gorunum.yonFarki = yonFarki

                // Full width and wrapped height; not focusable and not touchable, so input reaches
                // the app beneath. Gravity and y are filled in by yerlestir.
                val p = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT,
                )

                // Finds the strip by view identity, so if it was already removed by replacement,
                // eviction or kapat, a late run does nothing.
                val kaldirmaIsi = Runnable {
                    seritler.firstOrNull { it.gorunum === gorunum }?.let { kaldir(app, it) }
                }
                // mesafeM also seeds kalanM, the countdown used when there are no coordinates.
                val serit = Serit(gorunum, p, tur, enlem, boylam, mesafeM, kaldirmaIsi)
                seritler.add(serit)
                // Runs before addView, so the new strip's params already hold the right y when it
                // is attached, while older strips shift.
                yerlestir(app)

                // Ekran dönünce şeritler yeniden yerleştirilir.
                gorunum.dondu = { el.post { yerlestir(app) } }

                wm.addView(gorunum, p)
                // Ömür dolduktan kısa bir pay sonra şerit kaldırılır.
                el.postDelayed(kaldirmaIsi, omur + KaplamaGorunumu.CIKIS_MS)
                // Integer division: 6000 ms logs as 6 s and 9000 ms as 9 s.
                val sn = omur / 1000
                Gunluk.yaz("ekran üstü uyarı: ${TurBicimi.ad(tur)} ($sn sn" +
                    (if (mesafeM >= 0) ", $mesafeM m" else "") + ")")
            } catch (e: Exception) {
                Gunluk.hata("ekran üstü uyarı gösterilemedi", e)
            }
        }
    }

    /**
     * Tüm canlı şeritleri gerçek konumla tazeler. Konumu olmayan şeritlerin
     * kalan mesafesi alınan yol kadar azaltılır.
     */
    fun konumGuncelle(enlem: Double, boylam: Double, yon: Double, alinanYolM: Double) {
        // Skips posting when no strips exist; the iteration itself runs on the main looper over a
        // copy.
        if (seritler.isEmpty()) return
        el.post {
            seritler.toList().forEach { s ->
                if (s.enlem != 0.0 || s.boylam != 0.0) {
                    s.gorunum.mesafeM = RadarKarari.mesafe(enlem, boylam, s.enlem, s.boylam).toInt()
                    // A negative heading means the direction is unknown, so only the distance is
                    // updated.
                    if (yon >= 0) {
                        val deger = RadarKarari.kerteriz(enlem, boylam, s.enlem, s.boylam)
                        // Bearing minus heading is folded into -180..180. Bearing 10 and heading
                        // 350 give (10 - 350 + 540) % 360 - 180 = 20; bearing 350 and heading 10
                        // give -20.
                        s.gorunum.yonFarki = (((deger - yon) + 540) % 360 - 180).toFloat()
                    }
                } else if (s.kalanM > 0 && alinanYolM > 0) {
                    // Example: kalanM 300 and 120.5 m driven give 179, because toInt truncates
                    // 179.5. The value never drops below 0, and strips with kalanM -1 are left
                    // untouched.
                    s.kalanM = (s.kalanM - alinanYolM).toInt().coerceAtLeast(0)
                    s.gorunum.mesafeM = s.kalanM
                }
            }
        }
    }

    /**
     * Şeritleri üst üste dizer: navigasyon sürerken ve ayar açıksa alttan,
     * yoksa üstten. En yeni şerit kenara en yakın olanıdır.
     */
    private fun yerlestir(ctx: Context) {
        // Bottom placement needs both the navigation flag and the setting; otherwise strips hang
        // from the top.
        val alttan = MapsUyariServisi.navigasyonSuruyor && Ayarlar(ctx).kaplamaAlta
        val dp = ctx.resources.displayMetrics.density
        // Row pitch in pixels is the strip height plus a 2 dp gap: 80 dp in portrait and 66 dp in
        // landscape.
        val satirAdimi = ((if (KaplamaGorunumu.yatayMi(ctx)) KaplamaGorunumu.YUKSEK_YATAY_DP
            else KaplamaGorunumu.YUKSEK_DIKEY_DP) + 2f) * dp
        seritler.forEachIndexed { indeks, serit ->
            val satir = (seritler.size - 1 - indeks) * satirAdimi
            serit.p.gravity = if (alttan) Gravity.BOTTOM else Gravity.TOP
            val taban = if (alttan) altBosluk(ctx) else ustBosluk(ctx)
            serit.p.y = (taban + satir).toInt()
            try {
                // Only attached views are updated; a strip not yet attached keeps the new params
                // for its addView.
                if (serit.gorunum.isAttachedToWindow) pencere?.updateViewLayout(serit.gorunum, serit.p)
            } catch (e: Exception) {
                Gunluk.yaz("şerit yerleştirilemedi: ${e.javaClass.simpleName}")
            }
        }
    }

    private fun ustBosluk(ctx: Context): Int {
        val dp = ctx.resources.displayMetrics.density
        return ((if (KaplamaGorunumu.yatayMi(ctx)) KaplamaGorunumu.UST_YATAY_DP
            else KaplamaGorunumu.UST_DIKEY_DP) * dp).toInt()
    }

    private fun altBosluk(ctx: Context): Int {
        val dp = ctx.resources.displayMetrics.density
        return ((if (KaplamaGorunumu.yatayMi(ctx)) 72f else 150f) * dp).toInt()
    }

    /**
     * Cancels the pending timeout and drops the strip from the list before detaching the view.
     * Because removeView errors are only logged, the list is updated even when detaching fails.
     */
    private fun kaldir(ctx: Context, s: Serit) {
        el.removeCallbacks(s.kaldirmaIsi)
        seritler.remove(s)
        try { pencere?.removeView(s.gorunum) } catch (e: Exception) {
            Gunluk.yaz("kaplama kaldırılamadı: ${e.javaClass.simpleName}")
        }
        // Kalan şeritler boşalan yere kaysın.
        if (seritler.isNotEmpty()) yerlestir(ctx)
    }

    /**
     * Returns whether the clean-up was queued, not whether anything was removed. The first strip's
     * view supplies the context that kaldir needs for re-layout; with no strips nothing happens.
     */
    fun kapat(): Boolean {
        return el.post {
            val ctx = seritler.firstOrNull()?.gorunum?.context
            seritler.toList().forEach { s -> if (ctx != null) kaldir(ctx, s) }
        }
    }
}
