package app.util

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.session.SessionState
import locale.LocaleUpdater

/** Window setup shared by the SDK screens: the screen stays on while one is shown. */
internal fun Activity.setupWindow() {
    // The flag applies only while this window is visible, so it is never cleared here.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/** Pads the content view so that it is not drawn under the system bars. */
internal fun Activity.applyInsets() {
    val content = findViewById<View>(android.R.id.content)
    // The padding replaces the view's own padding each time insets arrive.
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
}

/** Applies the session's locale to the activity's resources. */
internal fun Activity.configureContext() {
    // The resources of this activity are updated in place with the session's locale.
    LocaleUpdater().updateLocale(this, SessionState.toJavaLocale())
}

/** Window set-up and locale of the entry screen, which calls them through this object. */
internal object ActivityUtils {
    fun prepare(activity: Activity) = activity.setupWindow()

    fun applyLocale(activity: Activity) = activity.configureContext()
}
