package ru.fenlevex.nativeapp

class SyncStatusUpdate(private val activity: MainActivity) : (Int, Int) -> Unit {
    /**
     * first comes before second; for example, 2 and 5 give "2 / 5".
     */
    override fun invoke(first: Int, second: Int) { activity.syncStatus = "Роли без сети: $first / $second" }
}
