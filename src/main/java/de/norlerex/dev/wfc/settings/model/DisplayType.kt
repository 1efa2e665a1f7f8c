/*
 * Names eight display kinds, each with an integer catId running from 0 to 7 in declaration order.
 */
package de.norlerex.dev.wfc.settings.model

enum class DisplayType(
    val catId: Int,
) {
    Text(
        catId = 0,
    ),
    Number(
        catId = 1
    ),
    Radiobutton(
        catId = 2,
    ),
    Calendar(
        catId = 3,
    ),
    Image(
        catId = 4,
    ),
    Dropdown(
        catId = 5,
    ),
    Checkbox(
        catId = 6,
    ),
    Mapping(
        catId = 7,
    )
}
