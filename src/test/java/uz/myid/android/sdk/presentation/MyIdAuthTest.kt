/*
 * Drives the MyIdAuth input screen: typing into its passport and date fields, pressing Next, and
 * checking which activity starts, what goes into SessionState and which errors show. Results from
 * the face screen reach the host only for some codes, and the help dialog starts document scanning
 * in strict or non-strict mode.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.session.SessionState
import dialog.SerialNumberHelpDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.view.InputView

@RunWith(RobolectricTestRunner::class)
class MyIdAuthTest {
    private lateinit var activity: MyIdAuth

    @Before
    fun setUp() {
        // Resetting before launch keeps one test's session data out of the next.
        SessionState.reset()
        activity = Robolectric.buildActivity(MyIdAuth::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun type(number: String, date: String? = null) {
        activity.passportInput.myidInputView.setText(number)
        date?.let { activity.dateInput.myidInputView.setText(it) }
    }

    /**
     * Clicks Next, runs the posted work, and returns the started intent, or null when the input
     * was refused.
     */
    private fun next(): Intent? {
        activity.findViewById<TextView>(R.id.myidButtonNext).performClick()
        idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Error text under an input view, or an empty string when none is set.
     */
    private fun error(input: InputView) =
        input.findViewById<TextView>(R.id.myidInputError).text?.toString().orEmpty()

    @Test
    fun validInputOpensFaceScreenAndOnlyListedCodesReachTheHost() {
        type("AA1234567", "01021990")
        // The date field's mask adds the dots.
        assertEquals("01.02.1990", activity.dateInput.myidInputView.text.toString())
        val face = next()!!
        assertEquals(MyIdFaceDetection::class.java.name, face.component?.className)
        assertEquals("AA1234567", SessionState.passportData)
        assertEquals("01.02.1990", SessionState.dateOfBirth)

        // Code 104 is not passed on and the screen stays open, while 120 finishes it with the same
        // code and extras.
        shadowOf(activity).receiveResult(face, 104, Intent())
        assertFalse(activity.isFinishing)

        val again = next()!!
        val data = Intent().putExtra("key", "value")
        shadowOf(activity).receiveResult(again, 120, data)
        assertTrue(activity.isFinishing)
        assertEquals(120, shadowOf(activity).resultCode)
        assertEquals("value", shadowOf(activity).resultIntent.getStringExtra("key"))
    }

    @Test
    fun validPinflFillsTheBirthDate() {
        // A valid PINFL alone fills both the date field and the session birth date.
        type("31503901234562")
        assertEquals("15.03.1990", activity.dateInput.myidInputView.text.toString())
        assertEquals(MyIdFaceDetection::class.java.name, next()?.component?.className)
        assertEquals("15.03.1990", SessionState.dateOfBirth)
    }

    @Test
    fun badInputShowsTheErrorOnItsField() {
        type("AA123", "01021990")
        assertNull(next())
        assertEquals(activity.getString(R.string.myid_please_enter_valid_data), error(activity.passportInput))
        // Typing again clears the passport error.
        type("AA1234567")
        assertFalse(activity.passportInput.hasError)

        type("AA1234567", "31041990")
        assertNull(next())
        assertEquals(activity.getString(R.string.myid_please_enter_valid_date), error(activity.dateInput))

        // A date ten years back is well formed, so the field shows no error while typing. Only
        // Next checks the age, and the session stays empty.
        val tenYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }.time
        type("AA1234567", SimpleDateFormat("ddMMyyyy", Locale.US).format(tenYearsAgo))
        assertFalse(activity.dateInput.hasError)
        assertNull(next())
        assertEquals(activity.getString(R.string.myid_please_enter_person_date), error(activity.dateInput))
        assertEquals("", SessionState.passportData)
    }

    @Test
    fun helpDialogStartsDocumentScanAndBackCloses() {
        // The ID card button sets non-strict mode and the passport button sets strict mode. Both
        // start MyIdDocument.
        for ((buttonId, strict) in listOf(R.id.myidHelpScanIdCard to false, R.id.myidHelpScanPassport to true)) {
            // The end icon of the passport field opens the help dialog.
            activity.passportInput.findViewById<android.view.View>(R.id.myidInputEndIcon).performClick()
            idle()
            val dialog = activity.supportFragmentManager.fragments
                .filterIsInstance<SerialNumberHelpDialogFragment>().single()
            dialog.requireView().findViewById<TextView>(buttonId).performClick()
            idle()
            assertEquals(strict, SessionState.startInStrictMode)
            assertEquals(MyIdDocument::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        }
        activity.findViewById<android.view.View>(R.id.myidButtonBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
