/*
 * Mutable measure point record; all properties start as null, including the date and the value,
 * which is held as text.
 */
package de.norlerex.dev.wfc.model.maintenance

import java.util.Calendar

/**
 * Measure point of a functional location; date, value, textValue, unit and externalNo are
 * entered by the technician.
 */
class MeasurePoint {
    var no: String? = null
    var description: String? = null
    var type: String? = null
    var position: String? = null
    var externalNo: String? = null
    var superiorCode: String? = null
    var date: Calendar? = null
    var value: String? = null
    var unit: String? = null
    var textValue: String? = null
    var meterReadingNote: String? = null
}
