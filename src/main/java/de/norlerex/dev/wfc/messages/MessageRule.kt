/*
 * Rules deciding which button click blocks a message from showing again.
 */
package de.norlerex.dev.wfc.messages

@Suppress("unused")
enum class MessageRule(val id: Int) {
    ShowAlways(0),
    DoNotShowAgainOnNegative(1),
    DoNotShowAgainOnPositive(2),
    /**
     * Either button stores the id to block.
     */
    DoNotShowAgain(3),
}
