/*
 * Reopens the document review for the same project id, kind and page.
 */
package ru.fenlevex.nativeapp

class ReviewDocumentRetryAction(private val activity: MainActivity, private val pid: Long, private val kind: String, private val page: Int) : () -> Unit {
    override fun invoke() { activity.reviewDocument(pid, kind, page) }
}
