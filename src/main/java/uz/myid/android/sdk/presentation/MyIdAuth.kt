/*
 * Collects a document serial number and a birth date, validates them, and starts the
 * face-detection screen. The input views are looked up lazily, and each input gets a mask
 * attached. Next validates the passportNumber and dateOfBirth fields, not the view text. The help
 * dialog's callbacks open the document scanner in one of two modes. Child screens are all launched
 * through resultLauncher, and result codes 100–103 and 120 are passed straight back to this
 * activity's caller before it finishes.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.flow.BirthDateInputListener
import app.flow.InputClearingListener
import app.flow.LocaleActivity
import app.session.SessionState
import app.util.registerActivityResult
import app.util.ActivityUtils
import app.util.isAtLeast14YearsOld
import app.util.isValidBirthDate
import app.util.isValidId
import app.util.setTextColorRes
import dialog.SerialNumberHelpDialogFragment
import mask.InputFormatter
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.view.InputView
import matching.MatchType

class MyIdAuth : LocaleActivity()
  , SerialNumberHelpDialogFragment.Listener {

    private val passportInputLazy = lazy { findViewById<InputView>(R.id.myidInputPassport) }
    private val dateInputLazy = lazy { findViewById<InputView>(R.id.myidInputDate) }
    private val nextButtonLazy = lazy { findViewById<TextView>(R.id.myidButtonNext) }
    private val backButtonLazy = lazy { findViewById<ImageButton>(R.id.myidButtonBack) }
    private val orgLogoLazy = lazy { findViewById<ImageView>(R.id.myidOrgLogo) }

    var passportNumber: String = ""
    var dateOfBirth: String = ""

    /**
     * Only the listed result codes are forwarded and close this screen. Any other code, such as a
     * cancelled child, leaves the form open for another try.
     */
    private val resultLauncher = registerActivityResult {
        when (resultCode) {
            100,
            102,
            101,
            120,
            103,
                -> {
                setResult(resultCode, data)
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepare activity and set content view
        ActivityUtils.prepare(this@MyIdAuth)
        setContentView(R.layout.myid_auth_activity)
        ActivityUtils.applyLocale(this@MyIdAuth)

        // The logo is an optional resource id, so the image is only replaced when the organization
        // supplies one.
        SessionState.organizationDetails.logo?.let { orgLogo ->
            orgLogoLazy.value.setImageBitmap(BitmapFactory.decodeResource(resources, orgLogo))
        }

        // Apply placeholders to input views
        passportInputLazy.value.setHints(
            getString(R.string.myid_serial_number_hint),
            getString(R.string.myid_serial_number_hint_ex)
        )
        dateInputLazy.value.setHints(
            getString(R.string.myid_date_of_birth_hint),
            getString(R.string.myid_date_of_birth_hint_ex)
        )

        passportInputLazy.value.setEndIconOnClickListener {
            showPassportHelpDialog()
        }

        nextButtonLazy.value.setOnClickListener {
            onNextClicked(it)
        }

        backButtonLazy.value.setOnClickListener {
            onBackClicked(it)
        }

        // This alternative mask has fourteen characters in groups of 3, 3, 3, 3 and 2. The primary
        // mask has a group of two followed by a group of seven.
        val additionalMasks = arrayListOf("[000][000][000][000][00]")

        InputFormatter.attach(passportInputLazy.value.myidInputView,
            "[AA][0000000]",
            additionalMasks,
            MatchType.WHOLE_STRING,
            BirthDateInputListener(this)
        )
        // The date mask has groups of 2, 2 and 4 separated by dots, and it has no alternatives.
        InputFormatter.attach(dateInputLazy.value.myidInputView,
            "[00]{.}[00]{.}[0000]",
            emptyList(),
            MatchType.WHOLE_STRING,
            InputClearingListener(this)
        )

        dateInputLazy.value.setFilters(true)
        passportInputLazy.value.setFilters(false)
    }

    override fun onScanIdCard() {
        // The strict-mode flag is written into shared session state before the scanner starts, so
        // MyIdDocument can read which option was chosen.
        SessionState.startInStrictMode = false
        resultLauncher.launch(Intent(this@MyIdAuth, MyIdDocument::class.java))
    }

    override fun onScanPassport() {
        SessionState.startInStrictMode = true
        resultLauncher.launch(Intent(this@MyIdAuth, MyIdDocument::class.java))
    }

    fun updateInputColor(inputView: InputView) {
        // The error colour wins over the focus colour, so a focused field with an error still
        // shows red.
        val color = when {
            inputView.hasError -> R.color.myid_color_red
            inputView.myidInputView.isFocused -> R.color.myid_color_app
            else -> R.color.myid_color_input
        }
        inputView.myidInputTitle.setTextColorRes(color)
    }

    // Handle the "Next" button click
    private fun onNextClicked(view: View) {
        // Only the first failing check shows an error. For example, a valid number with a
        // well-formed date that gives an age of 10 fails only the third check, and the date field
        // is flagged.
        when {
            !passportNumber.isValidId() -> {
                // Show error if passport number is invalid
                passportInputLazy.value.setError(getString(R.string.myid_please_enter_valid_data))
            }
            !dateOfBirth.isValidBirthDate() -> {
                // Show error if date of birth is invalid
                dateInputLazy.value.setError(getString(R.string.myid_please_enter_valid_date))
            }
            !dateOfBirth.isAtLeast14YearsOld() -> {
                // Show error if the person's date is not accepted
                dateInputLazy.value.setError(getString(R.string.myid_please_enter_person_date))
            }
            else -> {
                // Save data into SessionState and navigate if valid
                SessionState.setSessionData(passportNumber, dateOfBirth)
                // Session data is stored before launch, so the face screen can read it.
                resultLauncher.launch(Intent(this, MyIdFaceDetection::class.java))
            }
        }
    }


    // Handle the "Back" button click
    private fun onBackClicked(view: View) {
        finish()
    }

    private fun showPassportHelpDialog() {
        // If showing the dialog fails, the error is only printed and the user stays on the form.
        // The listener is set first so the dialog's scan choices reach onScanIdCard or
        // onScanPassport.
        try {
            SerialNumberHelpDialogFragment().apply {
                listener = this@MyIdAuth
                show(supportFragmentManager, tag)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * These getters expose the lazily found views, and the first read triggers the findViewById
     * lookup.
     */
    val passportInput: InputView
        get() = passportInputLazy.value

    val dateInput: InputView
        get() = dateInputLazy.value


    companion object {
        var instanceCount = 0
    }
}
