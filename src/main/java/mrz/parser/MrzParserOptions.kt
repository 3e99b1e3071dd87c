/*
 * Settings handed to an MrzParser; lenient defaults to false.
 */
package mrz.parser

data class MrzParserOptions(
    val lenient: Boolean = false
)
