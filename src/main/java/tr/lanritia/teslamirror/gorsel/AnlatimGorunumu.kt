package tr.lanritia.teslamirror.gorsel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import tr.lanritia.teslamirror.R

/**
 * Nereye dokunulacağını gösteren animasyonlu anlatım paneli. Başlık ve satırları
 * çizer, hedef satırı vurgular ve kipe göre bir anahtar, bir ⋮ menüsü ya da bir
 * buton üzerinde dokunma noktası canlandırır.
 *
 * Akış `faz` üzerinden döner (0..4.0):
 *   0.0–1.0 : işaretçi alt-ortadan hedefe kayar
 *   1.0–2.2 : basma halkası; 1.6'dan sonra hedef satır / buton vurgulanır,
 *             2.0'dan sonra anahtar açılır veya menü açılır
 *   3.4–4.0 : işaretçi kaybolur, döngü başa sarar
 *
 * `kirp()` sığmayan metinleri "…" ile kısaltır.
 */
class AnlatimGorunumu @JvmOverloads constructor(
    ctx: Context, nitelik: AttributeSet? = null
) : View(ctx, nitelik) {

    enum class Kip { ANAHTAR, MENU, DUGME }

    // ANAHTAR    : aç/kapa satırı; işaretçi hedef satıra kayıp anahtarı açar
    // MENU       : ⋮ çentiği; menü açılır, içindeki öğe gösterilir
    // DUGME      : kartın altında tek dokunuşluk buton

    private val boya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val yaziBoya = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    var baslik: String = ""
    var satirlar: List<String> = emptyList()
    var kip: Kip = Kip.ANAHTAR
    /** MENU kipinde açılan menüde, DUGME kipinde buton üzerinde gösterilen metin. */
    var menuYazisi: String = ""

    var hedef = 0
    private var faz = 0f          // 0..4.0 arası döngü fazı
    private var calisiyor = false
    /** Numbers each started frame loop; a loop whose number is no longer current stops. */
    private var dongu = 0

    fun kur(baslik: String, satirlar: List<String>, hedef: Int, kip: Kip, menuYazisi: String = "") {
        this.baslik = baslik
        this.satirlar = satirlar
        this.hedef = hedef
        this.kip = kip
        this.menuYazisi = menuYazisi
        // Restarts the sequence from the pointer's entry; it does not start the loop itself.
        this.faz = 0f
        invalidate()
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Height is always 78% of the offered width, whatever the height spec: 400px wide gives
        // 312px.
        setMeasuredDimension(w, (w * 0.78f).toInt())
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) baslat() else calisiyor = false
    }

    override fun onDetachedFromWindow() {
        calisiyor = false
        super.onDetachedFromWindow()
    }

    private fun baslat() {
        // Without this guard, each visibility change would post another frame callback, and the
        // loop would advance faster.
        if (calisiyor) return
        calisiyor = true
        val no = ++dongu
        val adim = object : Runnable {
            override fun run() {
                // The callback is never removed; clearing calisiyor, or starting a newer loop before
                // this one's frame ran, ends the chain at its next frame.
                if (!calisiyor || no != dongu) return
                // Advances the loop by a fixed step per frame, so its length depends on frame
                // rate: 4.0 / 0.009 ≈ 445 frames, about 7.4 s at 60 fps.
                faz += 0.009f
                if (faz > 4.0f) faz = 0f
                invalidate()
                postOnAnimation(this)
            }
        }
        postOnAnimation(adim)
    }

    override fun onDraw(tuval: Canvas) {
        // With no rows, nothing is drawn, including the pointer.
        if (satirlar.isEmpty()) return
        val pad = 10f * density
        val kart = RectF(pad, pad, width - pad, height - pad)

        // Kart zemini + kenar
        boya.style = Paint.Style.FILL
        boya.color = context.getColor(R.color.zemin_alt)
        tuval.drawRoundRect(kart, 18f * density, 18f * density, boya)
        boya.style = Paint.Style.STROKE
        boya.strokeWidth = 1.5f * density
        boya.color = context.getColor(R.color.cam_kenar)
        tuval.drawRoundRect(kart, 18f * density, 18f * density, boya)

        // Başlık + (MENU kipinde) ⋮ rozeti
        boya.style = Paint.Style.FILL
        yaziBoya.color = context.getColor(R.color.yazi)
        yaziBoya.textSize = 12f * density
        yaziBoya.isFakeBoldText = true
        tuval.drawText(baslik, kart.left + 14f * density, kart.top + 26f * density, yaziBoya)
        // yaziBoya is shared; bold must be reset or the row labels draw bold.
        yaziBoya.isFakeBoldText = false
        val rozetX = kart.right - 18f * density
        val rozetY = kart.top + 22f * density
        if (kip == Kip.MENU) {
            // ⋮ — üç nokta
            boya.color = context.getColor(R.color.yazi_soluk)
            for (i in 0..2) tuval.drawCircle(rozetX, rozetY + (i - 1) * 6f * density, 1.6f * density, boya)
        }

        // Ayırıcı çizgi
        boya.color = context.getColor(R.color.cam_kenar)
        val ayricY = kart.top + 38f * density
        tuval.drawRect(kart.left, ayricY, kart.right, ayricY + 1f, boya)

        // Satırlar: etiket + (ANAHTAR kipinde) anahtar
        val satirY = 34f * density
        val satirBasi = kart.top + 50f * density
        val acilma = faz >= 1.6f
        satirlar.forEachIndexed { i, satir ->
            val y = satirBasi + i * satirY
            // If hedef is outside the row indices, no row is highlighted.
            val aktif = i == hedef
            if (aktif) {
                // Hedef satır vurgusu; t=1.6'dan itibaren parlar
                boya.color = context.getColor(
                    if (acilma) R.color.vurgu_sis else R.color.cam_zemin
                )
                tuval.drawRoundRect(
                    RectF(kart.left + 8f * density, y, kart.right - 8f * density, y + satirY - 6f * density),
                    10f * density, 10f * density, boya
                )
            }
            // Satır etiketi
            yaziBoya.color = context.getColor(if (aktif) R.color.yazi else R.color.yazi_soluk)
            yaziBoya.textSize = 11.5f * density
            // Leaves 86dp so the label does not run into the switch at kart.right − 48dp.
            tuval.drawText(kirp(satir, kart.width() - 86f * density), kart.left + 18f * density, y + satirY * 0.55f, yaziBoya)

            if (kip == Kip.ANAHTAR) {
                val acik = aktif && faz >= 2.0f
                anahtarCiz(tuval, kart.right - 48f * density, y + satirY * 0.42f, acik, aktif)
            }
        }

        // DUGME kipi: kartın altında taklit bir buton
        if (kip == Kip.DUGME) {
            val butonY = kart.bottom - 44f * density
            val sahteButon = RectF(
                kart.left + 40f * density, butonY,
                kart.right - 40f * density, butonY + 30f * density
            )
            boya.color = context.getColor(if (faz >= 1.6f) R.color.vurgu else R.color.vurgu_koyu)
            tuval.drawRoundRect(sahteButon, 10f * density, 10f * density, boya)
            // Buton üzerinde beyaz, kalın etiket
            yaziBoya.color = Color.WHITE
            yaziBoya.textSize = 12f * density
            yaziBoya.isFakeBoldText = true
            // The fallback applies only to the button; MENU mode draws menuYazisi as given.
            val metin = menuYazisi.ifEmpty { "İzin ver" }
            val metinGen = yaziBoya.measureText(metin)
            tuval.drawText(metin, sahteButon.centerX() - metinGen / 2f, sahteButon.centerY() + 4.5f * density, yaziBoya)
            yaziBoya.isFakeBoldText = false
        }

        // Menü paneli: t=2.0'dan sonra ⋮ altında açılır
        if (kip == Kip.MENU && faz >= 2.0f) {
            // Opens over 0.4 of faz: faz 2.2 gives half height. Text appears only once ac > 0.6,
            // after faz 2.24.
            val ac = ((faz - 2.0f) / 0.4f).coerceIn(0f, 1f)
            val mw = kart.width() * 0.72f
            val mh = 34f * density * ac
            val menuKart = RectF(kart.right - 12f * density - mw, rozetY + 10f * density, kart.right - 12f * density, rozetY + 10f * density + mh)
            boya.color = context.getColor(R.color.cam_zemin_acik)
            tuval.drawRoundRect(menuKart, 8f * density, 8f * density, boya)
            boya.style = Paint.Style.STROKE; boya.strokeWidth = 1f * density
            boya.color = context.getColor(R.color.cam_kenar_vurgu)
            tuval.drawRoundRect(menuKart, 8f * density, 8f * density, boya)
            // boya is shared, and parmakCiz draws with it assuming FILL.
            boya.style = Paint.Style.FILL
            if (ac > 0.6f) {
                yaziBoya.color = context.getColor(R.color.vurgu)
                yaziBoya.textSize = 11f * density
                tuval.drawText(kirp(menuYazisi, mw - 20f * density), menuKart.left + 10f * density, menuKart.centerY() + 4f * density, yaziBoya)
            }
        }

        parmakCiz(tuval, kart, satirY, satirBasi, rozetX, rozetY)
    }

    /** Animasyonlu dokunma noktasını çizer. */
    private fun parmakCiz(tuval: Canvas, kart: RectF, satirY: Float, satirBasi: Float, rozetX: Float, rozetY: Float) {
        // Hedef konum
        val (hx, hy) = when (kip) {
            // Button center: butonY + 15dp = kart.bottom − 44dp + 15dp = kart.bottom − 29dp.
            Kip.DUGME -> kart.centerX() to (kart.bottom - 29f * density)
            Kip.MENU -> rozetX to rozetY
            // Must match the switch position used in onDraw (kart.right − 48dp, row y + 0.42 ×
            // satirY), or the pointer misses the switch.
            Kip.ANAHTAR -> kart.right - 48f * density to (satirBasi + hedef * satirY + satirY * 0.42f)
        }
        // Başlangıç: alt-orta. Faz 0→1 arasında hedefe gelir.
        val gelis = (faz / 1.0f).coerceIn(0f, 1f)
        val bx = kart.centerX() + (hx - kart.centerX()) * gelis
        // Starts 20dp below the card; with the 10dp padding, that is 10dp beyond the view's bottom
        // edge.
        val by = kart.bottom + 20f * density + (hy - (kart.bottom + 20f * density)) * gelis
        // Çekilip kaybolma 3.4–4.0
        val gorunurluk = if (faz > 3.4f) (1f - (faz - 3.4f) / 0.6f).coerceIn(0f, 1f) else 1f
        if (gorunurluk <= 0f) return
        // Basılma halkası (tüm kiplerde 1.0–2.2 arası)
        if (faz in 1.0f..2.2f) {
            // Over 1.0–2.2 the ring grows from 8dp to 24dp while its alpha falls from 0.5 to 0.
            val t = ((faz - 1.0f) / 1.2f).coerceIn(0f, 1f)
            boya.color = alfa(context.getColor(R.color.vurgu), 0.5f * (1f - t) * gorunurluk)
            tuval.drawCircle(bx, by, (8f + t * 16f) * density, boya)
        }
        // Parmak noktası
        boya.color = alfa(Color.WHITE, 0.85f * gorunurluk)
        tuval.drawCircle(bx, by, 7.5f * density, boya)
        boya.color = alfa(context.getColor(R.color.vurgu), 0.9f * gorunurluk)
        tuval.drawCircle(bx, by, 4.5f * density, boya)
    }

    /** Küçük aç/kapa anahtarı çizer. */
    private fun anahtarCiz(tuval: Canvas, x: Float, y: Float, acik: Boolean, vurgulu: Boolean) {
        val boy = 14f * density
        val kutu = RectF(x, y - boy / 2, x + 26f * density, y + boy / 2)
        boya.color = context.getColor(if (acik) R.color.iyi else if (vurgulu) R.color.cam_kenar_vurgu else R.color.cam_kenar)
        tuval.drawRoundRect(kutu, boy / 2, boy / 2, boya)
        boya.color = Color.WHITE
        // The knob's radius is 5dp, so centering it 7dp in from the end leaves a 2dp gap.
        val kapX = if (acik) kutu.right - boy / 2 else kutu.left + boy / 2
        tuval.drawCircle(kapX, y, boy / 2 - 2f * density, boya)
    }

    private fun kirp(s: String, enFazla: Float): String {
        if (yaziBoya.measureText(s) <= enFazla) return s
        var k = s
        // Keeps at least 3 characters before the "…", so the result can still be wider than
        // enFazla.
        while (k.length > 3 && yaziBoya.measureText("$k…") > enFazla) k = k.dropLast(1)
        return "$k…"
    }

    private fun alfa(renk: Int, a: Float): Int {
        // Replaces the color's own alpha: a = 0.5 gives 127.
        val ai = (255 * a.coerceIn(0f, 1f)).toInt()
        return Color.argb(ai, Color.red(renk), Color.green(renk), Color.blue(renk))
    }
}
