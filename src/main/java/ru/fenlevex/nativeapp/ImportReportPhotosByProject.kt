/*
 * Adds picked images to the report draft of project pid, storing each by hash and saving the draft
 * under report-draft:owner:pid after every new photo. It stops at six photos and skips duplicate
 * hashes. It redraws only if the report screen is still showing for the same unlocked owner.
 */
package ru.fenlevex.nativeapp

import android.net.Uri
import org.json.JSONObject

class ImportReportPhotosByProject(private val uris: List<Uri>, private val activity: MainActivity, private val activeOwner: Long, private val pid: Long) : () -> Unit {
    override fun invoke() {
        try {
            for (uri in uris) {
                // Throws if the vault locks or the owner changes between images.
                check(activity.vault.unlocked && activity.owner == activeOwner)
                val draft = activity.reportDraft(pid)
                val photos = draft.getJSONArray("photos")
                if (photos.length() >= 6) break
                val bytes = ReportPhoto.import(activity, uri); val hash = ReportPhoto.hash(bytes)
                if ((0 until photos.length()).none { photos.getJSONObject(it).getString("sha256") == hash }) {
                    activity.catalogueMedia.put(hash, bytes)
                    photos.put(JSONObject().put("sha256", hash))
                    activity.store.put("report-draft:${activity.owner}:$pid", draft.toString())
                }
            }
        } finally { activity.runOnUiThread { if (activity.vault.unlocked && activity.owner == activeOwner && activity.currentScreen == "report:$pid") activity.restoreScreen() } }
    }
}
