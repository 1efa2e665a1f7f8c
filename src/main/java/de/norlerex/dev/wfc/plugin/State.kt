/*
 * Declares four named states: Loading, Success, Error and Pending.
 */
package de.norlerex.dev.wfc.plugin

enum class State {
    Loading,
    Success,
    Error,
    Pending
}
