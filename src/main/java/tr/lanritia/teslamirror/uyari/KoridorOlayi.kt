package tr.lanritia.teslamirror.uyari

/** Yolda yankılanacak uyarı üreten bir geçiş. */
sealed class KoridorOlayi {
    data class Girildi(val koridor: Koridor) : KoridorOlayi()

    // Koridor bitişinde çıkıldı; asildi ortalamanın sınırı aşıp aşmadığını söyler.
    data class Cikildi(val cumle: String, val ortalama: Int, val asildi: Boolean) : KoridorOlayi()
    /**
     * Raised while still inside the corridor when the running average is over the limit; tracking
     * continues.
     */
    data class Asim(val cumle: String, val ortalama: Int) : KoridorOlayi()

    /** Bitişe varılmadan takibi bırakılan koridor. */
    data class Birakildi(val koridor: Koridor) : KoridorOlayi()
}
