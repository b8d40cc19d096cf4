package ru.fenlevex.nativeapp

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.max

/** One photo full screen in place of the current screen; closing it (button or back) calls onClose. */
object PhotoViewer {
    fun show(activity: Activity, bytes: ByteArray, onClose: () -> Unit) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Halve the sample size until the longer side fits within 2048 px
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Фото повреждено")
        activity.setContentView(FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(ImageView(activity).apply {
                setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Фото"
            }, FrameLayout.LayoutParams(-1, -1))
            addView(Button(activity).apply { text = "Закрыть"; setOnClickListener { onClose() } },
                FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        })
        (activity as? NativeNavigationHost)?.nativeBack = onClose
    }
}
