/*
 * Extension helpers for TextView and View: applying color resources, setting compound drawables by
 * resource id, bolding the first occurrence of a substring with the bold font, and switching
 * visibility between VISIBLE and GONE.
 */
package app.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.device.CustomTypefaceSpan
import uz.myid.android.sdk.R

internal fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}

/**
 * Relative variant: start and end follow layout direction and swap in right-to-left layouts; 0
 * means no drawable on that side.
 */
internal fun TextView.setCompoundDrawables(
    @DrawableRes start: Int = 0,
    @DrawableRes top: Int = 0,
    @DrawableRes end: Int = 0,
    @DrawableRes bottom: Int = 0,
) {
    setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
}

internal fun TextView.highlightSubstring(fullMessage: String, substring: String) {
    try {
        val spannable = SpannableStringBuilder(fullMessage)
        // If the substring is absent, startIndex is -1 and setSpan throws; the catch then shows the
        // message without the bold part.
        val startIndex = fullMessage.indexOf(substring)
        // Only the first occurrence of the substring is bolded.
        val endIndex = startIndex + substring.length

        val font = ResourcesCompat.getFont(context, R.font.myid_bold)
        val boldFontSpan = CustomTypefaceSpan("", font)

        // INCLUSIVE_INCLUSIVE makes text later inserted at either edge of the span bold too.
        spannable.setSpan(
            boldFontSpan,
            startIndex,
            endIndex,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
        )
        text = spannable
    } catch (e: Exception) {
        e.printStackTrace()
        text = fullMessage
    }
}

@Suppress("unused")
internal fun View.setBackgroundRes(resId: Int) {
    setBackgroundResource(resId)
}

/**
 * A hidden view uses GONE, so it takes no layout space, unlike INVISIBLE.
 */
internal fun View.setVisibleOrGone(visible: Boolean) {
    if (visible) show() else hide()
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    visibility = View.GONE
}
