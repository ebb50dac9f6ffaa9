package tr.lanritia.teslamirror.gorsel

import android.content.Context
import tr.lanritia.teslamirror.R

/**
 * Uyarı türlerinin ortak biçimi: renk ve görünen ad.
 */
object TurBicimi {

    /** Türün rengi. */
    fun renk(ctx: Context, tur: String): Int = when (tur.lowercase()) {
        "polis"    -> ctx.getColor(R.color.kotu)
        "hiz"      -> ctx.getColor(R.color.vurgu_acik)
        "cisim"    -> ctx.getColor(R.color.uyari_sari)
        "kaza"     -> 0xFFFF9A5C.toInt()                // turuncu
        "calisma"  -> 0xFFFFB347.toInt()                // amber
        "koridor"  -> ctx.getColor(R.color.vurgu_acik)
        "sabit"    -> ctx.getColor(R.color.vurgu_acik)
        "internet" -> ctx.getColor(R.color.uyari_sari)
        "sessiz"   -> ctx.getColor(R.color.uyari_sari)
        else       -> ctx.getColor(R.color.vurgu)
    }

    /** Türün görünen adı; bilinmeyen tür büyük harfle yazılır. */
    fun ad(tur: String): String = when (tur.lowercase()) {
        "hiz"      -> "HIZ"
        "sabit"    -> "RADAR"
        "kaza"     -> "KAZA"
        "cisim"    -> "CİSİM"
        "polis"    -> "POLİS"
        "koridor"  -> "KORİDOR"
        "internet" -> "İNTERNET YOK"
        "calisma"  -> "ÇALIŞMA"
        "sessiz"   -> "YARIM ÇALIŞIYORUM"
        else       -> tur.uppercase()
    }
}
