package de.norlerex.dev.wfc.plugin.common

import kotnexlib.calcBcc

// Verifies the block check character following ETX; strings without an STX..ETX frame pass.
fun String.checkBCC(): Boolean {
    val startPos = this.indexOf(STX)
    val endPos = this.indexOf(ETX)
    return if (startPos >= 0 && endPos >= 0 && endPos > startPos) {
        // The slice excludes STX but includes ETX, so the check character covers the payload plus
        // ETX.
        val stringBessSTXETX = this.substring(startPos + 1, endPos + 1)
        val calcBcc = stringBessSTXETX.calcBcc(printSeperate = false)
        // A missing byte after ETX falls back to PE1, so a frame cut short at ETX is compared
        // against PE1.
        calcBcc.first() == this.getOrElse(endPos + 1) { PE1 }
    } else {
        true
    }
}
