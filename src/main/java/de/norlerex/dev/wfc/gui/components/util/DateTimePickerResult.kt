/*
 * Mutable holder for one nullable Calendar, compared by content.
 */
package de.norlerex.dev.wfc.gui.components.util

import java.util.Calendar

data class DateTimePickerResult (
    var calendar: Calendar?
)
