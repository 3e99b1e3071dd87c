package uz.myid.android.sdk.presentation.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.hide
import app.util.show
import uz.myid.android.sdk.R

/** A titled text field with an optional end icon and an error line under it. */
class InputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Must stay above the properties below: they are initialized in order, and findViewById needs
     * the inflated layout.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.myid_input_view, this, true)
    }

    val myidInputTitle: TextView = findViewById(R.id.myidInputTitle)
    val myidInputView: EditText = findViewById(R.id.myidInputView)
    private val endIcon: ImageView = findViewById(R.id.myidInputEndIcon)
    private val errorText: TextView = findViewById(R.id.myidInputError)

    var hasError: Boolean = false
        private set

    /** [hint] titles the field, [example] shows in the empty field. */
    fun setHints(hint: String, example: String) {
        myidInputTitle.text = hint
        myidInputView.hint = example
    }

    /**
     * The icon stays hidden until a listener is set.
     */
    fun setEndIconOnClickListener(listener: View.OnClickListener) {
        endIcon.show()
        endIcon.setOnClickListener(listener)
    }

    /** Shows [message] under the field; no message clears the error. */
    fun setError(message: String? = null) {
        // Only null clears; an empty string still counts as an error.
        hasError = message != null
        errorText.text = message
        if (hasError) errorText.show() else errorText.hide()
    }

    /** Digits keyboard and dd.mm.yyyy length for a date, capital letters or 14 digits otherwise. */
    fun setFilters(isDate: Boolean) {
        if (isDate) {
            myidInputView.inputType = InputType.TYPE_CLASS_NUMBER
            // 10 is the length of "dd.mm.yyyy".
            myidInputView.filters = arrayOf(InputFilter.LengthFilter(10))
        } else {
            myidInputView.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Assigning filters replaces any set before, so switching modes drops the other limit.
            myidInputView.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(14))
        }
    }

    fun setText(text: String) {
        myidInputView.setText(text)
        // Puts the cursor after the new text.
        myidInputView.setSelection(myidInputView.length())
    }
}
