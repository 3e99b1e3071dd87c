package uz.myid.android.sdk.presentation

import android.Manifest
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private var providersCreated = false

/** Creates the providers that the manifest declares, as Android does at process start (here: once a sandbox). */
@Suppress("UNCHECKED_CAST")
internal fun setupDeclaredProviders() {
    if (providersCreated) return
    // Set before the loop, so a provider that throws is not created again on a later call.
    providersCreated = true
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
    }
}

/** Opens the face screen with the camera allowed, or denied. */
internal fun openFaceScreen(grant: Boolean = true): MyIdFaceDetection {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // Set before setup() runs the activity's lifecycle, so that run already sees the permission.
    if (grant) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
    setupDeclaredProviders()
    return Robolectric.buildActivity(MyIdFaceDetection::class.java).setup().get()
}

/** Runs the main looper, its clock moving on, until [condition] holds (at most 15 s). */
internal fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) {
        // The result is fetched again after a delay on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Real time lets other threads, such as the upload, progress between looper steps.
        Thread.sleep(20)
    }
    // Fails the test once 15 s of wall time pass without the condition.
    assertTrue(condition())
}
