/*
 * Prepares a capture session and picks the screen that starts it. createIntent copies the caller's
 * config into the shared SessionState and builds locale components around a preference store. It
 * swaps in fresh lifecycle and configuration callbacks on the application and applies the chosen
 * locale at once. It then returns an Intent for MyIdAuth or MyIdFaceDetection, decided by the
 * entry type and, for AUTH, by checks on the birth date and passport data. The callbacks pair
 * lives in the companion object so each later call can remove the pair registered before it.
 */
package uz.myid.android.sdk.capture

import android.content.Intent
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import locale.ActivityLifecycleAdapter
import locale.AppComponents
import locale.ComponentCallbacksAdapter
import locale.LocaleActivityHook
import locale.LocaleConfigHook
import locale.LocaleUpdater
import app.session.SessionDefaults
import app.session.SessionState
import storage.LingverPreferenceStore
import app.util.isAtLeast14YearsOld
import app.util.isValidBirthDate
import app.util.isValidId
import uz.myid.android.sdk.presentation.MyIdAuth
import uz.myid.android.sdk.presentation.MyIdFaceDetection

@Keep
open class MyIdClient {
    fun createIntent(activity: FragmentActivity, myIdConfig: MyIdConfig): Intent {
        // Copies the config into the shared SessionState, replacing values from any earlier run.
        // photoFileName, the vibration flag, result and exception are reset on every call.
        SessionState.apply {
            sessionId = myIdConfig.clientId
            passportData = myIdConfig.passportData
            dateOfBirth = myIdConfig.dateOfBirth
            externalId = myIdConfig.externalId
            confidenceThreshold = myIdConfig.threshold
            entryType = myIdConfig.entryType
            organizationDetails = myIdConfig.organizationDetails
            buildMode = myIdConfig.buildMode
            locale = myIdConfig.locale
            withPhoto = myIdConfig.withPhoto
            withBlurryCheck = myIdConfig.withBlurryCheck
            photoFileName = ""
            vibrationEnabled = true
            result = SessionDefaults.result
            exception = SessionDefaults.exception
        }

        // Locale handling for the SDK screens, backed by a preference store
        val application = activity.application
        // Read after the SessionState update above, so the store's default comes from this
        // config's locale and not from an earlier session.
        val defaultLocale = SessionState.toJavaLocale()
        val store = LingverPreferenceStore(application, defaultLocale, "lingver_preference")
        val localeUpdater = LocaleUpdater()
        val appComponents = AppComponents(store, localeUpdater)
        // Each call replaces the pair of lifecycle and configuration callbacks that the previous
        // call registered on the application.
        callbacks?.let { (lifecycle, config) ->
            application.unregisterActivityLifecycleCallbacks(lifecycle)
            application.unregisterComponentCallbacks(config)
        }
        val lifecycle = ActivityLifecycleAdapter(LocaleActivityHook(appComponents))
        val config = ComponentCallbacksAdapter(LocaleConfigHook(appComponents, application))
        application.registerActivityLifecycleCallbacks(lifecycle)
        application.registerComponentCallbacks(config)
        // Kept so the next call can unregister this pair; without it, each call would leave
        // another pair attached to the application.
        callbacks = lifecycle to config
        // The resolved locale is written back to the store and applied to the application's
        // resources before any SDK screen is launched.
        val locale = if (store.isFollowingSystemLocale()) {
            appComponents.systemLocale
        } else {
            store.getLocale()
        }
        store.setLocale(locale)
        localeUpdater.updateLocale(application, locale)
        AppComponents.instance = appComponents

        return when (myIdConfig.entryType) {
            // Goes straight to face detection only when all three checks pass; for example, a
            // well-formed birth date of someone aged 13 still leads to MyIdAuth.
            MyIdEntryType.AUTH -> if (myIdConfig.dateOfBirth.isValidBirthDate() &&
                myIdConfig.dateOfBirth.isAtLeast14YearsOld() &&
                myIdConfig.passportData.isValidId()
            ) {
                Intent(activity, MyIdFaceDetection::class.java)
            } else {
                Intent(activity, MyIdAuth::class.java)
            }

            MyIdEntryType.FACE -> {
                Intent(activity, MyIdFaceDetection::class.java)
            }
        }
    }

    private companion object {
        /**
         * Null until the first createIntent call, and shared by every MyIdClient instance.
         */
        var callbacks: Pair<ActivityLifecycleAdapter, ComponentCallbacksAdapter>? = null
    }
}
