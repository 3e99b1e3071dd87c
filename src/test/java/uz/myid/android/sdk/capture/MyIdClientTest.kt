/*
 * Checks MyIdClient.createIntent and handleResult. The config is copied into SessionState, and the
 * intent opens the face screen directly when the data is already valid, otherwise the input
 * screen. handleResult turns a result code into one listener call and resets the session.
 */
package uz.myid.android.sdk.capture

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.fragment.app.FragmentActivity
import app.session.SessionState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uz.myid.android.sdk.presentation.MyIdAuth
import uz.myid.android.sdk.presentation.MyIdFaceDetection

@RunWith(RobolectricTestRunner::class)
class MyIdClientTest {
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val valid = MyIdConfig(
        clientId = "client", passportData = "AA1234567", dateOfBirth = "05.03.1990",
        externalId = "ext", threshold = 0.7f, withPhoto = true, withBlurryCheck = false,
    )

    /**
     * Class name of the activity that the intent created for config would open.
     */
    private fun screen(config: MyIdConfig) = MyIdClient().createIntent(host, config).component!!.className

    /**
     * Formats today minus the given years and months. Thirteen years and eleven months is still
     * under fourteen.
     */
    private fun yearsAgo(years: Int, months: Int) = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(
        Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.MONTH, -months) }.time
    )

    @Test
    fun createIntentRoutesAuthByInputAndFaceDirectly() {
        // valid has a well-formed passport number and a birth date more than fourteen years back,
        // so the input screen is skipped.
        assertEquals(MyIdFaceDetection::class.java.name, screen(valid))
        assertEquals("client", SessionState.sessionId)
        assertEquals("AA1234567", SessionState.passportData)
        assertEquals("05.03.1990", SessionState.dateOfBirth)
        assertEquals("ext", SessionState.externalId)
        assertEquals(0.7f, SessionState.confidenceThreshold)
        assertEquals(true, SessionState.withPhoto)
        assertEquals(false, SessionState.withBlurryCheck)

        // A PINFL also counts as valid. A short passport number, 31 April or an age under fourteen
        // sends the user to MyIdAuth, while FACE entry skips input even with no data.
        assertEquals(MyIdFaceDetection::class.java.name, screen(valid.copy(passportData = "31503901234562")))
        assertEquals(MyIdAuth::class.java.name, screen(valid.copy(passportData = "AA12345")))
        assertEquals(MyIdAuth::class.java.name, screen(valid.copy(dateOfBirth = "31.04.1990")))
        assertEquals(MyIdAuth::class.java.name, screen(valid.copy(dateOfBirth = yearsAgo(13, 11))))
        assertEquals(MyIdFaceDetection::class.java.name, screen(MyIdConfig(entryType = MyIdEntryType.FACE)))
    }

    @Test
    fun handleResultMapsCodesToTheListenerAndResetsTheSession() {
        val seen = mutableListOf<String>()
        val listener = object : MyIdResultListener {
            override fun onSuccess(result: MyIdResult) { seen += "success ${result.faceId}" }
            override fun onError(exception: MyIdException) { seen += "error ${exception.code} ${exception.message}" }
            override fun onUserExited() { seen += "exit" }
        }
        // Codes: 100 is success with SessionState.result, 101 and 102 give fixed messages, 103
        // passes SessionState.exception as it is, 120 gives the blur message and 0 means the user
        // exited.
        for (code in listOf(100, 101, 102, 103, 120, 0)) {
            // Re-seeded each round because handleResult clears the session, as the passportData
            // check shows.
            SessionState.passportData = "AA1234567"
            SessionState.result = MyIdResult(null, "face", 0.9)
            SessionState.exception = MyIdException("server said no", 5)
            handleResult(ActivityResult(code, Intent()), host, listener)
            assertEquals("", SessionState.passportData)
        }
        assertEquals(
            listOf(
                "success face", "error 101 Internal error", "error 102 Camera permission is required to continue",
                "error 5 server said no", "error 120 The photo is blurry", "exit",
            ),
            seen,
        )
    }
}
