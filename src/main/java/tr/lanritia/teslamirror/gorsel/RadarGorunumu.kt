package tr.lanritia.teslamirror.gorsel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import tr.lanritia.teslamirror.R

/**
 * Radar ekranı: radyal gradyanlı kadran, halkalar ve çapraz çizgiler, dönen tarayıcı ışını,
 * merkezden yayılan dalgalar, uyarı izleri ve merkezde nabız. Tarama hızı hale göre değişir:
 * dinlemede hızlı, hazırda orta, kapalıda durgun.
 */
class RadarGorunumu @JvmOverloads constructor(ctx: Context, nitelik: AttributeSet? = null) : View(ctx, nitelik) {

    enum class Hal { KAPALI, HAZIR, DINLEMEDE }
    /**
     * The setter returns early on the same value; a real change reloads colors and redraws.
     */
    var hal: Hal = Hal.HAZIR
        set(v) { if (field == v) return; field = v; renkleriKur(); invalidate() }

    private val d = resources.displayMetrics.density
    private var anaRenk = 0; private var sisRenk = 0        // hale göre renkler
    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val isinBoya = Paint(Paint.ANTI_ALIAS_FLAG)     // tarayıcı ışını (SweepGradient)
    private val halkaBoya = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f * d
    }
    private val yaziBoya = Paint(Paint.ANTI_ALIAS_FLAG)
    private var aci = 0f
    private var nabizAn = 0f
    private var calisiyor = false
    /** Numbers each started frame loop; a loop whose number is no longer current stops. */
    private var dongu = 0

    /** dalga (merkezden doğan halka). */
    private class Dalga(var oran: Float, val renk: Int)
    /** tespit izi: rastgele yerde görünür, sonra söner. aci = ekran derecesi
     *  (0 = sağ, 90 = alt), uzak = merkezden oran, dogum = oluşma zamanı (ms). */
    private class Iz(val etiket: String, val renk: Int, val aci: Float, val uzak: Float, val dogum: Long)

    private val dalgalar = ArrayList<Dalga>(4)
    private val izler = ArrayList<Iz>(6)

    /**
     * HAZIR equals the default, so the setter returns early here; the explicit renkleriKur call
     * keeps the colors from staying 0 on the first draw.
     */
    init { hal = Hal.HAZIR; renkleriKur() }

    private fun renkleriKur() {
        anaRenk = when (hal) { Hal.DINLEMEDE -> context.getColor(R.color.iyi); Hal.HAZIR -> context.getColor(R.color.vurgu); Hal.KAPALI -> context.getColor(R.color.kotu) }
        sisRenk = when (hal) { Hal.DINLEMEDE -> context.getColor(R.color.iyi_sis); Hal.HAZIR -> context.getColor(R.color.vurgu_sis); Hal.KAPALI -> context.getColor(R.color.kotu_sis) }
    }

    /** tür rengi ve adı ortak [TurBicimi]nden. */
    private fun turRengi(tur: String): Int = TurBicimi.renk(context, tur)
    private fun turAdi(tur: String): String = TurBicimi.ad(tur)
    /** iz ekranda kaç ms kalsın: polis uzun, diğerleri kısa. İzler görünen adın küçük harflisiyle sorar. */
    private fun turSuresi(tur: String): Long =
        if (tur.equals("polis", true) || tur == turAdi("polis").lowercase()) 14_000L else 9_000L

    /** Bir uyarı geldi → dalga + rastgele bir yerde bu etiketle iz. */
    fun uyariGoster(tur: String) {
        val r = turRengi(tur)
        // At most 4 waves at once; any wave beyond that is dropped.
        if (dalgalar.size < 4) dalgalar += Dalga(0f, r)
        // Traces are kept in order of arrival, so index 0 is the oldest; at most 5 stay.
        if (izler.size >= 5) izler.removeAt(0)
        // rastgele yer: -160..-20 derece arası açı, merkezden 0.42..0.84 oran
        val a = -160f + Math.random().toFloat() * 140f
        val u = 0.42f + Math.random().toFloat() * 0.42f
        izler += Iz(turAdi(tur), r, a, u, System.currentTimeMillis())
        invalidate()
    }

    /** Merkezden ana renkte yeni bir dalga. */
    fun dalgaAt() {
        if (dalgalar.size < 4) dalgalar += Dalga(0f, anaRenk)
        invalidate()
    }

    // Yükseklik genişliğin 0.62 katı.
    override fun onMeasure(genislikOlcu: Int, yukseklikOlcu: Int) {
        val en = MeasureSpec.getSize(genislikOlcu)
        // The height spec is ignored. For example, 500 px wide gives 310 px tall.
        setMeasuredDimension(en, (en * 0.62f).toInt())
    }

    // Görünmeyince döngüyü durdur, görününce kaldığı açıdan sürdür.
    override fun onVisibilityAggregated(gorunur: Boolean) {
        super.onVisibilityAggregated(gorunur)
        // baslat returns if the loop is already running; a loop stopped and started again before
        // its frame ran is retired by its number, so only one frame loop ever runs.
        if (gorunur) baslat() else calisiyor = false
    }

    override fun onDetachedFromWindow() { calisiyor = false; super.onDetachedFromWindow() }

    private fun baslat() {
        if (calisiyor) return
        calisiyor = true
        val no = ++dongu
        postOnAnimation(object : Runnable {
            override fun run() {
                // The loop stops by not reposting itself once the flag is cleared or a newer loop
                // has started.
                if (!calisiyor || no != dongu) return
                // her karede açı artışı hale göre: dinlemede hızlı, hazırda orta, kapalıda durgun
                aci += when (hal) { Hal.DINLEMEDE -> 2.4f; Hal.HAZIR -> 0.9f; Hal.KAPALI -> 0f }
                // This keeps aci in 0..360.
                if (aci >= 360f) aci -= 360f
                nabizAn += 0.045f
                val it = dalgalar.iterator()
                // Each frame adds 0.02, so a wave lives 50 frames before removal.
                while (it.hasNext()) { val w = it.next(); w.oran += 0.020f; if (w.oran >= 1f) it.remove() }
                // iz söndürme: türe göre süre + 2 sn soluklaşma payı
                val simdi = System.currentTimeMillis()
                // "POLİS".lowercase() is not "polis" (the dotted İ lowercases to two characters),
                // which is why turSuresi also compares against turAdi("polis").lowercase().
                izler.removeAll { simdi - it.dogum > turSuresi(it.etiket.lowercase()) + 2000 }
                invalidate()
                postOnAnimation(this)
            }
        })
    }

    override fun onDraw(tuval: Canvas) {
        // kadran: merkezden dışa doğru soluklaşan radyal gradyan
        val cx = width / 2f; val cy = height * 0.96f
        // The radius fits both sides because the center is near the bottom. For example, 500×310
        // gives min(230, 285.2) = 230.
        val r = minOf(width * 0.46f, height * 0.92f)
        boya.shader = RadialGradient(cx, cy, r,
            intArrayOf(araRenk(sisRenk, context.getColor(R.color.radar_kadran), 0.35f),
                       context.getColor(R.color.radar_kadran), Color.TRANSPARENT),
            floatArrayOf(0f, 0.72f, 1f), Shader.TileMode.CLAMP)
        boya.style = Paint.Style.FILL
        tuval.drawCircle(cx, cy, r, boya)
        // The shader is cleared so later draws with this paint use a plain color.
        boya.shader = null

        // ızgara: 4 eş aralıklı halka + 0/45/90/135 derecelik çapraz çizgiler
        halkaBoya.color = context.getColor(R.color.radar_halka)
        for (i in 1..4) tuval.drawCircle(cx, cy, r * i / 4f, halkaBoya)
        for (ac in intArrayOf(0, 45, 90, 135)) {
            val rad = Math.toRadians(ac.toDouble())
            val ux = (Math.cos(rad) * r).toFloat();   val uy = (Math.sin(rad) * r).toFloat()
            tuval.drawLine(cx - ux, cy - uy, cx + ux, cy + uy, halkaBoya)
        }

        // dalgalar — uzağa doğru solar ve incelir
        for (w in dalgalar) {
            halkaBoya.color = renkAlfa(w.renk, (1f - w.oran) * 0.9f)
            halkaBoya.strokeWidth = 2f * d * (1f - w.oran)
            tuval.drawCircle(cx, cy, r * w.oran, halkaBoya)
        }
        // The waves changed the stroke width; it is reset so the next frame's grid rings draw at 1
        // dp.
        halkaBoya.strokeWidth = 1f * d

        // tarayıcı ışını: arkadan öne koyulaşan, önde keskin kesilen sweep
        isinBoya.shader = SweepGradient(cx, cy,
            intArrayOf(Color.TRANSPARENT, renkAlfa(anaRenk, 0.03f), renkAlfa(anaRenk, 0.42f), Color.TRANSPARENT),
            floatArrayOf(0f, 0.55f, 0.74f, 0.75f))
        // The sweep's sharp edge at 0.75 sits 270° round, that is at aci − 90, where the scan line
        // at 179 is drawn.
        tuval.save(); tuval.rotate(aci, cx, cy)
        tuval.drawCircle(cx, cy, r, isinBoya); tuval.restore()
        isinBoya.shader = null

        // tarama çizgisi — kapalıyken çizilmez
        if (hal != Hal.KAPALI) {
            // This is offset by −90 to match the beam's leading edge.
            val pr = Math.toRadians((aci - 90).toDouble())
            boya.color = renkAlfa(anaRenk, 0.75f); boya.strokeWidth = 1.5f * d; boya.style = Paint.Style.STROKE
            tuval.drawLine(cx, cy, cx + (Math.cos(pr) * r).toFloat(), cy + (Math.sin(pr) * r).toFloat(), boya)
            boya.style = Paint.Style.FILL
        }

        // tespit izleri
        izlerCiz(tuval, cx, cy, r)

        // nabız — dinlemede atar, diğer hallerde sabit
        val pul = if (hal == Hal.DINLEMEDE) (Math.sin(nabizAn.toDouble()).toFloat() + 1f) / 2f else 0.35f
        // pul is in 0..1, so the dot radius runs from 5.5% to about 8% of r. For example, r = 230
        // gives 12.65..18.34.
        val nabiz = r * 0.055f * (1f + pul * 0.45f)
        // nabız çevresinde yumuşak parıltı
        boya.shader = RadialGradient(
            cx, cy, nabiz * 3.4f,
            intArrayOf(renkAlfa(anaRenk, 0.55f + pul * 0.30f), Color.TRANSPARENT),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
        tuval.drawCircle(cx, cy, nabiz * 3.4f, boya)
        boya.shader = null
        boya.color = anaRenk      // merkezdeki nokta
        tuval.drawCircle(cx, cy, nabiz, boya)
    }

    private fun izlerCiz(tuval: Canvas, gx: Float, gy: Float, r: Float) {
        if (izler.isEmpty()) return
        val simdi = System.currentTimeMillis()
        for (z in izler) {
            val omur = turSuresi(z.etiket.lowercase())
            val yas = simdi - z.dogum
            // soluklaşma: canlı süre boyunca tam, sonra 2 sn içinde söner
            val alfa = if (yas > omur) (1f - (yas - omur) / 2000f).coerceIn(0f, 1f) else 1f
            if (alfa <= 0f) continue
            // buyume also scales every radius below, so a new trace grows from nothing.
            val buyume = (yas / 350f).coerceIn(0f, 1f)        // açılış: ilk 350 ms büyür
            val rad = Math.toRadians(z.aci.toDouble())
            val mx = gx + (Math.cos(rad) * r * z.uzak).toFloat()
            val my = gy + (Math.sin(rad) * r * z.uzak).toFloat()
            // tarama çizgisine açısal uzaklık: çizgi yaklaştıkça iz parlar; kapalıyken sabit 0.25
            var fark = Math.abs(((aci - 90f) % 360f + 360f) % 360f - (z.aci % 360f + 360f) % 360f)
            if (fark > 180f) fark = 360f - fark
            val parlak = if (hal == Hal.KAPALI) 0.25f else (1f - fark / 70f).coerceIn(0f, 1f)
            // hale
            // A trace born this very millisecond has no size yet, and a gradient needs a radius
            // above 0.
            if (buyume > 0f) {
                boya.shader = RadialGradient(mx, my, 22f * d * buyume,
                    intArrayOf(renkAlfa(z.renk, (0.30f + 0.45f * parlak) * alfa), Color.TRANSPARENT),
                    floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
                tuval.drawCircle(mx, my, 22f * d * buyume, boya)
                boya.shader = null
            }
            // çekirdek nokta
            boya.color = renkAlfa(z.renk, (0.75f + 0.25f * parlak) * alfa)
            tuval.drawCircle(mx, my, (3.2f + 1.6f * parlak) * d * buyume, boya)
            // etiket uyarı renginde; sığmazsa noktanın soluna yazılır
            yaziBoya.color = renkAlfa(z.renk, (0.70f + 0.30f * parlak) * alfa); yaziBoya.textSize = 10.5f * d
            // This is an exact match on the shown name of "polis".
            yaziBoya.isFakeBoldText = (z.etiket == "POLİS")
            val gen = yaziBoya.measureText(z.etiket)
            // The text flips to the left of the dot when it would run past the right edge.
            tuval.drawText(z.etiket, if (mx + gen + 10f * d > width) mx - gen - 8f * d else mx + 8f * d,
                my + 4f * d, yaziBoya)
        }
    }

    /** rengi verilen alfa ile döndürür (alfa 0..1). */
    private fun renkAlfa(renk: Int, alfa: Float): Int = Color.argb(
        (255 * alfa.coerceIn(0f, 1f)).toInt(), Color.red(renk), Color.green(renk), Color.blue(renk))

    /** İki rengi lineer karıştır (oran 0=a, 1=b). */
    private fun araRenk(a: Int, b: Int, oran: Float): Int {
        // Only the RGB channels are mixed; the result is always opaque.
        val r = (Color.red(a)   + (Color.red(b)   - Color.red(a))   * oran).toInt()
        val g = (Color.green(a) + (Color.green(b) - Color.green(a)) * oran).toInt()
        val bl = (Color.blue(a) + (Color.blue(b)  - Color.blue(a))  * oran).toInt()
        return Color.rgb(r, g, bl)
    }
}
