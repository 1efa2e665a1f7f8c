/*
 * Remark text with two optional resource skill code strings, one for instruction and one for note.
 */
package de.norlerex.dev.wfc.model.maintenance

class Remark {
    var text = ""
    var resourceSkillCodeInstruction: String? = null
    var resourceSkillCodeNote: String? = null
}
