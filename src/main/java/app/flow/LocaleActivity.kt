/*
 * Base activity that applies the session locale before the base context is attached, so resources
 * resolve in the chosen language.
 */
package app.flow

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.session.SessionState
import locale.AppComponents

/**
 * Базовый `AppCompatActivity`. Если компоненты уже созданы, перед присоединением
 * контекста применяет текущую локаль.
 */
open class LocaleActivity : AppCompatActivity() {
    override fun attachBaseContext(base: Context) {
        var context = base
        // When no components instance exists yet, the original context is attached unchanged.
        AppComponents.instance?.apply {
            val locale = SessionState.toJavaLocale()
            setUseSystemLocale(false)
            change(locale)
            context = wrap(base, locale)
        }
        super.attachBaseContext(context)
    }
}
