/*
 * Collects picked images into the photos array of a support draft under key, creating the draft or
 * array when absent. The cap is six photos for the construction route and five otherwise.
 * Duplicate hashes are skipped, and each accepted image is stored by hash before the draft is
 * saved.
 */
package ru.fenlevex.nativeapp

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

class ImportSupportPhotos(private val uris: List<Uri>, private val activity: MainActivity, private val activeOwner: Long, private val key: String, private val route: String) : () -> Unit {
    override fun invoke() {
        try {
            for (uri in uris) {
                check(activity.vault.unlocked && activity.owner == activeOwner)
                val raw = activity.store.get(key)
                // A missing or blank stored value starts an empty draft instead of failing to
                // parse.
                val draft = if (raw.isNullOrBlank()) JSONObject() else JSONObject(raw)
                val photos = draft.optJSONArray("photos") ?: JSONArray().also { draft.put("photos", it) }
                if (photos.length() >= if (route == "construction") 6 else 5) break
                val bytes = ReportPhoto.import(activity, uri); val hash = ReportPhoto.hash(bytes)
                if ((0 until photos.length()).all { photos.getJSONObject(it).getString("sha256") != hash }) {
                    activity.catalogueMedia.put(hash, bytes)
                    photos.put(JSONObject().put("sha256", hash))
                    activity.store.put(key, draft.toString())
                }
            }
        } finally { activity.runOnUiThread { if (activity.vault.unlocked && activity.owner == activeOwner && activity.currentScreen == route) activity.restoreScreen() } }
    }
}
