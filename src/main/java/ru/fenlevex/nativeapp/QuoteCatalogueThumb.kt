/*
 * Loads a catalogue image by its hash in the background and shows it in an image view with rounded
 * corners. Each attach queues a decode on a two-thread pool shared by every instance, and each
 * detach clears the image. The generation counter ties a load to one attachment: the worker and
 * the posted UI callback both compare it and drop results from older attachments, recycling the
 * unused bitmap.
 */
package ru.fenlevex.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QuoteCatalogueThumb(
    c: Context,
    private val media: CatalogueMedia,
    private val hash: String?,
    private val fit: Boolean = false
) : AppCompatImageView(c) {
    // Bumped on attach/detach so that stale background loads are discarded
    @Volatile
    private var generation = 0

    init {
        scaleType = if (fit) ScaleType.FIT_CENTER else ScaleType.CENTER_CROP
        setBackgroundColor(QuoteWizardStyle.forest)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val generation = ++this.generation
        // With no hash, only the background colour is shown.
        val hash = hash ?: return
        worker.execute {
            if (this.generation != generation) return@execute
            val bitmap: Bitmap? = try {
                // A missing hash, or any failure while decoding, becomes a null bitmap, which
                // clears the view.
                check(media.has(hash))
                val bytes = media.read(hash)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val largest = maxOf(bounds.outWidth, bounds.outHeight)
                // Downsample by powers of two until the longest side fits 960 px
                var scale = 1
                // Example: a longest side of 3000 gives 3000, then 1500, then 750, so the scale
                // stops at 4.
                while (largest / scale > 960) scale *= 2
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = scale }
                )
            } catch (e: Exception) {
                null
            }
            post {
                // Runs on the UI thread, so the attach state and generation are rechecked after
                // the decode.
                if (isAttachedToWindow && this.generation == generation) setImageBitmap(bitmap) else bitmap?.recycle()
            }
        }
    }

    override fun onDetachedFromWindow() {
        generation++
        setImageDrawable(null)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val state = canvas.save()
        val radius = NativeStyle.dp(context, 10).toFloat()
        // Clips both the background and the image to a 10dp rounded rectangle.
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        })
        super.onDraw(canvas)
        canvas.restoreToCount(state)
    }

    companion object {
        private val worker: ExecutorService = Executors.newFixedThreadPool(2)
    }
}
