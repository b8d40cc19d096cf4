// Stand-in for the platform's print spooler behind android.print.PrintManager, which Robolectric does not have (its
// print() reaches no service and drives no adapter). print() does what the spooler does for a printer set to A4: it
// lays the document out, has every page written to a file and finishes; each written job is kept in [jobs].
package stubs.robolectric

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(PrintManager::class)
class ShadowPrintManager {
    /** A printed document: the job's name, the layout's page count and the PDF the adapter wrote. */
    class Job(val name: String, val pages: Int, val file: File)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val printer = PrintAttributes.Builder().setMediaSize(attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("stub", "stub", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build()
        var info: PrintDocumentInfo? = null
        documentAdapter.onStart()
        documentAdapter.onLayout(null, printer, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
        }, Bundle())
        info?.let { layout ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "print/${jobs.size + 1}.pdf").apply { parentFile!!.mkdirs() }
            val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<PageRange>) { jobs += Job(printJobName, layout.pageCount, file) }
            })
        }
        documentAdapter.onFinish()
        return null
    }

    companion object {
        @JvmStatic val jobs = mutableListOf<Job>()
    }
}
