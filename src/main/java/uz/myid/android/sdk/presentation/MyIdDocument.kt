package uz.myid.android.sdk.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.camera.CameraPermissions
import app.document.DocTypeDialogFragment
import app.face.analysis.FrameAnalyzer
import app.face.analysis.ScanListener
import app.flow.LocaleActivity
import app.session.SessionState
import app.util.registerActivityResult
import app.util.registerPermissionRequest
import mrz.MrzResult
import scan.vision.BarcodeAnalyzer
import scan.vision.TextAnalyzer
import uz.myid.android.sdk.R
import viewmodel.CameraProviderHolder

/**
 * Document scan: after the camera permission and a document-type choice, the back camera reads
 * the ID card's code or the passport's MRZ; the first decoded MRZ fills the session and opens face
 * detection, whose result code is passed back.
 */
internal class MyIdDocument : LocaleActivity(), ScanListener, DocTypeDialogFragment.DocTypeListener {

    private val preview by lazy { findViewById<PreviewView>(R.id.myidDocumentPreview) }

    private val backButton by lazy { findViewById<ImageButton>(R.id.myidButtonBack) }

    /** Analyzer of the chosen document type; closed after the first result and on destroy. */
    internal var analyzer: FrameAnalyzer? = null

    /**
     * Not saved in state, so a recreated activity can accept one more result.
     */
    private var scanned = false

    private val permissionLauncher = registerPermissionRequest { granted ->
        if (granted) showDocTypeDialog() else {
            // A denied camera permission ends the activity with result code 102, as on the face
            // screen.
            setResult(102, Intent())
            // A denial never shows the type dialog.
            finish()
        }
    }

    private val faceLauncher = registerActivityResult {
        // The face screen's result code and data reach the host unchanged.
        setResult(resultCode, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.myid_document_activity)
        backButton.setOnClickListener { finish() }
        permissionLauncher.launch(CameraPermissions.CAMERA_PERMISSIONS)
    }

    override fun onDestroy() {
        super.onDestroy()
        analyzer?.close()
    }

    private fun showDocTypeDialog() {
        // After recreation the fragment manager restores the dialog, so it is reused rather than
        // shown twice.
        val existing = supportFragmentManager.findFragmentByTag(DOC_TYPE_TAG) as? DocTypeDialogFragment
        val dialog = existing ?: DocTypeDialogFragment()
        // Set every time, because a restored fragment comes back without its listener.
        dialog.listener = this
        // Strict mode (the passport scan of the entry screen's help) is read here only: the type
        // dialog cannot be dismissed without choosing a document.
        dialog.isCancelable = !SessionState.startInStrictMode
        if (existing == null) {
            try {
                dialog.show(supportFragmentManager, DOC_TYPE_TAG)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun onIdCardSelected() {
        bindCamera { BarcodeAnalyzer(this, this) }
    }

    override fun onPassportSelected() {
        bindCamera { TextAnalyzer(this, this) }
    }

    private fun bindCamera(create: () -> FrameAnalyzer) {
        // Choosing a type again closes the previous analyzer first.
        analyzer?.close()
        // Without ML Kit (or without a camera) the preview stays empty and nothing is scanned.
        val frameAnalyzer = runCatching(create).getOrElse {
            it.printStackTrace()
            return
        }
        analyzer = frameAnalyzer
        // Frames are analyzed on the main thread.
        val executor = ContextCompat.getMainExecutor(this)
        // With no provider nothing is bound and no frames arrive.
        CameraProviderHolder(this).liveProvider()?.observe(this) { provider ->
            runCatching {
                val previewUseCase = Preview.Builder().build()
                    .apply { setSurfaceProvider(preview.surfaceProvider) }
                val analysis = ImageAnalysis.Builder().build()
                    .apply { setAnalyzer(executor, frameAnalyzer) }
                // Unbinding first lets a second choice replace the earlier use cases.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, previewUseCase, analysis
                )
            }.onFailure { it.printStackTrace() }
        }
    }

    override fun onResult(result: MrzResult) {
        // Several frames may decode before the analyzer stops: only the first one is used.
        if (scanned) return
        // Set before launching, so a late frame cannot open the face screen twice.
        scanned = true
        analyzer?.close()
        // birthDate is "dd.MM.yyyy" or, when it didn't parse, the raw MRZ text.
        SessionState.setSessionData(result.passportNumber, result.birthDate)
        SessionState.documentData = result.rawText
        faceLauncher.launch(Intent(this, MyIdFaceDetection::class.java))
    }

    /**
     * Scan status, cancel and reset are ignored on this screen.
     */
    override fun onStatus(msg: String, code: Int) {}

    override fun onCancel() {}

    override fun onReset() {}

    private companion object {
        const val DOC_TYPE_TAG = "myid_doc_type"
    }
}
