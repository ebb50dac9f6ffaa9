/*
 * Shows stored preferences in a settings form and writes the form back through ayarlariKaydet.
 * Saving happens on the save button, in onPause, before a backup and before each sound test. The
 * other buttons export or restore backups, preview alert sounds and overlays, choose the police
 * sound, query road checks on demand and open the support page, while a collected log stream fills
 * the log view. All reads and writes go through the single Ayarlar instance created in onCreate. A
 * tap counter on the version row switches admin mode on or off.
 */
package tr.lanritia.teslamirror

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tr.lanritia.teslamirror.databinding.ActivityAyarlarBinding
import tr.lanritia.teslamirror.gorsel.Kenarlar
import tr.lanritia.teslamirror.uyari.EkranKaplamasi
import tr.lanritia.teslamirror.uyari.Seslendirici
import tr.lanritia.teslamirror.uyari.TrafikUygulama
import tr.lanritia.teslamirror.uyari.UyariKurallari

class AyarlarActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAyarlarBinding
    private lateinit var ayar: Ayarlar
    /**
     * Created on the first sound test and reused by later tests; onDestroy closes it and clears
     * the reference.
     */
    private var sesDeneyici: Seslendirici? = null

    override fun onCreate(kayit: Bundle?) {
        super.onCreate(kayit)
        binding = ActivityAyarlarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Kenarlar.uygula(binding.root)
        ayar = Ayarlar(this)

        binding.btnKaydet.setOnClickListener { ayarlariKaydet(); uyar("Kaydedildi") }
        // Saving first makes the exported backup match what is on screen; the dialog shows
        // whatever text disaAktar returns.
        binding.btnYedekAl.setOnClickListener { ayarlariKaydet(); uyar(Yedek.disaAktar(this)) }
        binding.btnYedekYukle.setOnClickListener { yedegiYukle() }
        binding.btnSesDene.setOnClickListener { sesiCal() }
        binding.btnPolisSesi.setOnClickListener { polisSesiSec() }
        binding.btnYolDenetimi.setOnClickListener {
            // A disabled button takes no clicks, so a second query cannot start while one runs;
            // the callback turns the button back on and restores its label.
            binding.btnYolDenetimi.isEnabled = false
            binding.btnYolDenetimi.text = "Soruluyor…"
            TrafikUygulama.simdiSor(this, null) { sonuc ->
                binding.btnYolDenetimi.isEnabled = true
                binding.btnYolDenetimi.text = "Yoldaki denetimleri şimdi sor"
                uyar(sonuc)
            }
        }
        binding.btnDestek.setOnClickListener {
            // When the user has opted out of support reminders, DestekHatirlatici.sifirla is
            // called before the support page opens.
            if (ayar.destekIstemiyorum) DestekHatirlatici.sifirla(this)
            startActivity(android.content.Intent(this, DestekOlActivity::class.java))
        }
        // Returning true consumes the long press, so the normal click handler does not also fire.
        binding.btnDestek.setOnLongClickListener { DestekHatirlatici.onizle(this); true }
        binding.calPolis.setOnClickListener { sesiCal(UyariKurallari.Tur.POLIS) }
        binding.calKaza.setOnClickListener { sesiCal(UyariKurallari.Tur.KAZA) }
        binding.calCisim.setOnClickListener { sesiCal(UyariKurallari.Tur.CISIM) }
        binding.calCalisma.setOnClickListener { sesiCal(UyariKurallari.Tur.CALISMA) }
        binding.calYavaslama.setOnClickListener { sesiCal(UyariKurallari.Tur.YAVASLAMA) }

        surumYaz()
        binding.surumSatiri.setOnClickListener { surumeDokundu() }

        lifecycleScope.launch {
            // The collection runs in lifecycleScope, so it stops when the activity is destroyed;
            // the view shows at most the last 14 log lines.
            Gunluk.satirlar.collect { satirlar ->
                binding.gunluk.text = satirlar.takeLast(14).joinToString("\n")
            }
        }
        ayarlariGoster()
    }

    override fun onPause() {
        // The save runs before super.onPause, so values on screen are stored whenever the user
        // leaves the screen.
        ayarlariKaydet()
        super.onPause()
    }

    override fun onDestroy() {
        sesDeneyici?.kapat(); sesDeneyici = null
        super.onDestroy()
    }

    /** Sürüm satırına dokunuş sayacı. Yedinci dokunuşta yönetici kipi açılır ya da kapanır;
     *  ardından sayaç sıfırlanır. */
    private var surumDokunma = 0

    private fun surumYaz() {
        // The version line is rewritten after every admin-mode toggle, so the suffix always tracks
        // the stored flag.
        binding.surumSatiri.text = "OZEA Radar 1.0.43" +
            if (ayar.yoneticiKipi) " · yönetici" else ""
    }

    /**
     * Both directions share one counter. In admin mode, seven taps switch the mode off with no
     * hints. Otherwise, taps 1 to 3 are silent, tap 4 shows the "three left" hint and tap 7
     * switches the mode on, sets up the notification channel and resets the counter to 0.
     */
    private fun surumeDokundu() {
        if (ayar.yoneticiKipi) {
            surumDokunma++
            if (surumDokunma >= 7) {
                ayar.yoneticiKipi = false
                surumDokunma = 0
                surumYaz()
                uyar("Yönetici kipi kapatıldı.")
            }
            return
        }
        surumDokunma++
        if (surumDokunma >= 7) {
            ayar.yoneticiKipi = true
            surumDokunma = 0
            surumYaz()
            Destek.kanaliKur(this)   // bildirim kanalı burada kurulur
            uyar(
                "Yönetici kipi açıldı: kurulumda yardım isteyen cihazların teşhis raporu " +
                    "bu telefona bildirim olarak düşecek."
            )
        } else if (surumDokunma == 4) {
            uyar("Üç dokunuş kaldı.")
        }
    }

    /**
     * Önce ayarları kaydeder, böylece ekrandaki değerlerle denenir.
     * `tur` verilmezse polis uyarısının sesi çalınır.
     */
    private fun sesiCal(tur: UyariKurallari.Tur = UyariKurallari.Tur.POLIS) {
        ayarlariKaydet()
        // The check must come before the elvis line, because that line creates and stores the
        // instance, so sesDeneyici is never null afterwards.
        val ilkKez = sesDeneyici == null
        val deneyici = sesDeneyici ?: Seslendirici(this).also { sesDeneyici = it; it.baslat() }
        // Seslendirici yeni başlatıldıysa ilk söyleyişten önce biraz bekle.
        val gecikme = if (ilkKez) 1200L else 0L
        // Speech and overlay are posted with the same delay, 1200 ms on the first test and 0 after
        // that, so they appear together.
        binding.root.postDelayed({ deneyici.bildirimSoyle(tur) }, gecikme)
        binding.root.postDelayed(
            { EkranKaplamasi.goster(this, tur.anahtar, "deneme — yolda «${tur.kisaSes}» denecek", "", 0.0, 0.0, 350, -28f) },
            gecikme
        )
    }

    private fun polisSesiSec() {
        val secenekler = arrayOf("«Dikkat polis» (yapay ses)", "Kendi kaydım", "İkisi peş peşe")
        val degerler = arrayOf("yapay", "kendi", "ikisi")
        // The preselected row comes from the stored value. An unknown value gives indexOf -1,
        // which is raised to 0, so the first option is shown as selected. Picking a row stores it,
        // updates the button label and closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Polis uyarısında ne çalsın?")
            .setSingleChoiceItems(secenekler, degerler.indexOf(ayar.polisSesi).coerceAtLeast(0)) { d, i ->
                ayar.polisSesi = degerler[i]
                polisSesiYaz()
                d.dismiss()
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }

    private fun polisSesiYaz() {
        // Any value other than "kendi" or "ikisi", including "yapay" or an unknown value, shows
        // the default label.
        binding.btnPolisSesi.text = "Polis sesi: " + when (ayar.polisSesi) {
            "kendi" -> "kendi kaydım"
            "ikisi" -> "ikisi peş peşe"
            else -> "«Dikkat polis»"
        }
    }

    private fun ayarlariGoster() {
        polisSesiYaz()
        // This only copies stored values into the views and does not save anything.
        binding.digerSesi.setText(ayar.digerSesi.toString())
        binding.turPolis.isChecked = ayar.turAcik("polis")
        binding.turKaza.isChecked = ayar.turAcik("kaza")
        binding.turCisim.isChecked = ayar.turAcik("cisim")
        binding.turCalisma.isChecked = ayar.turAcik("calisma")
        binding.turYavaslama.isChecked = ayar.turAcik("yavaslama")
        // Tesla seçeneği yalnızca Tesla bulunan cihazda görünür.
        val teslaVar = Yonlendir.teslaVarMi(this)
        // A hidden checkbox still holds the stored value set on the next line, so ayarlariKaydet
        // writes that value back unchanged.
        binding.teslayaGonder.visibility = if (teslaVar) android.view.View.VISIBLE else android.view.View.GONE
        binding.teslayaGonder.isChecked = ayar.teslayaGonder
        binding.uyariSesi.setText(ayar.uyariSesi.toString())
        binding.sesTelefondan.isChecked = ayar.sesTelefondan
        binding.ayrintiliAnlat.isChecked = ayar.ayrintiliAnlat
        binding.ekranKis.isChecked = ayar.ekraniKis
        binding.cbTitresim.isChecked = ayar.titresim
        binding.rotaSor.isChecked = ayar.rotaSor
        binding.kaplama.isChecked = ayar.kaplama
        binding.kaplamaAlta.isChecked = ayar.kaplamaAlta
        binding.kismaPil.setText(ayar.kismaPilEsigi.toString())
    }

    private fun ayarlariKaydet() {
        // Only text that cannot be parsed falls back to a default. Empty text gives 60 here, 100
        // for uyariSesi and 50 for kismaPilEsigi, while any integer is stored as typed.
        ayar.digerSesi = binding.digerSesi.text.toString().toIntOrNull() ?: 60
        ayar.turAcikYaz("polis", binding.turPolis.isChecked)
        ayar.turAcikYaz("kaza", binding.turKaza.isChecked)
        ayar.turAcikYaz("cisim", binding.turCisim.isChecked)
        ayar.turAcikYaz("calisma", binding.turCalisma.isChecked)
        ayar.turAcikYaz("yavaslama", binding.turYavaslama.isChecked)
        ayar.teslayaGonder = binding.teslayaGonder.isChecked
        ayar.uyariSesi = binding.uyariSesi.text.toString().toIntOrNull() ?: 100
        ayar.sesTelefondan = binding.sesTelefondan.isChecked
        ayar.ayrintiliAnlat = binding.ayrintiliAnlat.isChecked
        ayar.ekraniKis = binding.ekranKis.isChecked
        ayar.titresim = binding.cbTitresim.isChecked
        ayar.rotaSor = binding.rotaSor.isChecked
        ayar.kaplama = binding.kaplama.isChecked
        ayar.kaplamaAlta = binding.kaplamaAlta.isChecked
        ayar.kismaPilEsigi = binding.kismaPil.text.toString().toIntOrNull() ?: 50
    }

    private fun uyar(metin: String) {
        // Every status message and operation result is shown in this one-button dialog.
        AlertDialog.Builder(this).setMessage(metin).setPositiveButton("Tamam", null).show()
    }

    /** Bulunan yedeği, onay alındıktan sonra geri yükler. */
    private fun yedegiYukle() {
        val uri = Yedek.bulunanYedek(this)
        // A null result means no backup file was found; the user gets placement instructions and
        // no restore dialog opens.
        if (uri == null) {
            uyar(
                "İndirilenler klasöründe «ozea-radar-yedek-*.json» bulunamadı.\n\n" +
                    "Eski telefonda/kurulumda «Yedek al»a bas, dosyayı bu cihazın İndirilenler " +
                    "klasörüne koy, sonra buraya dön."
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Yedeği geri yükle")
            .setMessage(
                "Bulunan yedek:\n$uri\n\nAyarlar bu dosyadaki değerlerle değişecek; " +
                    "uyarı kayıtları BİRLEŞTİRİLECEK (var olan silinmez)."
            )
            .setPositiveButton("Geri yükle") { _, _ ->
                val sonuc = Yedek.iceAktar(this, uri)
                // Ekrandaki değerler artık yükleneni yansıtsın; onPause aksi halde eski değerleri
                // üzerine yazabilir.
                ayarlariGoster()
                // The import result text is shown after the form has been refreshed from the
                // restored values.
                uyar(sonuc)
            }
            .setNegativeButton("Vazgeç", null)
            .show()
    }
}
