/*
 * Mutable key and value string pair with a numeric id, all defaulted.
 */
package de.norlerex.dev.wfc.model.persistance

data class ThisAndThat(

    var id : Long = 0,

    var key : String = "",
    var value : String = ""
)
