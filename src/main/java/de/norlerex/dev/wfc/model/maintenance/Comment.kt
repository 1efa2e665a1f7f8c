/*
 * Mutable comment record; every property is null until set.
 */
package de.norlerex.dev.wfc.model.maintenance

import java.util.Calendar

class Comment {
    var date: Calendar? = null
    var type: String? = null
    var budgetName: String? = null
    var comment: String? = null
}
