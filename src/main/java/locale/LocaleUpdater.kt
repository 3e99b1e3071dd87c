package locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Makes [Locale] the default and the locale of the context's resources. */
class LocaleUpdater {
    fun updateLocale(context: Context, locale: Locale) {
        // The default also changes process-wide formatting through Locale.getDefault().
        Locale.setDefault(locale)
        val resources = context.resources
        // A copy, so the resources' own configuration object is not changed before the update.
        val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
