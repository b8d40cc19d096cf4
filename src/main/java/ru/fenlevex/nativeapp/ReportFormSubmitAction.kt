/*
 * Submits a report draft: with no photos it only shows a message; otherwise it saves the draft,
 * queues it for the owner as a report.create item with a fresh random UUID id, opens the project's
 * reports list and starts a sync.
 */
package ru.fenlevex.nativeapp

import android.widget.Spinner

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import ru.fenlevex.nativeapp.MainActivity.Companion.reportFormSave

class ReportFormSubmitAction(private val photos: JSONArray, private val activity: MainActivity, private val draft: JSONObject, private val key: String, private val project: JSONObject, private val stages: List<JSONObject>, private val stage: Spinner) : () -> Unit {
    override fun invoke() { if (photos.length() == 0) activity.message("Добавьте хотя бы одну фотографию") else { reportFormSave(activity, draft, stages, stage, key); activity.store.enqueueDraft(activity.owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "report.create").put("payload", draft), key); activity.reports(project); activity.sync() } }
}
