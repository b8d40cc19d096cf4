/*
 * Applies a typed extra quantity. Text that does not parse becomes 0, and values are clamped to
 * 0..10000, so 20000 becomes 10000. It then saves and refreshes the total.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenQtyInput(
    private val model: QuoteModel,
    private val extra: Map<String, String>,
    private val screen: QuoteScreen
) : (String) -> Unit {
    override fun invoke(value: String) {
        model.toggleExtra(extra, (QuoteCalculator.number(value) ?: 0.0).coerceIn(0.0, 10_000.0))
        screen.save()
        screen.updateTotal()
    }
}
