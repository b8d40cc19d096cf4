/*
 * Creates a new local quote from a registry entry's payload and a catalog, then opens it. Each
 * quote gets a random id. Its draft and a catalog copy are stored under owner-scoped keys, and the
 * id is appended to the owner's quote list.
 */
package ru.fenlevex.nativeapp

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RegistryQuoteCreate(private val catalog: JSONObject, private val payload: JSONObject, private val number: String, private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        try {
            // Only pricing_schema 2 is accepted; a missing value reads as 0 and is rejected.
            if (catalog.optInt("pricing_schema") != 2) throw IllegalArgumentException("Обновите каталог перед созданием копии")
            val draft = QuoteImport.draft(payload, catalog).put("source_number", number)
            val id = UUID.randomUUID().toString()
            activity.store.put("quote:${activity.owner}:$id", draft.toString())
            activity.store.put("quote-catalog:${activity.owner}:$id", catalog.toString())
            val ids = activity.store.get("quotes:${activity.owner}")?.let(::JSONArray) ?: JSONArray()
            ids.put(id)
            activity.store.put("quotes:${activity.owner}", ids.toString())
            activity.quote(id)
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException raised in the try shows its own message, or a generic
            // one when it has none.
            activity.message(error.message ?: "Состав КП недоступен в текущем каталоге")
        } catch (error: JSONException) {
            activity.message("Не удалось прочитать состав КП")
        }
    }
}
