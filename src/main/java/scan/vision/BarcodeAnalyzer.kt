/*
 * Finds QR and Aztec codes in camera frames with ML Kit and reads their text as an MRZ. process
 * passes each image to the scanner and returns its task. onResults takes the barcode list, decodes
 * the text with MrzDecoder and calls the listener only when all four check digits pass. close
 * releases the base analyzer first and then the scanner.
 */
package scan.vision

import android.content.Context
import app.face.analysis.FrameAnalyzer
import app.face.analysis.ScanListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import mrz.MrzDecoder
import mrz.MrzResult

public class BarcodeAnalyzer(context: Context, private val listener:ScanListener) : FrameAnalyzer(context) {
    private val scanner : BarcodeScanner =
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC)
            .build())
    private val decoder : MrzDecoder = MrzDecoder()
    override fun close() {
        super.close()
        scanner.close()
    }
    override fun process(image: InputImage): Task<List<Barcode>> {

      return  scanner.process(image)
    }

    override fun onResults(results: Any, frameInterval: Float, currentFrameRate: Float) {
        // Unchecked cast: results must be the List<Barcode> produced by the scanner task.
        val barcodes = results as List<Barcode>
        if (barcodes.isNotEmpty()) {
            var mrzText = ""
            // Only the last barcode's raw value is kept, and a barcode with no raw value yields an
            // empty string.
            for (barcode in barcodes) {
                mrzText = barcode.rawValue ?: ""
            }
            // Text that fails to decode is logged, and the frame is dropped without notifying the
            // listener.
            try {
                val decodingResult: MrzResult? = decoder.decode(mrzText)
                if (decodingResult != null && decodingResult.passportCheckValid && decodingResult.birthDateCheckValid && decodingResult.expiryDateCheckValid && decodingResult.compositeCheckValid) {
                    listener.onResult(decodingResult)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Scanner failures are dropped with no listener call.
     */
    override fun onFailure(e: Throwable) {

    }


}
