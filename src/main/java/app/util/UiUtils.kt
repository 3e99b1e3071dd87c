/*
 * Small Context helpers: saving bytes to a timestamped app-private file, converting dp to pixels,
 * and building a TextView with the regular font and black 16sp text.
 */
package app.util

import android.content.Context
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import uz.myid.android.sdk.R

/**
 * The generated name is returned whether or not the write succeeds; a failure is only printed.
 */
internal fun Context.saveImageFile(bytes: ByteArray?): String {
    val fileName = "IMG_${System.currentTimeMillis()}.png"

    runCatching {
        openFileOutput(fileName, Context.MODE_PRIVATE).use {
            it.write(bytes)
        }
    }.onFailure { it.printStackTrace() }
    return fileName
}

/**
 * toInt() truncates, so 1.5 density and 3 dp give 4 px.
 */
internal fun Context.dpToPx(dp: Int): Int =
    (dp * resources.displayMetrics.density).toInt()

internal fun Context.createStyledTextView() = TextView(this).apply {
    typeface = ResourcesCompat.getFont(context, R.font.myid_regular)
    includeFontPadding = false
    isAllCaps = false
    setTextColorRes(R.color.myid_color_black)
    textSize = 16f
}
