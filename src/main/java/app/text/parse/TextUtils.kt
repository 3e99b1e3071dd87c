package app.text.parse

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Replace runs of '<' by a single space and trim the resulting text.
 */
internal fun String.collapseSpaces(): String {
    // For example, "<DOE<<JOHN<" becomes " DOE JOHN " and then "DOE JOHN". A text made only of '<'
    // becomes empty.
    return RegexPatterns.angleBracketRun.replace(this, " ").trim()
}

/**
 * Extract an integer from the given range, or 0 if it is not a number.
 */
internal fun String.toIntInRange(range: IntRange) =
    substring(range).collapseSpaces().toIntOrNull() ?: 0

/**
 * Extract two strings separated by "<<" delimiter.
 */
internal fun String.splitAtDoubleAngle(range: IntRange): Pair<String, String> {
    // first part is before the "<<" delimiter
    // second part is after the "<<" delimiter
    val parts = substring(range).split("<<")
    // With no "<<" in the range, the whole text is the first part and the second part is empty.
    // Text after a second "<<" is dropped.
    val first = parts.getOrElse(0) { "" }
    val second = parts.getOrElse(1) { "" }
    // For example, "DOE<<JOHN<PAUL<<<" gives ("DOE", "JOHN PAUL").
    return first.collapseSpaces() to second.collapseSpaces()
}

/**
 * Return a MRZ date converted to the format "dd.MM.yyyy",
 * or the unchanged text if it cannot be parsed.
 */
internal fun String.reformatDate(format: SimpleDateFormat): String {
    // Any failure returns the receiver unchanged, including a null from parse that the !! below
    // turns into an exception.
    return try {
        // A new target format is built on each call, so it is never shared between calls.
        val targetFormat = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        val date = format.parse(this)!!
        targetFormat.format(date)
    } catch (error: Throwable) {
        this
    }
}
