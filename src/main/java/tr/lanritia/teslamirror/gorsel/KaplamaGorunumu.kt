/*
 * Draws one animated alert card as an Android View: a rounded box with a halo, a background, a
 * glare sweep, a frame, an icon chosen by label, a distance badge with an optional direction
 * arrow, a title and subtitle, and a progress bar. Each frame derives everything from the time
 * since construction (`dogum`), which splits into entry, steady, and exit phases. Callers push
 * live data through `mesafeM` and `yonFarki` and poll `bittiMi` to know when to remove the view.
 * All draw helpers share a few Paint, RectF and Path objects, so each one sets the style, shader,
 * color and cap it needs and resets any it changed.
 */
package tr.lanritia.teslamirror.gorsel

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.WindowManager
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Sistem katmanındaki HUD'ın uyarı kutusunu çizen görünüm.
 *
 *  - canlı veri (mesafe → bar, heading farkı → ok);
 *  - üç aşamalı yaşam döngüsü: giriş → dolgun tur → dağılma.
 */
class KaplamaGorunumu(
    ctx: Context,
    private val etiket: String,
    private val altYazi: String,
    private val renk: Int,
    /** Doğumdan dağılmanın başlamasına kadar geçen süre. Dağılma buna eklenir. */
    private val omurMs: Long,
    /** Mesafe yokken rozette gösterilen değer. */
    private val sag: String = ""
) : View(ctx) {

    /**
     * Pixels per dp; every size below is written in dp and multiplied by this.
     */
    private val dp = context.resources.displayMetrics.density

    /**
     * Wall-clock birth time; animation phases, subtitle delay and the time-based bar are all
     * measured from here.
     */
    private val dogum = System.currentTimeMillis()

    /**
     * Shared fill paint. Helpers change its shader and style, so each one that sets a shader
     * clears it again before returning.
     */
    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cizgi = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val baslikBoya = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFakeBoldText = true
        letterSpacing = 0.06f
    }
    private val altBoya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val kutu = RectF()
    private val yardimci = RectF()
    private val yol = Path()

    /**
     * Distance in metres, where -1 means no distance. The setter ignores repeated values so they
     * cause no redraw.
     */
    var mesafeM: Int = -1
        set(v) {
            if (field == v) return
            // The first positive distance becomes the baseline for the progress bar. Later values
            // are measured against it, so a bar that starts at 800 m and now reads 200 m is 25%
            // full.
            if (ilkMesafe < 0 && v > 0) ilkMesafe = v
            field = v
            invalidate()
        }

    private var ilkMesafe = -1

    /**
     * Heading difference in degrees, used directly as a Canvas rotation. NaN hides the arrow in
     * the badge.
     */
    var yonFarki: Float = Float.NaN
        set(v) { field = v; invalidate() }

    /**
     * Landscape when the current window bounds are wider than tall. If reading the window metrics
     * throws an Exception, the configuration orientation is used instead.
     */
    private val yatay get() = try {
        val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.currentWindowMetrics.bounds.let { it.width() > it.height() }
    } catch (e: Exception) {
        context.applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * True once the exit fade has finished. For example, with omurMs = 4000 this becomes true
     * after 4520 ms.
     */
    val bittiMi: Boolean
        get() = System.currentTimeMillis() - dogum > omurMs + CIKIS_MS

    /** Yapılandırma değişince çağrılır. */
    var dondu: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        baslat()
    }

    /** Kare döngüsü çalışıyor mu. */
    private var calisiyor = false

    /**
     * Starts a per-frame loop that invalidates and reposts itself, which keeps the time-driven
     * animation running without outside calls. The flag stops a second loop from starting, and
     * clearing it on detach makes the runnable stop reposting.
     */
    private fun baslat() {
        if (calisiyor) return
        calisiyor = true
        postOnAnimation(object : Runnable {
            override fun run() {
                if (!calisiyor) return
                invalidate()
                postOnAnimation(this)
            }
        })
    }

    override fun onDetachedFromWindow() { calisiyor = false; super.onDetachedFromWindow() }

    /**
     * Height and text sizes depend on orientation, so a re-measure is requested before the
     * callback runs.
     */
    override fun onConfigurationChanged(yeni: Configuration) {
        super.onConfigurationChanged(yeni)
        requestLayout(); invalidate(); dondu?.invoke()
    }

    /**
     * Width is taken from the spec as given. Height is fixed by orientation, so 78 dp at density
     * 2.75 gives 214 px. Text sizes are set here because onDraw relies on them.
     */
    override fun onMeasure(genislikOlcu: Int, yukseklikOlcu: Int) {
        val g = MeasureSpec.getSize(genislikOlcu)
        // Yatayda kutu ve yazılar biraz küçülür.
        val h = if (yatay) YUKSEK_YATAY_DP else YUKSEK_DIKEY_DP
        baslikBoya.textSize = (if (yatay) 17f else 19f) * dp
        altBoya.textSize = (if (yatay) 11.5f else 12.5f) * dp
        setMeasuredDimension(g, (h * dp).toInt())
    }

    // ── çizim ─────────────────────────────────────────────────────────────

    override fun onDraw(tuval: Canvas) {
        // Age of the view in milliseconds.
        val yas = System.currentTimeMillis() - dogum
        // Giriş: alfa ve ölçekle belirme; çıkış: karesel sönme ve yukarı kayma.
        val kabuk = (yas / GIRIS_MS.toFloat()).coerceIn(0f, 1f)
        // Exit progress runs from 0 to 1 over CIKIS_MS, starting at omurMs. Squaring it makes the
        // fade start slowly.
        val kabukSon = ((yas - omurMs) / CIKIS_MS.toFloat()).coerceIn(0f, 1f)
        val cikis = kabukSon * kabukSon
        val gorunur = kabuk * (1f - cikis)
        // Nothing is drawn before birth or after the fade ends. The early return comes before
        // save(), so save and restore stay balanced.
        if (gorunur <= 0f) return

        // Cubic ease-out of the entry progress. At yas = 150, kabuk = 0.5 gives ease = 0.875, a
        // scale of about 0.996 and a lift of 3.25 dp still to go.
        val ease = 1f - (1f - kabuk).let { it * it * it }
        val olcek = 0.97f + ease * 0.03f - cikis * 0.015f
        // Translating by the negative of this moves the card upward. It slides 26 dp during entry
        // and rises up to 16 dp more during exit.
        val kayma = 26f * dp * (1f - ease) + 16f * dp * cikis
        tuval.save()
        tuval.translate(0f, -kayma)
        tuval.scale(olcek, olcek, width / 2f, height / 2f)

        // Width is the view width minus a 10 dp margin on each side, capped at AZAMI_EN_DP. For
        // example, 1080 px at density 2.75 gives 1025 px.
        val boy = min(width - 2 * 10f * dp, AZAMI_EN_DP * dp)
        val sol = (width - boy) / 2f
        // The box leaves 6 dp above it and 10 dp below it for the halo and the shadow area.
        kutu.set(sol, 6f * dp, sol + boy, height - 10f * dp)
        val yuvarlak = 20f * dp

        // The layers are painted back to front. The badge is drawn before the text because its
        // left edge limits how wide the subtitle may be.
        hale(tuval, yuvarlak, gorunur)
        zemin(tuval, yuvarlak, gorunur)
        // The sweep runs for SUPURME_MS after entry.
        if (yas < GIRIS_MS + SUPURME_MS) supurme(tuval, yuvarlak, yas, gorunur)
        cerceve(tuval, yuvarlak, gorunur)

        // Pulse between 0 and 1 with a period of 2π·420, about 2.64 s. It drives the icon glow and
        // ripple.
        val nabiz = (sin(yas / 420.0).toFloat() + 1f) / 2f
        // Center of the icon, placed a fixed distance in from the box's left edge.
        val mx = kutu.left + (if (yatay) 30f else 34f) * dp
        val my = kutu.centerY()
        simge(tuval, mx, my, nabiz, gorunur)
        val sagSinir = rozet(tuval, my, gorunur)
        yazilar(tuval, mx, my, sagSinir, gorunur)
        sureCubugu(tuval, yas, yuvarlak, gorunur)

        tuval.restore()
    }

    /**
     * Soft glow in the accent color, fading from 20% of the radius out to transparent. Its
     * rectangle is 7 dp larger than the box, and its corner radius grows by the same 7 dp so the
     * curves stay concentric.
     */
    private fun hale(tuval: Canvas, yuvarlak: Float, gorunur: Float) {
        boya.shader = RadialGradient(
            kutu.centerX(), kutu.centerY(), kutu.width() / 2f,
            intArrayOf(alfa(renk, 0.20f * gorunur), 0), floatArrayOf(0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        yardimci.set(kutu.left - 7f * dp, kutu.top - 7f * dp,
            kutu.right + 7f * dp, kutu.bottom + 7f * dp)
        tuval.drawRoundRect(yardimci, yuvarlak + 7f * dp, yuvarlak + 7f * dp, boya)
        boya.shader = null
    }

    private fun zemin(tuval: Canvas, yuvarlak: Float, gorunur: Float) {
        boya.style = Paint.Style.FILL
        // Vertical gradient from a dark tone tinted 10% toward the accent color down to
        // near-black.
        boya.shader = LinearGradient(
            0f, kutu.top, 0f, kutu.bottom,
            intArrayOf(karis(0xFF101A24.toInt(), renk, 0.10f), 0xFF05090E.toInt()),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        tuval.drawRoundRect(kutu, yuvarlak, yuvarlak, boya)
        boya.shader = null
        cizgi.strokeWidth = 1f * dp
        cizgi.color = alfa(Color.WHITE, 0.10f * gorunur)
        // Thin highlight 1 dp below the top edge. It runs only between the corner arcs so it does
        // not cross the rounded corners.
        yol.reset()
        yol.moveTo(kutu.left + yuvarlak, kutu.top + 1f * dp)
        yol.lineTo(kutu.right - yuvarlak, kutu.top + 1f * dp)
        tuval.drawPath(yol, cizgi)
    }

    private fun supurme(tuval: Canvas, yuvarlak: Float, yas: Long, gorunur: Float) {
        // Sweep progress from 0 to 1 over SUPURME_MS after entry ends.
        val t = ((yas - GIRIS_MS) / SUPURME_MS.toFloat()).coerceIn(0f, 1f)
        if (t <= 0f) return
        val gen = kutu.width()
        // The band center moves from 0.4 widths left of the box to its right edge. At t = 0.5 it
        // sits at left + 0.3 widths.
        val cx = kutu.left - gen * 0.40f + gen * 1.4f * t
        val yari = gen * 0.28f
        // The brightness envelope sin(πt)·0.5 peaks at t = 0.5, giving a maximum alpha factor of
        // 0.07.
        val zarf = sin(t * PI).toFloat() * 0.5f
        tuval.save()
        yol.reset(); yol.addRoundRect(kutu, yuvarlak, yuvarlak, Path.Direction.CW)
        // Clipping to the rounded box keeps the glare out of the transparent corners.
        tuval.clipPath(yol)
        boya.shader = LinearGradient(
            cx - yari, 0f, cx + yari, 0f,
            intArrayOf(0, alfa(Color.WHITE, 0.14f * zarf * gorunur), 0),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        tuval.drawRect(kutu, boya)
        boya.shader = null
        tuval.restore()
    }

    private fun cerceve(tuval: Canvas, yuvarlak: Float, gorunur: Float) {
        cizgi.color = alfa(renk, 0.55f * gorunur)
        cizgi.strokeWidth = 1.4f * dp
        tuval.drawRoundRect(kutu, yuvarlak, yuvarlak, cizgi)
        boya.style = Paint.Style.FILL
        boya.color = alfa(renk, 0.95f * gorunur)
        // Accent bar 4 dp wide, inset 7 dp from the left and 13 dp from the top and bottom.
        yardimci.set(kutu.left + 7f * dp, kutu.top + 13f * dp,
            kutu.left + 11f * dp, kutu.bottom - 13f * dp)
        tuval.drawRoundRect(yardimci, 2f * dp, 2f * dp, boya)
    }

    // ── simgeler ─────────────────────────────────────────────────────────

    private fun simge(tuval: Canvas, mx: Float, my: Float, nabiz: Float, gorunur: Float) {
        // The halo behind the icon brightens with the pulse. The ring grows from 0.9r to 1.4r as
        // it fades from 0.5 to 0.1, which gives a ripple effect.
        val r = (if (yatay) 14f else 16f) * dp
        boya.shader = RadialGradient(
            mx, my, r * 1.9f,
            intArrayOf(alfa(renk, (0.26f + nabiz * 0.18f) * gorunur), 0),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        boya.style = Paint.Style.FILL
        tuval.drawCircle(mx, my, r * 1.9f, boya)
        boya.shader = null
        cizgi.color = alfa(renk, (0.5f - nabiz * 0.4f) * gorunur)
        cizgi.strokeWidth = 1.3f * dp
        tuval.drawCircle(mx, my, r * (0.9f + nabiz * 0.5f), cizgi)
        cizgi.color = alfa(renk, 0.9f * gorunur)
        cizgi.strokeWidth = 2f * dp
        boya.color = alfa(renk, 0.95f * gorunur)
        // The shape is chosen by exact string match on the label. Any other label falls through to
        // the warning triangle. The paints set just above are the ones the shape helpers draw
        // with.
        when (etiket) {
            "HIZ", "KORİDOR", "RADAR" -> radarYaylari(tuval, mx, my, r * 0.85f, nabiz, gorunur)
            "POLİS" -> kalkan(tuval, mx, my, r * 0.78f)
            "TIKANMA", "HATIRLATMA" -> saat(tuval, mx, my, r * 0.75f)
            "VARIŞ" -> onay(tuval, mx, my, r * 0.7f)
            else -> uyariUcgeni(tuval, mx, my, r * 0.82f)
        }
    }

    /**
     * Shield with a point at the top, straight shoulders at ±0.78r, and two cubic curves meeting
     * at the bottom point.
     */
    private fun kalkan(tuval: Canvas, x: Float, y: Float, r: Float) {
        yol.reset()
        yol.moveTo(x, y - r)
        yol.lineTo(x + r * 0.78f, y - r * 0.55f)
        yol.lineTo(x + r * 0.78f, y + r * 0.12f)
        yol.cubicTo(x + r * 0.78f, y + r * 0.72f, x + r * 0.35f, y + r * 0.95f, x, y + r)
        yol.cubicTo(x - r * 0.35f, y + r * 0.95f, x - r * 0.78f, y + r * 0.72f,
            x - r * 0.78f, y + r * 0.12f)
        yol.lineTo(x - r * 0.78f, y - r * 0.55f)
        yol.close()
        boya.style = Paint.Style.FILL
        tuval.drawPath(yol, boya)
    }

    /**
     * A center dot plus two arcs from -55° to +55°, which open to the right. Their radii are 0.75r
     * and 1.05r, and the outer arc is 0.18 dimmer.
     */
    private fun radarYaylari(tuval: Canvas, x: Float, y: Float, r: Float, nabiz: Float, gorunur: Float) {
        boya.style = Paint.Style.FILL
        tuval.drawCircle(x, y, r * 0.26f, boya)
        cizgi.style = Paint.Style.STROKE
        for (i in 1..2) {
            val ri = r * (0.45f + i * 0.3f)
            cizgi.color = alfa(renk, (0.75f - i * 0.18f + nabiz * 0.1f) * gorunur)
            yardimci.set(x - ri, y - ri, x + ri, y + ri)
            tuval.drawArc(yardimci, -55f, 110f, false, cizgi)
        }
    }

    /**
     * Check mark with round caps. The cap is put back to BUTT because cizgi is shared with later
     * drawing.
     */
    private fun onay(tuval: Canvas, x: Float, y: Float, r: Float) {
        cizgi.strokeWidth = 2.6f * dp
        cizgi.strokeCap = Paint.Cap.ROUND
        yol.reset()
        yol.moveTo(x - r * 0.75f, y)
        yol.lineTo(x - r * 0.15f, y + r * 0.6f)
        yol.lineTo(x + r * 0.8f, y - r * 0.6f)
        tuval.drawPath(yol, cizgi)
        cizgi.strokeCap = Paint.Cap.BUTT
    }

    private fun saat(tuval: Canvas, x: Float, y: Float, r: Float) {
        cizgi.strokeWidth = 1.8f * dp
        tuval.drawCircle(x, y, r * 0.85f, cizgi)
        cizgi.strokeWidth = 2f * dp
        cizgi.strokeCap = Paint.Cap.ROUND
        tuval.drawLine(x, y, x, y - r * 0.5f, cizgi)
        // The second hand points 35° below the horizontal, to the right, because canvas y grows
        // downward.
        val a = Math.toRadians(35.0)
        tuval.drawLine(x, y, x + (cos(a) * r * 0.42f).toFloat(),
            y + (sin(a) * r * 0.42f).toFloat(), cizgi)
        cizgi.strokeCap = Paint.Cap.BUTT
    }

    private fun uyariUcgeni(tuval: Canvas, x: Float, y: Float, r: Float) {
        yol.reset()
        yol.moveTo(x, y - r * 0.95f)
        yol.lineTo(x + r, y + r * 0.72f)
        yol.lineTo(x - r, y + r * 0.72f)
        yol.close()
        // The outline uses boya as a stroke. Style goes back to FILL for the exclamation bar and
        // dot.
        boya.style = Paint.Style.STROKE
        boya.strokeWidth = 2f * dp
        boya.strokeJoin = Paint.Join.ROUND
        tuval.drawPath(yol, boya)
        boya.style = Paint.Style.FILL
        yardimci.set(x - 1.1f * dp, y - r * 0.34f, x + 1.1f * dp, y + r * 0.18f)
        tuval.drawRoundRect(yardimci, 1f * dp, 1f * dp, boya)
        tuval.drawCircle(x, y + r * 0.42f, 1.4f * dp, boya)
    }

    // ── metin ─────────────────────────────────────────────────────────────

    private fun yazilar(tuval: Canvas, mx: Float, my: Float, sagSinir: Float, gorunur: Float) {
        val tx = mx + (if (yatay) 26f else 30f) * dp
        // The width left for the subtitle ends 10 dp before the badge's left edge.
        val genis = sagSinir - 10f * dp - tx

        baslikBoya.color = alfa(renk, gorunur)
        // Without a subtitle, the title is moved down so it sits alone near the vertical center.
        if (altYazi.isEmpty()) {
            tuval.drawText(etiket, tx, my + 7f * dp, baslikBoya)
            return
        }

        // Altyazı, başlıktan kısa bir gecikmeyle belirir.
        val gec = ((System.currentTimeMillis() - dogum - 120L) / 260f).coerceIn(0f, 1f)
        tuval.drawText(etiket, tx, my - 2f * dp, baslikBoya)
        altBoya.color = alfa(0xFFD3DEE9.toInt(), gorunur * gec * 0.92f)
        tuval.drawText(kirp(altYazi, genis), tx, my + (if (yatay) 15f else 17f) * dp, altBoya)
    }

    /** Mesafeyi, yoksa [sag] değerini gösteren rozet.
     *  @return rozetin sol kenarı; yazılar bunun solunda biter. */
    private fun rozet(tuval: Canvas, my: Float, gorunur: Float): Float {
        // Text priority is the live distance first, then `sag`. With neither, no badge is drawn
        // and a right limit 16 dp inside the box is returned for the text.
        val metin = when {
            mesafeM >= 0 -> mesafeBicim(mesafeM)
            sag.isNotEmpty() -> sag
            else -> return kutu.right - 16f * dp
        }
        rozetBoya.textSize = (if (yatay) 15f else 16.5f) * dp
        val gen = rozetBoya.measureText(metin)
        val oklu = !yonFarki.isNaN()
        val okBoy = if (oklu) (if (yatay) 20f else 22f) * dp else 0f
        val rx = 10f * dp
        val sagKenar = kutu.right - 14f * dp
        // The pill is as wide as the text plus 10 dp padding on each side plus the arrow slot, and
        // it is anchored 14 dp from the box's right edge.
        val sol = sagKenar - gen - 2 * rx - okBoy
        val yu = (if (yatay) 28f else 32f) * dp
        yardimci.set(sol, my - yu / 2f, sagKenar, my + yu / 2f)
        boya.style = Paint.Style.FILL
        boya.color = alfa(renk, 0.13f * gorunur)
        tuval.drawRoundRect(yardimci, yu / 2f, yu / 2f, boya)
        cizgi.color = alfa(renk, 0.4f * gorunur)
        cizgi.strokeWidth = 1f * dp
        tuval.drawRoundRect(yardimci, yu / 2f, yu / 2f, cizgi)

        if (oklu) yonOku(tuval, sol + rx + okBoy / 2f, my, okBoy * 0.42f, gorunur)

        rozetBoya.color = alfa(renk, 0.98f * gorunur)
        // The baseline offset of 0.36 × text size roughly centers the text vertically on my.
        tuval.drawText(metin, sol + rx + okBoy, my + rozetBoya.textSize * 0.36f, rozetBoya)
        return sol
    }

    /** Yön farkı kadar döndürülmüş ok. */
    private fun yonOku(tuval: Canvas, x: Float, y: Float, r: Float, gorunur: Float) {
        // Rotating about the arrow's center makes 0° point straight up. The indented tail gives
        // the arrow its chevron shape.
        tuval.save()
        tuval.rotate(yonFarki, x, y)
        yol.reset()
        yol.moveTo(x, y - r)
        yol.lineTo(x + r * 0.72f, y + r * 0.75f)
        yol.lineTo(x, y + r * 0.35f)
        yol.lineTo(x - r * 0.72f, y + r * 0.75f)
        yol.close()
        boya.style = Paint.Style.FILL
        boya.color = alfa(renk, 0.95f * gorunur)
        tuval.drawPath(yol, boya)
        tuval.restore()
    }

    private val rozetBoya = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFakeBoldText = true }

    private fun mesafeBicim(m: Int): String = when {
        // 1000 m ve üstü tek ondalıklı km olarak yazılır.
        m >= 1000 -> String.format(Locale("tr", "TR"), "%.1f km", m / 1000.0)
        m >= 100 -> "${m / 50 * 50} m" // 50'lik basamaklara aşağı yuvarlanır; 237→200
        else -> "$m m"
    }

    /** Kalan mesafe oranını, mesafe yoksa kalan süreyi gösteren alt çubuk. */
    private fun sureCubugu(tuval: Canvas, yas: Long, yuvarlak: Float, gorunur: Float) {
        // Distance mode needs both a current distance and a baseline. Otherwise the bar shows the
        // time left: with omurMs = 4000 at yas = 1000 it is 75% full.
        val oran = if (mesafeM >= 0 && ilkMesafe > 0) {
            (mesafeM.toFloat() / ilkMesafe).coerceIn(0f, 1f)
        } else 1f - (yas.toFloat() / omurMs).coerceIn(0f, 1f)
        // An empty ratio skips the whole bar, track included.
        if (oran <= 0f) return
        val y = kutu.bottom - 3f * dp
        val sol = kutu.left + yuvarlak * 0.8f
        val sag = kutu.right - yuvarlak * 0.8f
        cizgi.strokeCap = Paint.Cap.ROUND
        cizgi.strokeWidth = 2.6f * dp
        cizgi.color = alfa(Color.WHITE, 0.07f * gorunur)
        // A faint full-width track is drawn first, then the filled part from the left.
        tuval.drawLine(sol, y, sag, y, cizgi)
        cizgi.color = alfa(renk, 0.75f * gorunur)
        tuval.drawLine(sol, y, sol + (sag - sol) * oran, y, cizgi)
        cizgi.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Characters are removed one at a time until the text plus "…" fits, but at least four
     * characters are kept, so a very narrow space can still overflow.
     */
    private fun kirp(s: String, enGenis: Float): String {
        if (altBoya.measureText(s) <= enGenis) return s
        var t = s
        while (t.length > 4 && altBoya.measureText("$t…") > enGenis) t = t.dropLast(1)
        return "$t…"
    }

    /**
     * Replaces the color's own alpha with the clamped factor times 255. For example, 0.55 gives an
     * alpha of 140.
     */
    private fun alfa(renk: Int, a: Float): Int =
        Color.argb((255 * min(1f, max(0f, a))).toInt(),
            Color.red(renk), Color.green(renk), Color.blue(renk))

    /**
     * Per-channel linear blend, where oran = 0 gives a and 1 gives b. The result is always opaque.
     */
    private fun karis(a: Int, b: Int, oran: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * oran).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * oran).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * oran).toInt()
    )

    companion object {
        // These heights must match the values onMeasure uses for each orientation.
        const val YUKSEK_DIKEY_DP = 78f
        const val YUKSEK_YATAY_DP = 64f
        const val AZAMI_EN_DP = 520f
        const val UST_DIKEY_DP = 26
        const val UST_YATAY_DP = 8
        const val GIRIS_MS = 300L
        const val SUPURME_MS = 700L
        const val CIKIS_MS = 520L
        // The same landscape test as `yatay`, usable without a view instance.
        fun yatayMi(ctx: Context): Boolean = try {
            val wm = ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.currentWindowMetrics.bounds.let { it.width() > it.height() }
        } catch (e: Exception) {
            ctx.applicationContext.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        }
    }
}
