/*
 * Saves the report form whenever the stage spinner selection changes, passing the draft, stage
 * list, spinner and key to MainActivity.reportFormSave.
 */
package ru.fenlevex.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import org.json.JSONObject

class ReportStageSelectListener(private val activity: MainActivity, private val draft: JSONObject, private val stages: List<JSONObject>, private val stage: Spinner, private val key: String) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        MainActivity.reportFormSave(activity, draft, stages, stage, key)
    }
    /**
     * Clearing the selection saves nothing.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
