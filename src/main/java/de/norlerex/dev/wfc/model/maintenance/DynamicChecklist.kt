/*
 * Checklist holder with an integer id and its Element list, empty by default.
 */
package de.norlerex.dev.wfc.model.maintenance

class DynamicChecklist {
    var id = 0
    var elements: List<Element> = ArrayList()
}
