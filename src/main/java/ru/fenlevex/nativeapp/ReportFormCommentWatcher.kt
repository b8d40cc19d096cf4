/*
 * Keeps the report draft's comment in step with a text field: each text change writes the full
 * text into draft under comment, then saves the draft through reportFormSave with the current
 * stage spinner and key.
 */
package ru.fenlevex.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Spinner

import org.json.JSONObject

import ru.fenlevex.nativeapp.MainActivity.Companion.reportFormSave

class ReportFormCommentWatcher(private val draft: JSONObject, private val activity: MainActivity, private val stages: List<JSONObject>, private val stage: Spinner, private val key: String) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { draft.put("comment", s.toString()); reportFormSave(activity, draft, stages, stage, key) }
}
