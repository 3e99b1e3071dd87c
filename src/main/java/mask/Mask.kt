package mask

/**
 * A mask such as `[AA][0000000]` or `[00]{.}[00]{.}[0000]`: inside `[]` a `0` takes one digit and
 * an `A` one letter; the characters inside `{}` are fixed, inserted into the text and kept in the
 * extracted value.
 */
class Mask(format: String) {

    class Result(
        val formattedText: String,
        val extractedValue: String,
        val affinity: Int,
        val complete: Boolean,
    )

    private sealed class Element {
        class Slot(val symbol: Char) : Element() {
            fun accepts(c: Char) = if (symbol == '0') c.isDigit() else c.isLetter()
        }

        class Fixed(val char: Char) : Element()
    }

    private val elements: List<Element> = parse(format)

    /** Formats [text] from its start; characters the mask can't take are dropped. */
    fun apply(text: String): Result {
        val formatted = StringBuilder()
        var affinity = 0
        var e = 0
        var t = 0
        while (t < text.length && e < elements.size) {
            val c = text[t]
            when (val element = elements[e]) {
                is Element.Fixed -> {
                    formatted.append(element.char)
                    e++
                    // A fixed character typed by the person is taken; otherwise it is inserted.
                    if (c == element.char) {
                        t++
                        affinity++
                    } else {
                        affinity--
                    }
                }
                is Element.Slot -> {
                    // A rejected character is consumed and dropped, so the slot waits for the next
                    // one.
                    if (element.accepts(c)) {
                        formatted.append(c)
                        e++
                        affinity++
                    } else {
                        affinity--
                    }
                    t++
                }
            }
        }
        // Characters left over after the mask's end don't fit it.
        affinity -= text.length - t
        // Trailing fixed characters are only appended once text reaches them. Their absence never
        // makes the result incomplete: `[00]{.}` with "12" is complete as "12".
        val complete = elements.subList(e, elements.size).none { it is Element.Slot }
        return Result(formatted.toString(), formatted.toString(), affinity, complete)
    }

    private fun parse(format: String): List<Element> {
        val result = ArrayList<Element>()
        var block: Char? = null
        for (c in format) {
            when {
                // A block that is never closed is not an error; its elements are kept.
                block == null && (c == '[' || c == '{') -> block = c
                block == '[' && c == ']' || block == '{' && c == '}' -> block = null
                block == '[' -> {
                    // Any '[' inside a '[' block fails here, while inside '{' every character,
                    // brackets included, becomes fixed text.
                    require(c == '0' || c == 'A') { "Unsupported mask symbol '$c' in $format" }
                    result.add(Element.Slot(c))
                }
                block == '{' -> result.add(Element.Fixed(c))
                else -> throw IllegalArgumentException("Character '$c' outside a block in $format")
            }
        }
        return result
    }
}
