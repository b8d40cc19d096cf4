package ru.fenlevex.nativeapp

class SyncStatusUpdate(private val activity: MainActivity) : (Int, Int) -> Unit {
    /**
     * done comes before total; for example, 2 and 5 give "2 / 5".
     */
    override fun invoke(done: Int, total: Int) { activity.syncStatus = "Роли без сети: $done / $total" }
}
