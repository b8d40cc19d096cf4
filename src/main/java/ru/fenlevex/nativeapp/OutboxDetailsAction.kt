/*
 * Shows a read-only dialog for one saved outbox change. A payload whose action is "delete" is
 * shown only as its record id. Any other payload lists each key of its "fields" object on its own
 * line, with a Russian label where one is known.
 */
package ru.fenlevex.nativeapp

import android.app.AlertDialog

import org.json.JSONObject

internal class OutboxDetailsAction(private val payload: JSONObject, private val activity: MainActivity)
    : () -> Unit {
    override fun invoke() {
        // Keys missing from this map are shown under their raw name, so unknown fields still
        // appear.
        val labels = mapOf(
            "plan_area_sqm" to "Площадь план, м²", "plan_units" to "Площадь план, м²",
            "price_per_sqm" to "Цена м², ₽", "plan_modular_sqm" to "Модульные план, м²",
            "plan_onsite_sqm" to "На участке план, м²", "assembly_places" to "Сборочные места",
            "modules_per_place_month" to "Модулей на место в месяц", "name" to "Название",
            "meetings_total" to "Встречи", "comment_text" to "Комментарий", "plan_deals" to "Сделки",
            "plan_budget" to "Бюджет план", "fact_budget" to "Бюджет факт", "plan_leads" to "Лиды план",
            "plan_qual_leads" to "Квалифицированные план", "plan_cpl" to "CPL план",
            "plan_cpql" to "CPQL план", "order_num" to "Порядок", "work_cost" to "Стоимость работы",
            "material_cost" to "Материалы", "labor_hours" to "Трудозатраты",
            "hour_price" to "Стоимость часа", "unit_price" to "Ставка", "active" to "Активна",
            "production_stage_id" to "Этап", "work_item_type" to "Направление",
            "building_type" to "Тип здания"
        )
        // A payload without a fields object gives an empty message instead of throwing.
        val fields = payload.optJSONObject("fields") ?: JSONObject()
        // Lines follow the JSONObject key order, and a JSON null is shown as a dash rather than
        // optString's text, e.g. {"name": null} gives "Название: —".
        val values = fields.keys().asSequence().joinToString("\n") { key ->
            "${labels[key] ?: key}: ${if (fields.isNull(key)) "—" else fields.optString(key)}"
        }
        AlertDialog.Builder(activity)
            .setTitle("Сохранённое изменение")
            .setMessage(
                if (payload.optString("action") == "delete") {
                    "Удаление записи №${payload.optLong("id")}"
                } else values
            )
            .setPositiveButton("Закрыть", null)
            .show()
    }
}
