/*
 * Runs a step-by-step setup wizard with three screens: welcome, a single step, and finished. The
 * steps come from Kurulum.adimlar, and the primary button runs the action of the step on screen.
 * The list is rebuilt in every onResume, and `tamamMi` is asked again each time. So when the user
 * comes back from the settings a step opened, a step that is now complete shows its completion
 * animation and then moves on by itself after a delay. `kip`, `sira` and `kutlandi` together
 * decide what is visible. `kipeGec` is the only place that switches between the three containers,
 * and `ilerle` is the only place that chooses the next step.
 */
package tr.lanritia.teslamirror

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import tr.lanritia.teslamirror.databinding.ActivityKurulumBinding
import tr.lanritia.teslamirror.gorsel.AnlatimGorunumu
import tr.lanritia.teslamirror.gorsel.Kenarlar
import tr.lanritia.teslamirror.gorsel.RadarGorunumu
import tr.lanritia.teslamirror.uyari.Seslendirici
import tr.lanritia.teslamirror.uyari.UyariKurallari

/**
 * Adım adım kurulum sihirbazı.
 *
 * Akış motoru Kurulum.adimlar()'da. Burası yalnızca bir adımı GÖSTERİR ve o adımın düğmesine
 * basılınca Kurulum.Adim.eylem'i çalıştırır.
 */
class KurulumActivity : AppCompatActivity() {

    /**
     * One value per screen; `kipeGec` makes exactly one of the three containers visible, matching
     * this value.
     */
    private enum class Kip { KARSILAMA, ADIM, BITTI }

    private lateinit var binding: ActivityKurulumBinding
    private lateinit var ayar: Ayarlar
    /**
     * Rebuilt in onCreate and onResume; readers use getOrNull or a bounds check, so an index past
     * the end leads to the finished screen rather than a crash.
     */
    private var adimlar: List<Kurulum.Adim> = emptyList()
    /**
     * Zero-based index of the step on screen; it only matters in ADIM mode, and `ilerle` and
     * `birincilBasildi` are where it is set.
     */
    private var sira = 0
    private var kip = Kip.KARSILAMA
    /** Bu adımın tamamlanma animasyonu zaten oynadı mı (birden fazla kez oynamasın). */
    private var kutlandi = false
    /**
     * Created on first use by either `adimiOku` or `sesiCal` and shared by both; it is silenced in
     * onPause, then closed and cleared in onDestroy.
     */
    private var sesDeneyici: Seslendirici? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        binding = ActivityKurulumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Kenarlar.uygula(binding.root)
        ayar = Ayarlar(this)
        adimlar = Kurulum.adimlar(this)

        binding.karsilamaRadar.hal = RadarGorunumu.Hal.HAZIR
        binding.bittiRadar.hal = RadarGorunumu.Hal.DINLEMEDE

        // Listeners are attached before the first `kipeGec`, so the buttons work as soon as the
        // first screen is drawn.
        binding.btnCik.setOnClickListener { cikisiSor() }
        binding.btnBirincil.setOnClickListener { birincilBasildi() }
        binding.btnIkincil.setOnClickListener { ikincilBasildi() }
        binding.btnAtla.setOnClickListener { ilerle(zorlaAtla = true) }
        binding.btnYardim.setOnClickListener { yardimIste() }
        binding.btnSesliAnlat.setOnClickListener { adimiOku() }

        // Eksik adım yoksa ve kurulum daha önce gösterildiyse doğrudan bitiş ekranına geç.
        val kalanlar = Kurulum.eksikler(this)
        // Both conditions are needed: on a first run the welcome screen is shown even if nothing
        // is missing.
        if (kalanlar.isEmpty() && ayar.kurulumGosterildi) {
            kipeGec(Kip.BITTI)
        } else {
            kipeGec(Kip.KARSILAMA)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a settings screen lands here; refreshing re-asks `tamamMi`, which is what
        // lets a step that became complete meanwhile show its completion.
        adimlar = Kurulum.adimlar(this)
        if (kip == Kip.ADIM) adimiTazele()
        noktalariCiz()
    }

    override fun onPause() {
        // Stops any speech in progress when the screen leaves the foreground; the speaker object
        // itself survives until onDestroy.
        sesDeneyici?.sus()
        super.onPause()
    }

