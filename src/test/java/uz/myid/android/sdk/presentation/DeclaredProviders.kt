package uz.myid.android.sdk.presentation

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

private var providersCreated = false

/** Creates the providers that the manifest declares, as Android does at process start (here: once a sandbox). */
@Suppress("UNCHECKED_CAST")
internal fun setupDeclaredProviders() {
    if (providersCreated) return
    providersCreated = true
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
    }
}
