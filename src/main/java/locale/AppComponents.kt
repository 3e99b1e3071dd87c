package locale

import android.content.Context
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import storage.LingverPreferenceStore

/** The locale component shared by the SDK screens: the stored choice and the way it is applied. */
class AppComponents(private val store: LingverPreferenceStore, private val localeUpdater: LocaleUpdater) {
    /**
     * Read from the system resources, which keep the device's locale when the app's resources are
     * changed; LocaleConfigHook updates it.
     */
    var systemLocale: Locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()

    fun setUseSystemLocale(follow: Boolean) = store.setFollowSystemLocale(follow)

    fun change(locale: Locale) = store.setLocale(locale)

    /** Applies the locale to [base] itself, so the returned context is the same object. */
    fun wrap(base: Context, locale: Locale): Context = base.also { localeUpdater.updateLocale(it, locale) }

    /** Applies the stored locale, or the system one while the store follows the system. */
    fun applyLocale(context: Context) =
        localeUpdater.updateLocale(context, if (store.isFollowingSystemLocale()) systemLocale else store.getLocale())

    companion object {
        // Shared instance, null until it is set.
        var instance: AppComponents? = null
    }
}