    override fun onDestroy() {
        sesDeneyici?.kapat()
        sesDeneyici = null
        super.onDestroy()
    }

    /**
     * Back behaves like the exit button only on the step screen; the welcome and finished screens
     * close normally.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Adım ekranındayken çıkmadan önce sor.
        if (kip == Kip.ADIM) cikisiSor() else super.onBackPressed()
    }

    // ---- Genel görünüm ----

    private fun kipeGec(yeni: Kip) {
        kip = yeni
        binding.karsilamaKutu.visibility = if (yeni == Kip.KARSILAMA) View.VISIBLE else View.GONE
        binding.adimKutu.visibility = if (yeni == Kip.ADIM) View.VISIBLE else View.GONE
        binding.bittiKutu.visibility = if (yeni == Kip.BITTI) View.VISIBLE else View.GONE

        // Only KARSILAMA and BITTI set the buttons here; the ADIM branch leaves all button setup
        // to `adimiTazele`.
        when (yeni) {
            Kip.KARSILAMA -> {
                binding.btnBirincil.text = "Kuruluma başla"
                binding.btnIkincil.visibility = View.GONE
                binding.btnAtla.visibility = View.GONE
                binding.btnYardim.visibility = View.GONE
                binding.durumSatiri.visibility = View.GONE
                icerigiCanlandir()
            }
            Kip.ADIM -> adimiTazele()
            Kip.BITTI -> {
                val eksikler = Kurulum.eksikler(this)
                // Counts only optional missing steps. For example, with three missing steps, one
                // of them mandatory, the text reports 2 skipped; the title depends only on whether
                // the list is empty.
                val atlanan = eksikler.count { !it.zorunlu }
                binding.bittiBaslik.text =
                    if (eksikler.isEmpty()) "Her şey hazır" else "Kurulum tamam"
                binding.bittiAlt.text = if (eksikler.isEmpty())
                    "Artık Haritalar'ı açıp yola çıkabilirsin. Polis, kaza ya da kapalı şerit bildirimi " +
                        "çıktığı anda sesle söyleyeceğim.\n\n" +
                        "Ana ekranda her zaman «çalışıyor muyum» yazıyor — merak edip yolda kontrol etmen gerekmesin."
                else
                    "Uyarılar çalışacak. $atlanan isteğe bağlı adımı atladın; onları ana ekrandan " +
                        "sonra da tamamlayabilirsin.\n\n" +
                        "Atlanan adımların ilgilendiği özellikler o zamana kadar çalışmaz."
                binding.btnBirincil.text = "Uygulamayı aç"
                binding.btnIkincil.visibility = View.GONE
                binding.btnAtla.visibility = View.GONE
                binding.btnYardim.visibility = View.GONE
                binding.durumSatiri.visibility = View.GONE
                // Set every time the finished screen is shown, so the next onCreate with nothing
                // missing opens straight onto this screen.
                ayar.kurulumGosterildi = true
                icerigiCanlandir()
            }
        }
        noktalariCiz()
    }

    private fun icerigiCanlandir() {
        // Chooses the container from `kip`, so it must run after `kip` is updated. With a density
        // of 2.625, the content starts 94.5 px lower, fully transparent, and slides up over 340
        // ms.
        val kutu = when (kip) {
            Kip.KARSILAMA -> binding.karsilamaKutu
            Kip.ADIM -> binding.adimKutu
            Kip.BITTI -> binding.bittiKutu
        }
        kutu.alpha = 0f
        kutu.translationY = 36f * resources.displayMetrics.density
        kutu.animate().alpha(1f).translationY(0f).setDuration(340)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    // ---- Adım ----

    private fun adimiTazele() {
        // An index past the end means there are no steps left; `kipeGec(BITTI)` does not call back
        // into this method, so this cannot loop.
        val a = adimlar.getOrNull(sira) ?: run { kipeGec(Kip.BITTI); return }
        // Completion is checked once, and the same value drives the buttons, the number ring and
        // the status line below, so they all agree.
        val bitti = a.tamamMi(this)

        // Shown one-based: with `sira` 0 and five steps, the ring shows "1" and the label reads
        // "ADIM 1 / 5".
        binding.adimNo.text = "${sira + 1}"
        binding.adimEtiket.text = "ADIM ${sira + 1} / ${adimlar.size}"
        binding.adimBaslik.text = a.baslik
        binding.adimNeden.text = a.neden

        if (a.anlatim != null) {
            binding.anlatim.visibility = View.VISIBLE
            binding.anlatim.kur(
                a.anlatim.ekranAdi, a.anlatim.satirlar,
                a.anlatim.hedef, a.anlatim.kip, a.anlatim.menuYazisi
            )
        } else {
            binding.anlatim.visibility = View.GONE
        }

        // The instruction rows are removed before they are rebuilt, so refreshing the same step
        // does not stack duplicate rows.
        binding.nasilKutu.removeAllViews()
        var no = 0
        for (s in a.nasil) {
            no++
            binding.nasilKutu.addView(basamak(no, s))
        }

        binding.btnBirincil.text = a.dugme

        // İkincil düğme üç farklı anlam taşıyor; karıştırmamak için ayrı ayrı.
        when {
            // Manual confirmation takes priority: a step that has both `elleOnay` and `sorun`
            // shows the confirm label, never the trouble title.
            a.elleOnay -> {
                binding.btnIkincil.visibility = if (bitti) View.GONE else View.VISIBLE
                binding.btnIkincil.text = "Duydum, devam"
            }
            a.sorun != null -> {
                binding.btnIkincil.visibility = if (bitti) View.GONE else View.VISIBLE
                binding.btnIkincil.text = a.sorun.baslik
            }
            else -> binding.btnIkincil.visibility = View.GONE
        }
        // Atla düğmesi yalnızca bitmemiş isteğe bağlı adımlarda görünür.
        binding.btnAtla.visibility = if (!a.zorunlu && !bitti) View.VISIBLE else View.GONE
        // Help is hidden once a step is complete; the skip button follows the same rule, and in
        // addition only appears for optional steps.
        binding.btnYardim.visibility = if (bitti) View.GONE else View.VISIBLE

        // Runs on every refresh, so the video is reset even when the step has not changed.
        videoyuHazirla(a)

        if (bitti) tamamlandiGoster(a) else {
            // Clearing the flag lets the celebration play if this step becomes complete later, for
            // example after the next onResume.
            kutlandi = false
            binding.durumSatiri.visibility = View.GONE
            binding.adimNo.setBackgroundResource(R.drawable.halka_vurgu)
            binding.adimNo.setTextColor(getColor(R.color.vurgu))
        }
        noktalariCiz()
    }

    /**
     * Tamamlanan adımı gösterir: numara halkası yeşile döner ve büyür, kısa bir süre sonra
     * sıradaki adım kendiliğinden açılır.
     */
    private fun tamamlandiGoster(a: Kurulum.Adim) {
        binding.adimNo.setBackgroundResource(R.drawable.halka_iyi)
        binding.adimNo.setTextColor(getColor(R.color.iyi))
        binding.adimNo.text = "✓"
        binding.durumSatiri.text = "✓ ${a.baslik} — tamam"
        binding.durumSatiri.visibility = View.VISIBLE
        binding.btnBirincil.text = "Devam"
        // The visual state above is set on every refresh, but the animation and the delayed
        // advance happen only once per completion; otherwise each onResume would queue another
        // advance.
        if (kutlandi) return
        kutlandi = true

        binding.durumSatiri.alpha = 0f
        binding.durumSatiri.animate().alpha(1f).setDuration(260).start()
        binding.adimNo.scaleX = 0.7f
        binding.adimNo.scaleY = 0.7f
        binding.adimNo.animate().scaleX(1f).scaleY(1f).setDuration(320)
            .setInterpolator(DecelerateInterpolator()).start()

        // Bu arada başka bir kipe ya da adıma geçildiyse ilerleme.
        val kutlanan = sira
        binding.root.postDelayed({
            // Runs 1100 ms later, so it only advances if the wizard is still on the step screen,
            // on the same step (the user may have pressed "Devam" meanwhile), and the index is
            // still valid.
            if (kip == Kip.ADIM && sira == kutlanan && sira < adimlar.size) ilerle()
        }, 1100)
    }

