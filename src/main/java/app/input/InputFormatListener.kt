package app.input

/** Receives the result of a masked field after every change of its text. */
interface InputFormatListener {
    /**
     * Called on every change, also when the text was left as it was.
     */
    fun onValueChanged(complete: Boolean, extractedValue: String, formattedValue: String)
}
