/*
 * Builds a scrollable analytics page from a JSON payload and ends it with a back button. If a
 * "company" object is present, it shows one statistics section per direction and per
 * construction-type group. Otherwise it shows a single "production" section. Every section is
 * drawn by showStats on the same layout, so sections appear in the order they are added.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.widget.LinearLayout
import org.json.JSONObject

class ManagementAnalyticsScreen(
    private val activity: Activity,
    private val data: JSONObject,
    private val back: () -> Unit,
) {

    fun show() {
        val company = data.optJSONObject("company")
        val screen = NativeStyle.body(
            activity,
            if (company != null) "Аналитика компании" else "Аналитика цеха"
        )
        // The presence of "company" sets both the page title above and which branch fills the
        // page. A missing or non-object "production" in the other branch leaves only the back
        // button.
        if (company != null) {
            listOf(
                "all" to "Все направления",
                "module" to "Модульные дома",
                "construction" to "Стройка на участке"
            ).forEach { (key, label) ->
                company.optJSONObject(key)?.also { item ->
                    showStats(screen, label, item)
                }
            }
            // Each array element serves as both the section heading, via its "label", and the
            // statistics object. getJSONObject throws if an element is not an object.
            company.optJSONArray("construction_types")?.also { groups ->
                for (i in 0 until groups.length()) {
                    val group = groups.getJSONObject(i)
                    showStats(screen, group.optString("label"), group)
                }
            }
        } else {
            data.optJSONObject("production")?.also { production ->
                showStats(screen, "Сроки и эффективность выпуска", production)
            }
        }
        screen.addView(NativeStyle.backButton(activity, "Назад", back))
    }

    /**
     * Adds a heading, then five metric cards that read "0" when a key is absent. For example,
     * stages_completed 7 and total_stages 10 give "7 / 10".
     */
    private fun showStats(screen: LinearLayout, title: String, item: JSONObject) {
        screen.addView(NativeStyle.label(activity, title, 20f))
        screen.addView(
            NativeStyle.metricCards(
                activity,
                listOf(
                    "Соблюдение сроков" to "${item.optString("pct_ontime", "0")}%",
                    "Этапов выполнено" to "${item.optString("stages_completed", "0")} / ${item.optString("total_stages", "0")}",
                    "Досрочно" to item.optString("stages_early", "0"),
                    "С просрочкой" to item.optString("stages_late", "0"),
                    "Проектов" to item.optString("total_projects", "0"),
                )
            )
        )
        // Rows are added only for keys that exist, so missing fields produce no row rather than an
        // empty value.
        listOf(
            "planned_working_days" to "План, рабочих дней",
            "actual_working_days" to "Факт, рабочих дней",
            "projects_with_delays" to "Объектов с просрочкой",
            "total_delay_days" to "Всего дней просрочки",
            "total_early_days" to "Всего дней опережения",
            "avg_delay_days" to "Средняя просрочка, дней",
            "avg_early_days" to "Среднее опережение, дней",
        ).forEach { (key, title) ->
            if (item.has(key)) {
                screen.addView(NativeStyle.label(activity, "$title: ${item.optString(key)}"))
            }
        }
        // "by_master" wins whenever it is an object. "by_person" is used only if "by_master" is
        // missing or not an object.
        val masters = item.optJSONObject("by_master") ?: item.optJSONObject("by_person")
        masters?.keys()?.forEach { name ->
            val stats = masters.optJSONObject(name) ?: return@forEach
            screen.addView(NativeStyle.label(activity, name, 18f))
            screen.addView(
                NativeStyle.label(
                    activity,
                    "Выполнено: ${stats.optInt("completed")} · " +
                        "вовремя: ${stats.optInt("ontime")} · " +
                        "просрочено: ${stats.optInt("late")}",
                )
            )
        }
    }
}
