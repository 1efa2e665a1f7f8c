/*
 * Lists the order-pool filter choices, each carrying a German display label.
 */
package de.norlerex.dev.wfc.model

enum class OrderPoolFilter(val readableName: String) {
    ALL("Alle"),
    POOL("Pool"),
    ASSUMED("Zugewiesen"),
    TODAY("Heute"),
}
