package tr.lanritia.teslamirror.gorsel

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Kök görünümün başlangıç padding'ine sistem çubuklarının (durum/gezinme) insets değerlerini ekler;
 * içerik çubukların altında kalmaz.
 */
object Kenarlar {
    fun uygula(kok: View) {
        // The padding is read once, before the listener, so each new insets pass adds to the
        // layout's own padding instead of piling onto the last result.
        val padL = kok.paddingLeft
        val padT = kok.paddingTop
        val padR = kok.paddingRight
        val padB = kok.paddingBottom
        (kok as? ViewGroup)?.clipToPadding = false   // padding alanına taşan çocuklar kırpılmasın
        ViewCompat.setOnApplyWindowInsetsListener(kok) { g, pencere ->
            val o = pencere.getInsets(WindowInsetsCompat.Type.systemBars())
            g.setPadding(padL + o.left, padT + o.top, padR + o.right, padB + o.bottom)
            // The insets are passed on unchanged, so child views still receive them.
            pencere
        }
    }
}
