/*
 * Builds the JSON body for publishing a quote from a QuoteModel. The checks run first as require
 * calls, and each one that fails throws IllegalArgumentException with a message for the user.
 * Project, city, payment, plot, contacts, chosen options, extras and credit terms are then copied
 * into a "quote" object, which is wrapped together with the catalog revision. The validate flag
 * turns off the content checks and requireRevision turns off the revision check.
 */
package ru.fenlevex.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object QuotePublication {
    fun payload(model: QuoteModel, requireRevision: Boolean = true, validate: Boolean = true): JSONObject {
        val draft = model.draft
        require(!validate || model.pricingError().isEmpty()) { model.pricingError().toString() }
        require(!requireRevision || model.catalog.optString("revision").isNotBlank()) { "Обновите каталог перед публикацией" }
        require(
            !validate || (draft.optString("client").isNotBlank()
                && draft.optString("manager").isNotBlank()
                && draft.optString("phone").count { it.isDigit() } >= 10)
        ) { "Укажите заказчика и контакты менеджера" }
        // Passes when there is no credit (null) or when its error list is empty.
        require(!validate || model.credit()?.errors?.isEmpty() != false) { "Проверьте условия кредита" }
        // In the village case a missing plot reads as NaN, which matches neither value and fails.
        require(!validate || !model.village() || draft.optDouble("plot") in setOf(6.0, 11.0)) { "Выберите участок" }
        val quote = JSONObject().put("id", model.row().getValue("id_проекта"))
            .put("projectName", model.row()["название_проекта"] ?: "")
            .put("city", model.city().getValue("id"))
            .put("pay", model.payment())
            .put("plot", draft.optString("plot", "0"))
        if (model.pricingSchema == 2) {
            val revision = model.catalog.optString("pricing_revision")
            // This check runs even when both flags are false and needs exactly 64 lowercase hex
            // characters.
            require(Regex("[a-f0-9]{64}").matches(revision)) { "Обновите каталог перед публикацией" }
            quote.put("pricing_revision", model.catalog.getString("pricing_revision"))
        }
        // Maps each output key to a draft key, and any key absent from the draft becomes an empty
        // string.
        mapOf(
            "client" to "client",
            "clientPhone" to "clientPhone",
            "managerName" to "manager",
            "managerPhone" to "phone",
            "managerMax" to "managerMax",
        ).forEach { (target, source) -> quote.put(target, draft.optString(source)) }
        val options = draft.optJSONObject("options") ?: JSONObject()
        // Lists only the option keys whose value is true.
        quote.put("opts", JSONArray(options.keys().asSequence().filter { options.optBoolean(it) }.toList()))
        val selections = model.selections()
        quote.put(
            "extras",
            JSONArray(selections.keys().asSequence().map { id ->
                JSONObject().put("id", id).put("qty", selections.getDouble(id))
            }.toList()),
        )
        model.credit()?.let { credit ->
            quote.put("creditDown", credit.down)
            quote.put("creditMonths", credit.term.months)
            quote.put("creditProgram", model.creditProgram())
            model.creditPercent()?.let { quote.put("creditPercent", it) }
        }
        return JSONObject()
            .put("catalog_revision", model.catalog.optString("revision"))
            .put("quote", quote)
    }
}
