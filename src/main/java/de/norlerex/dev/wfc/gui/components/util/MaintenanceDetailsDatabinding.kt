package de.norlerex.dev.wfc.gui.components.util

/**
 * Runs doThis only for non-null strings with at least one non-whitespace character.
 */
fun String?.isNotNullOrBlank(doThis: (String) -> Unit){
    this?.let {
        if (this.isNotBlank()){
            doThis(this)
        }
    }
}
