/*
 * Keeps the SDK's chosen locale applied through the platform callbacks. The two adapters are what
 * get registered with the platform. ActivityLifecycleAdapter forwards only activity creation, and
 * ComponentCallbacksAdapter only configuration changes, each to its hook. Both hooks share one
 * AppComponents, which decides between the stored locale and the system one.
 */
package locale

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import androidx.core.os.ConfigurationCompat

/** Applies the chosen locale to every activity as it is created. */
class LocaleActivityHook(private val components: AppComponents) {
    /**
     * Each new activity gets the locale before its views are inflated by later lifecycle steps.
     */
    fun onActivityCreated(activity: Activity) = components.applyLocale(activity)
}

/** Keeps the chosen locale on the application when the device configuration changes. */
class LocaleConfigHook(private val components: AppComponents, private val application: Application) {
    fun onConfigurationChanged(newConfig: Configuration) {
        // The new system locale is recorded first, so a store that follows the system applies the
        // fresh value, not the old one.
        ConfigurationCompat.getLocales(newConfig)[0]?.let { components.systemLocale = it }
        components.applyLocale(application)
    }
}

/**
 * Every callback except creation is left empty on purpose: the locale is set once per activity.
 */
class ActivityLifecycleAdapter(private val hook: LocaleActivityHook) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = hook.onActivityCreated(activity)
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

class ComponentCallbacksAdapter(private val hook: LocaleConfigHook) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) = hook.onConfigurationChanged(newConfig)
    /**
     * Nothing to release on low memory.
     */
    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {}
}
