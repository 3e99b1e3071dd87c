/*
 * Callbacks a scan uses to report status, cancellation, reset and results.
 */
package app.face.analysis

import mrz.MrzResult

interface ScanListener {

    fun onStatus(msg: String, code: Int)
    fun onCancel()
    fun onReset()
    fun onResult(result: MrzResult)
}
