/*
 * Lists comparison operators, each bound to a fixed integer id from 1 to 7.
 */
package de.norlerex.dev.wfc.settings.model

enum class Operator(val catId: Int) {
    Equals(1),
    NotEquals(2),
    Greater(3),
    Lesser(4),
    GreaterEqual(5),
    LesserEqual(6),
    Range(7)
}
