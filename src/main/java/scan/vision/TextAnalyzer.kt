/*
 * Runs ML Kit Latin text recognition on camera frames and searches the recognized text for a
 * two-line passport MRZ. process returns the recognizer's task. onResults concatenates element
 * text in block, line and element order. After each new element, it searches for a 44-character
 * first line and a 44-character second line. When both match, their joined text is decoded, and
 * the first result whose four check digits all pass goes to the listener and ends the frame.
 */
package scan.vision

import android.content.Context
import app.face.analysis.FrameAnalyzer
import app.face.analysis.ScanListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import mrz.MrzDecoder
import mrz.MrzResult
import java.util.regex.Pattern

class TextAnalyzer( context: Context, private val listener:ScanListener) : FrameAnalyzer(context) {
    private val recognizer : TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val decoder : MrzDecoder = MrzDecoder()
    /**
     * Kept as a field but cleared at the start of every onResults, so text never carries over
     * between frames.
     */
    private var recognizedText = ""

    override fun close() {
        super.close()
        recognizer.close()
    }

    override fun process(image: InputImage): Task<Text> {
        return recognizer.process(image)
    }

    override fun onResults(results: Any, frameInterval: Float, currentFrameRate: Float) {
        val text = results as Text
        recognizedText = ""
        for (block in text.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    try {
                        // Elements are appended with no separator, so an MRZ line that recognition
                        // split into several elements joins back into one unbroken string.
                        recognizedText += element.text
                        // First line: 'P', one letter, digit or '<', three letters, then 39
                        // characters of A–Z, 0–9 or '<', for 44 characters in all.
                        val p1 = Pattern.compile("(P[A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{39})")
                        val m1 = p1.matcher(recognizedText)
                        // Second line: groups of 9, 1, 3, 6, 1, 1, 6, 1, 14, 1 and 1 characters,
                        // which sum to 44. This follows the passport MRZ order: document number,
                        // check digit, nationality, birth date, check digit, sex, expiry date,
                        // check digit, optional data, its check digit and the composite check
                        // digit.
                        val p2 = Pattern.compile("([A-Z0-9<]{9})([0-9]{1})([A-Z]{3})(" +
                                        "[0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})([A-Z0-9<]{14})([0-9<]{1})([0-9]{1})")
                        val m2 = p2.matcher(recognizedText)
                        // The patterns are searched again after every element; the first valid
                        // result ends the frame.
                        if (m1.find()) {
                            if (m2.find()) {
                                // The two matched lines are joined with no line break, giving 88
                                // characters for the decoder.
                                var mrzText = m1.group(0)
                                mrzText += m2.group(0)
                                try {
                                    val decodingResult: MrzResult? = decoder.decode(mrzText)
                                    if (decodingResult != null && decodingResult.passportCheckValid && decodingResult.birthDateCheckValid && decodingResult.expiryDateCheckValid && decodingResult.compositeCheckValid) {
                                        listener.onResult(decodingResult)
                                        // Returns at once, so the remaining elements of this frame
                                        // are not scanned.
                                        return
                                    }
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Recognition failures are dropped with no listener call.
     */
    override fun onFailure(e: Throwable) {

    }


}
