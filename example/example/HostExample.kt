/*
 * Drives the SDK end to end under Robolectric. It starts a local verification server from the CSV
 * and points the SDK at it through the "myid.base.url" property. It then grants the camera and
 * builds the host, whose onCreate launches the SDK. The screen the host asked for is built from
 * that recorded intent, drawn to a PNG and closed with its back button. Its result is fed back to
 * the host, so its listener prints it. The URL property and the permission are set before the host
 * is built, because the launch happens inside the host's setup.
 */
package example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.VerificationServer
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdLocale
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.MyIdResultListener
import uz.myid.android.sdk.capture.takeUserResult
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import uz.myid.android.sdk.presentation.setupDeclaredProviders

/**
 * The host's part, run under Robolectric by the README's start command: a host activity opens the
 * SDK with a config from -Dentry, -Did, -Dbirth and -Dlocale, the screen that opens is written to
 * target/<screen>.png, its back button is pressed, and what the listener receives is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {

    /**
     * The activity is both the host and the listener: takeUserResult is given `this`, and the
     * three overrides print whatever reaches them.
     */
    class HostActivity : FragmentActivity(), MyIdResultListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val launcher = takeUserResult(this)
            // Missing properties give an empty id and birth date, entry AUTH and locale EN.
            // valueOf is case-sensitive, so -Dentry=auth throws IllegalArgumentException and the
            // host is never created.
            val config = MyIdConfig(
                clientId = "example-host",
                passportData = System.getProperty("id", ""),
                dateOfBirth = System.getProperty("birth", ""),
                entryType = MyIdEntryType.valueOf(System.getProperty("entry", "AUTH")),
                locale = MyIdLocale.valueOf(System.getProperty("locale", "EN")),
            )
            // Robolectric does not start the target activity; it only records the request, which
            // run() reads back after setup.
            launcher.launch(MyIdClient().createIntent(this, config))
        }

        override fun onSuccess(result: MyIdResult) = println("listener: onSuccess $result")
        override fun onError(exception: MyIdException) = println("listener: onError ${exception.code} ${exception.message}")
        override fun onUserExited() = println("listener: onUserExited")
    }

    @Test
    fun run() {
        // start() returns the port the server listens on, and that port goes into the base URL
        // below.
        val server = VerificationServer(File("stubs/server/persons.csv"))
        System.setProperty("myid.base.url", "http://127.0.0.1:${server.start()}/")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA) // the person allows it
        setupDeclaredProviders()
        // setup() runs create, start and resume, so the SDK intent has been launched once this
        // returns.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // This is null if onCreate launched nothing, and the next line then fails on it.
        val started = shadowOf(host).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(started.intent.component!!.className) as Class<Activity>
        // The screen is built with the launching intent, so it sees the same extras the host sent.
        val screen = Robolectric.buildActivity(screenClass, started.intent).setup().get()
        // The face screen's camera comes up in the background, as on a device, and then reaches the screen.
        if (screen is MyIdFaceDetection) ProcessCameraProvider.getInstance(screen).get(10, TimeUnit.SECONDS)
        // Runs the tasks posted to the main looper, including the camera's, so the drawn screen
        // shows their effect.
        shadowOf(screen.mainLooper).idle()

        val view: View = screen.window.decorView
        // The size comes from the laid-out decor view; createBitmap throws if either side is 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The file is named after the screen, e.g. target/MyIdFaceDetection.png; mkdirs creates
        // target/ on a first run.
        val png = File("target/${screenClass.simpleName}.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${screenClass.simpleName}, written to $png")

        // The screen's layout must contain myidButtonBack for this click to happen.
        screen.findViewById<View>(R.id.myidButtonBack).performClick()
        // Hands the screen's result code and data to the host as the answer to its recorded
        // request; this is what reaches the listener.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        server.stop()
    }
}