    /** Adımın yardım videosunu hazırlar ve adım ekranında sessiz, döngüde oynatır. */
    private fun videoyuHazirla(a: Kurulum.Adim) {
        val ad = a.video
        // Playback is stopped and the container hidden before the null check, so a step without a
        // video never shows the previous step's video.
        binding.video.stopPlayback()
        binding.videoKutu.visibility = View.GONE
        if (ad == null) return
        // The ready callback can arrive after the user has changed step; it is dropped unless the
        // current step still names the same video.
        YardimVideo.hazirla(this, ad) { dosya ->
            val suanki = adimlar.getOrNull(sira) ?: return@hazirla
            if (suanki.video != ad) return@hazirla   // bu arada başka adıma geçildi, geç gelen dosyayı gösterme
            try {
                binding.videoKutu.visibility = View.VISIBLE
                binding.video.setVideoPath(dosya.absolutePath)
                // Playback starts only once the media is prepared, then loops with the volume at
                // zero.
                binding.video.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)   // video sessiz oynar
                    binding.video.start()
                }
                // Returning true marks the error as handled for VideoView, so only the hidden
                // container remains and no error dialog is shown.
                binding.video.setOnErrorListener { _, what, _ ->
                    Gunluk.hata("yardım videosu oynatılamadı (${ad}, $what)")
                    binding.videoKutu.visibility = View.GONE
                    true
                }
            } catch (e: Exception) {
                Gunluk.hata("yardım videosu kurulamadı", e)
                binding.videoKutu.visibility = View.GONE
            }
        }
    }

    /** Geçerli adımı sesli okur. */
    private fun adimiOku() {
        val a = adimlar.getOrNull(sira) ?: return
        // The spoken text follows the screen order: the step number and title, the reason, the
        // numbered instructions, then which button to press.
        val metin = buildString {
            append("Adım ${sira + 1}: ${a.baslik}. ")
            append(a.neden).append(" ")
            var no = 0
            for (b in a.nasil) { no++; append("$no. $b ") }
            append("Hazır olduğunda ekrandaki ${a.dugme} düğmesine dokun. ")
            append("Ayarları yaptıktan sonra geri tuşuyla buraya dön; gerisini ben anlarım.")
        }
        val d = sesDeneyici ?: Seslendirici(this).also {
            sesDeneyici = it
            it.baslat()
        }
        // Speaking is delayed by a fixed 300 ms whether or not the speaker was just created,
        // unlike the variable delay in `sesiCal`.
        binding.root.postDelayed({ d.sakinSoyle(metin) }, 300)
    }

    /**
     * One instruction row: a 24 dp numbered ring, then the text, which has width 0 and weight 1 so
     * it takes the remaining width and wraps.
     */
    private fun basamak(no: Int, yazi: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = px(10) }

        addView(TextView(context).apply {
            text = "$no"
            textSize = 12f
            setTextColor(getColor(R.color.vurgu))
            gravity = android.view.Gravity.CENTER
            setBackgroundResource(R.drawable.halka_vurgu)
            layoutParams = LinearLayout.LayoutParams(px(24), px(24))
        })
        addView(TextView(context).apply {
            text = yazi
            textSize = 14.5f
            setTextColor(getColor(R.color.yazi))
            setLineSpacing(px(3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = px(12) }
        })
    }

    private fun birincilBasildi() {
        when (kip) {
            Kip.KARSILAMA -> {
                // indexOfFirst returns -1 when every step is complete; clamping it to 0 keeps
                // `sira` valid, and the check below then opens the finished screen.
                sira = adimlar.indexOfFirst { !it.tamamMi(this) }.coerceAtLeast(0)
                if (adimlar.any { !it.tamamMi(this) }) kipeGec(Kip.ADIM) else kipeGec(Kip.BITTI)
            }
            Kip.ADIM -> {
                val a = adimlar.getOrNull(sira) ?: return
                // Zaten bitmiş bir adımda düğmeye basmak yalnızca geçmek demek.
                if (a.tamamMi(this)) { ilerle(); return }
                when {
                    // Sound-check steps play a test alert instead of running `eylem`; confirming
                    // is done through the secondary button.
                    a.elleOnay -> sesiCal()
                    // Sesli adımda önce erişim açıklaması gösterilir, eylem ondan sonra çalışır.
                    a.kimlik == "sesli" -> ErisimAciklamasi.sor(this) { a.eylem(this) }
                    else -> a.eylem(this)
                }
            }
            // Same effect as the positive exit path in `cikisiSor`: the wizard is marked as shown
            // and closed.
            Kip.BITTI -> { ayar.kurulumGosterildi = true; finish() }
        }
    }

    private fun ikincilBasildi() {
        val a = adimlar.getOrNull(sira) ?: return
        when {
            // After the sound is marked as confirmed, refreshing re-evaluates the step; if it now
            // reports complete, the celebration and the automatic advance follow.
            a.elleOnay -> { ayar.sesOnaylandi = true; adimiTazele() }
            a.sorun != null -> sorunuGoster(a.sorun)
        }
    }

    // ---- Sorun giderme ----

    /** Seçilen sorun için açıklama kartını adım ekranının altına ekler. */
    private fun sorunuGoster(s: Kurulum.SorunGiderme) {
        // Any earlier card is removed first, so at most one troubleshooting card is ever shown.
        binding.sorunKutu.removeAllViews()
        binding.sorunKutu.visibility = View.VISIBLE

        val kart = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.kart_cam_vurgu)
            setPadding(px(18), px(18), px(18), px(18))
        }

        kart.addView(TextView(this).apply {
            text = s.baslik
            textSize = 17f
            setTextColor(getColor(R.color.yazi))
            setTypeface(typeface, Typeface.BOLD)
        })
        kart.addView(TextView(this).apply {
            text = s.aciklama
            textSize = 14.5f
            setTextColor(getColor(R.color.yazi_soluk))
            setLineSpacing(px(3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(8) }
        })

        if (s.anlatim != null) {
            kart.addView(AnlatimGorunumu(this).apply {
                kur(s.anlatim.ekranAdi, s.anlatim.satirlar, s.anlatim.hedef, s.anlatim.kip, s.anlatim.menuYazisi)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = px(14) }
            })
        }

        // The action button is added only when both its label and its action exist; a card can
        // therefore be text only.
        if (s.dugme != null && s.eylem != null) {
            kart.addView(Button(this).apply {
                text = s.dugme
                isAllCaps = false
                textSize = 15f
                setTextColor(getColor(R.color.vurgu))
                setBackgroundResource(R.drawable.dugme_ikincil)
                stateListAnimator = null
                setOnClickListener { s.eylem.invoke(this@KurulumActivity) }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(50)
                ).apply { topMargin = px(14) }
            })
        }

        binding.sorunKutu.addView(kart)
        // Sorun kartı açıkken ikincil düğme gizlenir.
        binding.btnIkincil.visibility = View.GONE

        kart.alpha = 0f
        kart.animate().alpha(1f).setDuration(260).start()
        // Posted so the scroll happens after the new card has been laid out and its height is
        // known.
        binding.adimKutu.post {
            // Kart altta açıldığı için en alta kaydır.
            binding.adimKutu.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Moves to the next step that is not complete. For example, with steps 0–4, `sira` 1 and steps
     * 2 and 3 complete, the next index is 4. If every later step is complete but step 0 is
     * mandatory and unfinished, the wizard goes back to step 0. `zorlaAtla`, passed by the skip
     * button, bypasses that return and goes straight to the finished screen.
     */
    private fun ilerle(zorlaAtla: Boolean = false) {
        // Any open troubleshooting card is closed whenever the step changes.
        binding.sorunKutu.visibility = View.GONE
        binding.sorunKutu.removeAllViews()
        kutlandi = false
        var i = sira + 1
        while (i < adimlar.size && adimlar[i].tamamMi(this)) i++
        if (i >= adimlar.size) {
            // Bekleyen zorunlu adım var mı? Varsa oraya dön.
            val bekleyen = adimlar.indexOfFirst { it.zorunlu && !it.tamamMi(this) }
            // `bekleyen != sira` keeps the wizard from reopening the step it is already on.
            if (!zorlaAtla && bekleyen >= 0 && bekleyen != sira) {
                sira = bekleyen
                kipeGec(Kip.ADIM)
                return
            }
            kipeGec(Kip.BITTI)
        } else {
            sira = i
            kipeGec(Kip.ADIM)
            // `kipeGec(ADIM)` does not animate by itself, so forward moves animate here; jumping
            // back to a pending mandatory step does not.
            icerigiCanlandir()
        }
    }

    private fun noktalariCiz() {
        binding.noktalar.removeAllViews()
        // Progress dots exist only on the step screen; the other screens leave the dot row empty
        // and make the top strip visible.
        if (kip != Kip.ADIM) { binding.ustSerit.visibility = View.VISIBLE; return }
        for (i in adimlar.indices) {
            binding.noktalar.addView(View(this).apply {
                setBackgroundResource(
                    if (i > sira && !adimlar[i].tamamMi(this@KurulumActivity)) R.drawable.sayac_noktasi_bos
                    else R.drawable.sayac_noktasi
                )
                // The current step's dot is 20 dp wide at full opacity; every other dot is 8 dp
                // wide at 45% opacity.
                alpha = if (i == sira) 1f else 0.45f
                layoutParams = LinearLayout.LayoutParams(
                    if (i == sira) px(20) else px(8), px(8)
                ).apply { marginEnd = px(6) }
            })
        }
    }

    // ---- Ses sınaması ----

    /** Ses sınaması: bir polis uyarısını seslendirir. */
    private fun sesiCal() {
        // Checked before the speaker is created, because it decides the delay: 1200 ms on first
        // use, 0 ms afterwards.
        val yeni = sesDeneyici == null
        val d = sesDeneyici ?: Seslendirici(this).also {
            sesDeneyici = it
            it.baslat()
        }
        binding.durumSatiri.visibility = View.VISIBLE
        binding.durumSatiri.setTextColor(getColor(R.color.vurgu))
        binding.durumSatiri.text = "Çalıyor… duyuyor musun?"
        // Yeni kurulan seslendiricinin hazırlanması için ilk seferde biraz bekle.
        binding.root.postDelayed({ d.bildirimSoyle(UyariKurallari.Tur.POLIS) }, if (yeni) 1200L else 0L)
    }

    // ---- Yardım ----

    private fun yardimIste() {
        // This can be null when the index is past the end; the request then reports "bilinmiyor"
        // as the step id.
        val a = adimlar.getOrNull(sira)
        val girdi = EditText(this).apply {
            hint = "İstersen ne olduğunu yaz (boş da bırakabilirsin)"
            setTextColor(getColor(R.color.yazi))
            setHintTextColor(getColor(R.color.yazi_soluk))
            textSize = 15f
            setPadding(px(20), px(14), px(20), px(14))
            minLines = 2
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Yardım isteyelim mi?")
            .setMessage(
                "Telefonunun durumu ve hangi adımda takıldığın Deniz'e gidecek; bildirim olarak görecek. " +
                "Konumun, gittiğin yerler ve uyarı kayıtların GÖNDERİLMEZ."
            )
            .setView(girdi)
            .setPositiveButton("Gönder") { _, _ ->
                binding.btnYardim.isEnabled = false
                // The help button stays disabled until this callback runs, which blocks duplicate
                // sends; the returned message is shown in its own dialog.
                Destek.yardimIste(this, a?.kimlik ?: "bilinmiyor", girdi.text.toString()) { _, mesaj ->
                    binding.btnYardim.isEnabled = true
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setMessage(mesaj).setPositiveButton("Tamam", null).show()
                }
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    private fun cikisiSor() {
        // Only mandatory steps block leaving; with zero of them, the wizard closes without asking.
        val eksik = adimlar.count { it.zorunlu && !it.tamamMi(this) }
        if (eksik == 0) {
            ayar.kurulumGosterildi = true
            finish()
            return
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Kurulum yarıda")
            .setMessage(
                "$eksik zorunlu adım kaldı. Bunlar olmadan uyarı hiç çalışmaz — " +
                "ve çalışmadığını yolda fark etmek istemezsin.\n\n" +
                "Ana ekrandan devam edebilirsin."
            )
            .setPositiveButton("Devam et", null)
            .setNegativeButton("Yine de çık") { _, _ ->
                ayar.kurulumGosterildi = true
                finish()
            }
            .show()
    }

    /**
     * Converts dp to px, rounding down: with a density of 2.75, 10 dp gives 27 px.
     */
    private fun px(dp: Int) = (dp * resources.displayMetrics.density).toInt()
}
