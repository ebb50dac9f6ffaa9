package tr.lanritia.teslamirror.uyari

/** Bir sabit radar / kamera / hız koridoru kaydı (başlıksız CSV satırından). */
data class Radar(
    val enlem: Double,
    val boylam: Double,
    val yon: Int,       // negatif = bilinmiyor (her yöne uyarılır)
    val limit: Int,
    /* tur: 1 = ışık ihlali kamerası, 2/4 = hız koridoru, 3 = seslendirilmez, diğerleri = sabit radar */
    val tur: Int,
    val kaynak: String = "egm"
)
