/*
 * Deletes the photo at index from photos, saves the draft with reportFormSave, then redraws the
 * report form for project, so the shown list matches the shifted indexes.
 */
package ru.fenlevex.nativeapp

import android.widget.Spinner

import org.json.JSONArray
import org.json.JSONObject

import ru.fenlevex.nativeapp.MainActivity.Companion.reportFormSave

class ReportFormRemovePhotoAction(private val photos: JSONArray, private val index: Int, private val activity: MainActivity, private val project: JSONObject, private val draft: JSONObject, private val stages: List<JSONObject>, private val stage: Spinner, private val key: String) : () -> Unit {
    override fun invoke() { photos.remove(index); reportFormSave(activity, draft, stages, stage, key); activity.reportForm(project) }
}
