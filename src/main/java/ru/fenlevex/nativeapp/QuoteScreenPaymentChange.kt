/*
 * Stores the chosen payment mode in the draft and removes the stored down payment.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenPaymentChange(private val screen: QuoteScreen) : (String) -> Unit {
    override fun invoke(value: String) {
        screen.draft.put("payment", value)
        screen.draft.remove("down")
    }
}
