/*
 * Maps a plan kind to the name of its row section; any unknown kind, including an empty one, falls
 * back to "rows".
 */
package ru.fenlevex.nativeapp

object CrmPlanNavigation {
    fun section(kind: String): String = when (kind) {
        "region" -> "regional_rows"
        "month" -> "yearly_source_rows"
        "price" -> "price_rows"
        "sales" -> "yearly_sales_rows"
        "manager" -> "manager_rows"
        "modules" -> "module_rows"
        else -> "rows"
    }
}
