package tr.lanritia.teslamirror

/** Tek bir adım: başlık, açıklama, durum ve isteğe bağlı iki düğme ile eylemleri. */
data class Adim(
    val baslik: String,
    val aciklama: String,
    val tamam: Boolean,
    val dugme: String? = null,
    val eylem: (() -> Unit)? = null,
    val dugme2: String? = null,
    val eylem2: (() -> Unit)? = null,
)
