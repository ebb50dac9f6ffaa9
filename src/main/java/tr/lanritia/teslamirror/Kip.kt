package tr.lanritia.teslamirror

/** Yansıtmanın kipi. */
enum class Kip {
    ARAC,

    NORMAL
}
