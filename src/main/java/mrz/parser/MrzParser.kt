package mrz.parser

import mrz.MrzResult

interface MrzParser {

    /**
     * Builds one result from the given fields, shaped by the options passed.
     */
    fun parse(fields: List<String>, options: MrzParserOptions): MrzResult
}
