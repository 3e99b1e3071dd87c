package storage

import android.content.Context
import java.util.Locale

/**
 * Keeps the chosen locale in SharedPreferences of the given name. Follows the system locale until a
 * locale is set; [defaultLocale] is returned while none is stored.
 */
class LingverPreferenceStore(context: Context, private val defaultLocale: Locale, preferenceName: String) {
    private val prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

    /**
     * Stored as a language tag and parsed back with forLanguageTag.
     */
    fun getLocale(): Locale =
        prefs.getString(LANGUAGE_KEY, null)?.let { Locale.forLanguageTag(it) } ?: defaultLocale

    fun setLocale(locale: Locale) {
        // Choosing a locale also turns off following the system, in one edit; apply() writes
        // asynchronously.
        prefs.edit().putString(LANGUAGE_KEY, locale.toLanguageTag()).putBoolean(FOLLOW_SYSTEM_KEY, false).apply()
    }

    /**
     * True while nothing has been stored.
     */
    fun isFollowingSystemLocale(): Boolean = prefs.getBoolean(FOLLOW_SYSTEM_KEY, true)

    fun setFollowSystemLocale(follow: Boolean) {
        prefs.edit().putBoolean(FOLLOW_SYSTEM_KEY, follow).apply()
    }

    private companion object {
        const val LANGUAGE_KEY = "language_key"
        const val FOLLOW_SYSTEM_KEY = "follow_system_locale_key"
    }
}
