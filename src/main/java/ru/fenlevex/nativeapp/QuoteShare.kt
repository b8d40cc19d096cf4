package ru.fenlevex.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object QuoteShare {
    /**
     * The text sent with an issued link: project and package, price, the server's call to action
     * (left out when blank), the link and its expiry date.
     */
    fun linkMessage(model: QuoteModel, url: String, action: String, expiresAt: Long): String {
        val price = model.credit()?.takeIf { it.errors.isEmpty() }?.let { "${QuoteDocumentContent.rub(it.monthly)} / мес." }
            ?: "${if (model.lines().any { it.from }) "от " else ""}${QuoteDocumentContent.rub(model.total())}"
        val date = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru-RU")).format(Date(expiresAt))
        return listOf(
            "Коммерческое предложение: ${model.row()["название_проекта"].orEmpty()} · ${QuoteCalculator.packageLabel(model.row())}",
            price, action, url, "Действует до $date",
        ).filter { it.isNotBlank() }.joinToString("\n")
    }
}
