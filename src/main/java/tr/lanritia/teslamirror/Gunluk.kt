/*
 * Collects log lines into a capped in-memory list exposed as a StateFlow and copies each line to
 * logcat. hata formats an error and passes it through yaz.
 */
package tr.lanritia.teslamirror

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Uygulama içi günlük: son 300 satır bellekte tutulur ve akış olarak
 * sunulur; her satır logcat'e de yazılır.
 */
object Gunluk {

    private const val ETIKET = "TeslaMirror"
    private const val AZAMI = 300
    private val saat = SimpleDateFormat("HH:mm:ss", Locale.US)

    private val _satirlar = MutableStateFlow<List<String>>(emptyList())
    val satirlar: StateFlow<List<String>> = _satirlar

    /**
     * Synchronized so read-append-write cannot interleave and the shared SimpleDateFormat is used
     * by one thread at a time. Each write makes a new list, so the 301st line drops the oldest.
     */
    @Synchronized
    fun yaz(metin: String) {
        Log.i(ETIKET, metin)
        val liste = _satirlar.value + "${saat.format(Date())}  $metin"
        _satirlar.value = if (liste.size > AZAMI) liste.takeLast(AZAMI) else liste
    }

    fun hata(metin: String, e: Throwable? = null) {
        Log.e(ETIKET, metin, e)
        val ek = if (e != null) " — ${e.javaClass.simpleName}: ${e.message}" else ""
        yaz("HATA: $metin$ek")
    }
}
