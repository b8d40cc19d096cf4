package ru.fenlevex.nativeapp

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.cells(): Map<String, String> =
    keys().asSequence().associateWith { optString(it, "") }

/**
 * Every element must be a JSON object, or getJSONObject throws.
 */
fun JSONArray.cellRows(): List<Map<String, String>> =
    (0 until length()).map { getJSONObject(it).cells() }
