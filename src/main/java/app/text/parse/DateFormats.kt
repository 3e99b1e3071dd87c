package app.text.parse

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date formats used for parsing.
 */
internal object DateFormats {

    /**
     * Date format with 2 digits year, whose century window starts 100 years ago.
     */
    val shortYearDateFormat = SimpleDateFormat("yyMMdd", Locale.US)
        .apply {
            // The window starts 100 years before now, so a two-digit year resolves into the last
            // hundred years and never to a year after the current one.
            val c = Calendar.getInstance()
            c.add(Calendar.YEAR, -100)
            set2DigitYearStart(c.time)
        }

    /**
     * Date format with 2 digits year, using the default century window.
     */
    val plainDateFormat = SimpleDateFormat("yyMMdd", Locale.US)

}
