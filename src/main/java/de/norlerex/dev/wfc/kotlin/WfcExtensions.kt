package de.norlerex.dev.wfc.kotlin

import de.norlerex.dev.wfc.model.Address
import de.norlerex.dev.wfc.model.Device

/**
 * Returns the value of the field with id 40, or null when fields are null or none match.
 */
fun Address.getDistrict(): String? = fields?.firstOrNull { it.id == 40 }?.value

/**
 * If the string is null or blank, this method will return an empty string.
 * If the string is not blank, and [spaceBefore] is true, it will return the trimmed string with one space added at the front.
 * If the string is not blank, and [spaceAfter] is true, this method will return a trimmed string with one space added at the end.
 */
fun String?.p(spaceBefore: Boolean = false, spaceAfter: Boolean = false): String = when {
    // Null, empty and whitespace-only strings all collapse to "", so no stray space is ever added.
    this.isNullOrBlank() -> ""
    // spaceBefore wins over spaceAfter; with both set only the leading space is added, e.g. " ab
    // ".p(true, true) gives " ab".
    spaceBefore -> " ${this.trim()}"
    else -> "${this.trim()}"+if(spaceAfter) " " else ""
}

fun String?.pb() = p(spaceBefore = true)

fun String?.pa() = p(spaceAfter = true)

/**
 * A "Gateway" match in type or category, ignoring case, prints as "Gateways"; otherwise the type,
 * or "" when it is null.
 */
val Device.preparedTypeForPrint: String
    get() = when {
        type?.contains("Gateway", true) == true -> "Gateways"
        category?.contains("Gateway", true) == true -> "Gateways"
        else -> type ?: ""
    }
