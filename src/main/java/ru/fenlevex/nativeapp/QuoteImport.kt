/*
 * Turns an imported JSON payload into a quote draft and checks every choice against the current
 * catalogue. Payload fields are copied under the draft's own key names. A QuoteModel is then built
 * over that draft, so its tables and its product-dependent options and extras do the checking. Any
 * mismatch stops the import through require with a Russian message. The draft that comes back
 * holds options and extras as objects, plus an issue timestamp.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

object QuoteImport {
    fun draft(payload: JSONObject, catalog: JSONObject): JSONObject {
        val keys = mapOf(
            "id" to "product", "city" to "city", "pay" to "payment",
            "client" to "client", "clientPhone" to "clientPhone",
            "managerName" to "manager", "managerPhone" to "phone",
            "managerMax" to "managerMax", "plot" to "plot",
            "creditDown" to "down", "creditMonths" to "months",
            "creditProgram" to "creditProgram", "creditPercent" to "creditPercent"
        )
        val draft = JSONObject()
        // Absent or JSON-null fields are left out, not copied as empty values.
        keys.forEach { (from, to) -> if (payload.has(from) && !payload.isNull(from)) draft.put(to, payload.get(from)) }
        val model = QuoteModel(catalog, draft)
        // These checks are needed because QuoteModel silently falls back to the first product,
        // first city or cash for unknown ids.
        require(model.products.any { it["id_проекта"] == draft.optString("product") }) { "Проект отсутствует в текущем каталоге" }
        require(model.cities.any { it["id"] == draft.optString("city") }) { "Город отсутствует в текущем каталоге" }
        require(model.payments.any { it["id"] == draft.optString("payment") }) { "Способ оплаты недоступен" }
        val options = JSONObject()
        val requestedOptions = payload.optJSONArray("opts")
        // A present "opts" that is not an array is rejected, while a missing one means no options.
        require(!payload.has("opts") || requestedOptions != null) { "Некорректный список опций" }
        for (index in 0 until (requestedOptions?.length() ?: 0)) {
            val key = requestedOptions!!.getString(index)
            // Options are those of the imported product, since the model reads the product from
            // the draft already filled.
            require(model.options().any { it.key == key }) { "Одна из опций больше недоступна" }
            options.put(key, true)
        }
        draft.put("options", options)
        val extras = JSONObject()
        val requestedExtras = payload.optJSONArray("extras")
        require(!payload.has("extras") || requestedExtras != null) { "Некорректный список доработок" }
        for (index in 0 until (requestedExtras?.length() ?: 0)) {
            val item = requestedExtras!!.getJSONObject(index)
            val id = item.getString("id")
            val quantity = item.getDouble("qty")
            // The quantity must be finite and in the range above 0 and up to 100000. A missing id
            // or qty throws from getString or getDouble instead.
            require(model.extras().any { it["id"] == id } && quantity.isFinite() && quantity > 0 && quantity <= 100_000)
            { "Одна из доработок больше недоступна" }
            extras.put(id, quantity)
        }
        draft.put("extras", extras)
        // For village projects the plot must be 0, 6 or 11. For other projects the plot value is
        // not checked.
        require(!model.village() || draft.optDouble("plot", 0.0) in setOf(0.0, 6.0, 11.0)) { "Участок больше недоступен" }
        if (QuoteCalculator.isCreditPayment(model.payment())) {
            // The month count only has to match a row of any credit program, not of the chosen
            // one.
            require(model.credits.any { QuoteCalculator.number(it["месяцы"])?.toInt() == draft.optInt("months") }) {
                "Срок кредита больше недоступен"
            }
        }
        draft.put("issued", System.currentTimeMillis())
        return draft
    }
}
