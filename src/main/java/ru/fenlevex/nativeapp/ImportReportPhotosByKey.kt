/*
 * Imports picked images into the photos array of a draft stored under key, one URI at a time. Each
 * image is stored by its SHA-256 hash, and the draft is saved after every new photo. The draft is
 * re-read on each pass, so a missing draft or 20 photos stops the loop. The create-project screen
 * is redrawn afterwards even on failure.
 */
package ru.fenlevex.nativeapp

import android.net.Uri
import org.json.JSONObject

class ImportReportPhotosByKey(private val uris: List<Uri>, private val activity: MainActivity, private val activeOwner: Long, private val key: String) : () -> Unit {
    override fun invoke() {
        try {
            for (uri in uris) {
                // Throws IllegalStateException, ending the import, if the vault locks or the owner
                // changes mid-import.
                check(activity.vault.unlocked && activity.owner == activeOwner)
                val raw = activity.store.get(key)?.takeIf { it.isNotBlank() } ?: break
                val draft = JSONObject(raw)
                val photos = draft.getJSONArray("photos"); if (photos.length() >= 20) break
                val bytes = ReportPhoto.import(activity, uri)
                val hash = ReportPhoto.hash(bytes)
                if ((0 until photos.length()).none { photos.getJSONObject(it).getString("sha256") == hash }) {
                    var total = bytes.size
                    for (index in 0 until photos.length()) total += activity.catalogueMedia.read(photos.getJSONObject(index).getString("sha256")).size
                    // The limit counts the new bytes plus every stored photo: 11 MB stored plus a
                    // 2 MB image gives 13 MB, which exceeds 12 MB and throws.
                    if (total > 12 * 1_048_576) error("Фотографии превышают 12 МБ")
                    activity.catalogueMedia.put(hash, bytes)
                    photos.put(JSONObject().put("sha256", hash))
                    activity.store.put(key, draft.toString())
                }
            }
        } finally { activity.runOnUiThread { if (activity.vault.unlocked && activity.owner == activeOwner && activity.currentScreen == "create-project") activity.createProject() } }
    }
}
