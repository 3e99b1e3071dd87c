/*
 * Formats an EditText as the user types and reports each result. On every change it scores all
 * masks against the new text, applies the best one, writes back the formatted text if it differs
 * and notifies the listener. Writing back re-enters the watcher, so a flag stops that nested call.
 * Instances exist only through attach, which also registers them on the field.
 */
package mask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.input.InputFormatListener
import matching.MatchType

/**
 * Keeps an [EditText] formatted by the best-fitting of its masks (the primary one wins ties) and
 * reports each change to the listener.
 */
class InputFormatter private constructor(
    private val editText: EditText,
    primaryFormat: String,
    affineFormats: List<String>,
    private val matchType: MatchType,
    private val listener: InputFormatListener,
) : TextWatcher {

    /**
     * The primary mask is always first, so the list is never empty.
     */
    private val masks = (listOf(primaryFormat) + affineFormats).map { Mask(it) }
    /**
     * True only while this watcher writes formatted text back into the field.
     */
    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (formatting) return
        val text = s?.toString().orEmpty()
        // maxByOrNull keeps the first of equal scores, so the primary mask wins ties.
        val mask = masks.maxByOrNull { matchType.affinity(it, text) } ?: return
        val result = mask.apply(text)
        if (result.formattedText != text) {
            formatting = true
            editText.setText(result.formattedText)
            editText.setSelection(result.formattedText.length)
            // Cursor goes to the end of the formatted text; the nested call triggered by setText
            // returned at the flag.
            formatting = false
        }
        // Called once per user change, even when the text needed no reformatting.
        listener.onValueChanged(result.complete, result.extractedValue, result.formattedText)
    }

    companion object {
        /**
         * The constructor is private, so this is the only way to get a formatter, and it is always
         * registered on its field.
         */
        fun attach(
            editText: EditText,
            primaryFormat: String,
            affineFormats: List<String>,
            matchType: MatchType,
            listener: InputFormatListener,
        ): InputFormatter = InputFormatter(editText, primaryFormat, affineFormats, matchType, listener)
            .also { editText.addTextChangedListener(it) }
    }
}
