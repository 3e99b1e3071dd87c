package mrz

import app.text.parse.RegexPatterns
import formats.MrvaRecordParser
import formats.MrvbRecordParser
import formats.Td1RecordParser
import formats.Td2RecordParser
import formats.Td3RecordParser
import mrz.parser.MrzParserOptions

/**
 * Splits scanned text into MRZ lines and hands them to the parser whose layout fits.
 */
class MrzDecoder(private val options: MrzParserOptions = MrzParserOptions()) {

    /**
     * Returns the parsed MRZ, or null when no format fits the line count and lengths.
     */
    fun decode(text: String): MrzResult? {
        val lines = splitLines(text)
        val first = lines.firstOrNull() ?: return null
        val parser: mrz.parser.MrzParser = when {
            // Three lines of 30 are checked before the two-line rule, which would reject them.
            lines.size == 3 && lines.all { it.length == 30 } -> Td1RecordParser()
            // Past this point there are exactly two lines of equal length.
            lines.size != 2 || lines[1].length != first.length -> return null
            // A 44-character first line starting with "V" is read by the visa parser.
            first.length == 44 -> if (first.startsWith("V")) MrvaRecordParser() else Td3RecordParser()
            first.length == 36 -> when {
                first.startsWith("V") -> MrvbRecordParser()
                // At 36 characters, "IDFRA" is tested after "V" and before the TD2 fallback.
                first.startsWith("IDFRA") -> MrzParser()
                else -> Td2RecordParser()
            }
            else -> return null
        }
        return parser.parse(lines, options)
    }

    /**
     * Line breaks of any kind separate the lines; a single line of 90, 72 or 88 characters is
     * lines of 30, 36 or 44 joined without a break.
     */
    private fun splitLines(text: String): List<String> {
        // Blank lines and surrounding spaces are removed before lengths are compared.
        val lines = text.replace(RegexPatterns.lineBreak, "\n")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Only an unbroken single line is cut: 90 = 3×30, 72 = 2×36, 88 = 2×44.
        val single = lines.singleOrNull() ?: return lines
        return when (single.length) {
            90 -> single.chunked(30)
            72 -> single.chunked(36)
            88 -> single.chunked(44)
            else -> lines
        }
    }
}
