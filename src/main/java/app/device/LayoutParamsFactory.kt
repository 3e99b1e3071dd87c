/*
 * Builds FrameLayout and LinearLayout parameters from sizes given in dp, sending each size through
 * toPixels so layout constants like MATCH_PARENT stay untouched while other sizes become pixels.
 */
package app.device

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.util.dpToPx

object LayoutParamsFactory {

    /**
     * With only a context passed, both sizes default to MATCH_PARENT and the view fills its
     * parent.
     */
    fun createFrameLayoutParams(
        context: Context,
        width: Int = FrameLayout.LayoutParams.MATCH_PARENT,
        height: Int = FrameLayout.LayoutParams.MATCH_PARENT
    ): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
            toPixels(context, width),
            toPixels(context, height)
        )
    }

    /**
     * Defaults give full width and content height; a width of 16 becomes dpToPx(16) pixels.
     */
    fun createLinearLayoutParams(
        context: Context,
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT
    ): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            toPixels(context, width),
            toPixels(context, height)
        )
    }

    // Negative sizes are layout constants (MATCH_PARENT, WRAP_CONTENT) and pass through unchanged
    fun toPixels(context: Context, size: Int): Int {
        // Zero counts as a dp size and goes through dpToPx.
        return if (size >= 0) context.dpToPx(size) else size
    }
}
