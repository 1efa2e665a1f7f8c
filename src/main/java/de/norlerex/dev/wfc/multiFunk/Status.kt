/*
 * Five statuses, each carrying a fixed numeric code from 1 to 5.
 */
package de.norlerex.dev.wfc.multiFunk

enum class Status (val code: Int) {
    CLEARLY_FOUND(1),
    SIMILAR_FOUND(2),
    NOT_FOUND(3),
    CLEARLY_DONE(4),
    SIMILAR_DONE(5),
}
