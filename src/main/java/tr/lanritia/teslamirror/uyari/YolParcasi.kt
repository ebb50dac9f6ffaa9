/*
 * Immutable value type with four Double fields, an Int limit and a Boolean flag, compared field by
 * field.
 */
package tr.lanritia.teslamirror.uyari

data class YolParcasi(
    val e1: Double,
    val b1: Double,
    val e2: Double,
    val b2: Double,
    val limit: Int,
    val tekYon: Boolean
)
