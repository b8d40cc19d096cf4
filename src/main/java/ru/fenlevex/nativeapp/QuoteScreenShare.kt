/*
 * Opens Android's share chooser with a text link to a published quote, built from the quote's "n"
 * field.
 */
package ru.fenlevex.nativeapp

import android.content.Intent
import org.json.JSONObject

internal class QuoteScreenShare(private val published: JSONObject, private val screen: QuoteScreen) :
    () -> Unit {
    override fun invoke() {
        // getString throws JSONException when "n" is missing.
        val number = published.getString("n")
        // Only numbers of 6 to 30 digits are shared, and anything else does nothing. For example,
        // "12345" has five digits and is ignored.
        if (number.matches(Regex("[0-9]{6,30}"))) {
            val activity = screen.activity
            activity.startActivity(
                Intent.createChooser(
                    Intent(
                        Intent.ACTION_SEND
                    ).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "https://quotes.example/kp/$number")
                    }, "Отправить КП"
                )
            )
        }
    }
}
