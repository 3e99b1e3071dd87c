package app.flow

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.di.AppComponents
import app.session.SessionStateRepository

/**
 * Базовый `AppCompatActivity`. Если компоненты уже созданы, перед присоединением
 * контекста применяет текущую локаль.
 */
open class LocaleActivity : AppCompatActivity() {
    override fun attachBaseContext(base: Context) {
        // Component is null before it is created, and then the locale step is skipped entirely.
        AppComponents.component?.apply {
            val locale = SessionStateRepository.instance.toJavaLocale()
            localeChanger.setUseSystemLocale(false)
            localeChanger.change(locale)
            contextWrapper.wrap(base, locale)
        }
        // Called in every case, so the activity attaches even without a locale.
        super.attachBaseContext(base)
    }
}
