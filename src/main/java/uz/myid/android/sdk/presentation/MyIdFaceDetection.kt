/*
 * Runs a front-camera face capture screen and hands its outcome back through SessionState and an
 * activity result code. After camera permission is granted, bindCamera binds preview, analysis and
 * capture use cases, and analysis frames go to an ML Kit face analyzer. ScanListener callbacks
 * registered on faceGraphic update the status text or, through onCancel, take one photo that
 * PhotoCaptureCallback receives. submitCapture then either finishes at once or uploads the photo
 * through the view model, and handleCaptureError turns error codes into retry advice, a ban notice
 * or a finish with result 103. The capturing flag allows one photo per cycle, and
 * requestCameraPermission clears it to start a new cycle.
 */
package uz.myid.android.sdk.presentation

import app.face.analysis.FrameAnalyzer
import app.face.analysis.MlKitFaceAnalyzer
import app.face.analysis.ScanListener
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.auth.AuthResult
import app.camera.CameraPermissions
import com.google.mlkit.common.MlKitException
import app.device.SharedText
import app.flow.BanAdviceUpdater
import app.flow.DateFormatObserver
import app.flow.ErrorAdviceRenderer
import app.flow.LocaleActivity
import app.flow.PassportStateObserver
import app.flow.PhotoCaptureCallback
import app.flow.ResetViewsRenderer
import app.flow.SessionInitializer
import app.flow.ShowProcessRenderer
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mrz.MrzResult
import network.HttpConfig
import app.auth.remote.ResponseErrorHandler
import app.face.FaceResult
import app.session.SessionState
import app.util.applyInsets
import app.util.configureContext
import app.util.isValidPassportNumber
import app.util.isValidPinfl
import app.util.launchOnStart
import app.util.registerPermissionRequest
import app.util.setVisibleOrGone
import app.util.setupWindow
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.faceId.FaceGraphicView
import viewmodel.CameraProviderHolder
import app.document.DetectionViewModel
import viewmodel.PhotoUploadTask

/**
 * The internal views and fields can be reached from other classes in the module, such as the
 * app.flow helpers that receive this activity.
 */
class MyIdFaceDetection : LocaleActivity(), ScanListener {

  internal val faceLayout by lazy { findViewById<ConstraintLayout>(R.id.myidFaceLayout) }

  private val preview by lazy { findViewById<PreviewView>(R.id.myidFacePreview) }

  internal val faceGraphic by lazy { findViewById<FaceGraphicView>(R.id.myidFaceGraphic) }

  private val message by lazy { findViewById<TextView>(R.id.myidFaceMessage) }

  private val delayText by lazy { findViewById<TextView>(R.id.myidFaceDelay) }

  private val backButton by lazy { findViewById<ImageButton>(R.id.myidButtonBack) }

  private val orgLogo by lazy { findViewById<ImageView>(R.id.myidOrgLogo) }

  internal val loadingLayout by lazy { findViewById<LinearLayout>(R.id.myidLoadingLayout) }

  internal val loadingMessage by lazy { loadingLayout.findViewById<TextView>(R.id.myidLoadingMessage) }

  internal val adviceLayout by lazy { findViewById<NestedScrollView>(R.id.myidAdviceLayout) }

  internal val adviceImage by lazy { adviceLayout.findViewById<ImageView>(R.id.myidAdviceImage) }

  internal val adviceTitle by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceTitle) }

  internal val adviceDescription by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceDescription) }

  internal val adviceFirst by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceFirst) }

  internal val adviceSecond by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceSecond) }

  internal val adviceThird by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceThird) }

  internal val adviceTimer by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceTimer) }

  internal val adviceButtonSecond by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceButtonSecond) }

  private val adviceCall by lazy { adviceLayout.findViewById<LinearLayout>(R.id.myidAdviceCall) }

  internal val adviceCallMessage by lazy { adviceLayout.findViewById<TextView>(R.id.myidAdviceCallMessage) }

  /**
   * Built directly rather than through a ViewModelProvider, so each activity instance gets a new
   * DetectionViewModel with its own HttpClient.
   */
  private val authViewModel by lazy {
    DetectionViewModel(
      ResponseErrorHandler(HttpClient(Android, HttpConfig)),
    )
  }

  internal val viewModel: DetectionViewModel
    get() = authViewModel

  /** Supplies the CameraX provider. */
  private val cameraProviderHolder by lazy { CameraProviderHolder(this) }

  /** ML Kit face analyzer; re-created on every rebind. */
  private var faceAnalyzer: FrameAnalyzer? = null

  /** Current use cases. */
  internal var imageCapture: ImageCapture? = null
  internal var imageAnalysis: ImageAnalysis? = null

  /**
   * Set by onCancel so that repeated triggers take a single photo, and cleared only by
   * requestCameraPermission.
   */
  private var capturing = false

  internal var capturedBitmap: Bitmap? = null

  /**
   * Read once when the activity is constructed, and becomes empty when the organization has no
   * phone number.
   */
  internal val phoneNumber = SessionState.organizationDetails.phoneNumber.orEmpty()

  private val orientationListener by lazy { FaceOrientationListener(this) }

  /**
   * Code 120 falls into the blur advice branch of handleCaptureError.
   */
  internal val blurException by lazy { MyIdException(getString(R.string.myid_blur_fail), 120) }

  private val myIdError by lazy { MyIdError() }

  /**
   * Registered during construction, because the Activity Result API needs this before the activity
   * starts. A denial ends the screen with result code 102.
   */
  private val permissionLauncher = registerPermissionRequest { granted ->
    if (granted) observeCameraProvider() else {
      setResult(102, Intent())
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setupWindow()
    setContentView(R.layout.myid_face_activity)
    applyInsets()
    configureContext()
    requestCameraPermission()
    val logo = SessionState.organizationDetails.logo
    // The logo is a drawable resource id, decoded into a bitmap.
    if (logo != null) orgLogo.setImageBitmap(BitmapFactory.decodeResource(resources, logo))
    faceGraphic.setCameraListener(this)
    backButton.setOnClickListener { finish() }
    adviceCall.setOnClickListener {
      try {
        startActivity(
          Intent(Intent.ACTION_DIAL).apply {
            // Spaces and plus signs are stripped before dialing, so for example "+1 23 45" becomes
            // "tel:12345".
            data = Uri.parse("tel:${phoneNumber.trim().replace(" ", "").replace("+", "")}")
          }
        )
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    }
    // Tapping the timer restarts the whole flow: permission, camera binding and a fresh capture
    // cycle.
    adviceTimer.setOnClickListener { requestCameraPermission() }

    // The passport data holds either a passport number or a PINFL
    val passportData = SessionState.passportData
    // The passport check comes first, so a value that passes both checks is treated as a passport
    // number. Only one of the two fields is ever non-null.
    if (passportData.isValidPassportNumber()) {
      viewModel.passport = passportData
      viewModel.pinfl = null
    } else if (isValidPinfl(passportData)) {
      viewModel.pinfl = passportData
      viewModel.passport = null
    } else {
      viewModel.passport = null
      viewModel.pinfl = null
    }

    // Convert the birth date from dd.MM.yyyy to yyyy-MM-dd when possible
    var dateOfBirth = SessionState.dateOfBirth
    try {
      // Only 10-character values are reparsed, so "05.03.1990" becomes "1990-03-05". A parse
      // failure keeps the original string. SimpleDateFormat is lenient by default, so "31.02.1990"
      // rolls over to "1990-03-03".
      if (dateOfBirth.isNotEmpty() && dateOfBirth.length == 10) {
        val newFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(dateOfBirth)
        if (date != null) dateOfBirth = newFormat.format(date)
      }
    } catch (e: Throwable) {
      // keep the date as given
    }
    viewModel.birthDate = dateOfBirth

    // Persistent per-install identifier
    try {
      // Mode 0 is MODE_PRIVATE, so the id is stored in this app's private preferences and kept
      // across launches.
      val prefs = getSharedPreferences("MYID_SHARED_PREFS", 0)
      SharedText.deviceId = prefs.getString("MYID_UNIQUE_ID", null)
      if (SharedText.deviceId == null) {
        SharedText.deviceId = UUID.randomUUID().toString()
        prefs.edit().putString("MYID_UNIQUE_ID", SharedText.deviceId).apply()
      }
    } catch (e: Throwable) {
      // This fallback id is not saved, so it can differ on every launch.
      SharedText.deviceId = UUID.randomUUID().toString()
    }
    viewModel.deviceToken = SharedText.deviceId

    // Each observer is started through launchOnStart, in the order shown.
    launchOnStart(PassportStateObserver(viewModel, this))
    launchOnStart(DateFormatObserver(viewModel, this))
    launchOnStart(SessionInitializer(viewModel, this))
  }

  override fun onPause() {
    super.onPause()
    // The analyzer is closed but its reference is kept, which onResume uses to decide whether to
    // rebuild it.
    faceAnalyzer?.close()
  }

  override fun onResume() {
    super.onResume()
    // The analyzer closed at pause is made again once the camera is bound, unless a capture
    // stopped it.
    if (faceAnalyzer != null && !capturing) faceAnalyzer = runCatching { MlKitFaceAnalyzer(this, faceGraphic) }.getOrNull()
  }

  override fun onDestroy() {
    super.onDestroy()
    faceAnalyzer?.close()
    orientationListener.disable()
  }

  // region Face detection
  override fun onCancel() {
    // Ignores further triggers until requestCameraPermission resets the flag.
    if (capturing) return
    capturing = true
    faceAnalyzer?.close()
    faceGraphic.reset()
    lifecycleScope.launch(Dispatchers.Main) { ResetViewsRenderer(this@MyIdFaceDetection).render() }
    // If no camera has been bound, imageCapture is null and no photo is taken, but capturing stays
    // true until the next requestCameraPermission.
    imageCapture?.takePicture(
      ContextCompat.getMainExecutor(this),
      PhotoCaptureCallback(this),
    )
  }

  override fun onStatus(status: String, delay: Int) {
    message.text = status
    // A delay of 0 or less hides the countdown view, though its text is still set.
    delayText.setVisibleOrGone(delay > 0)
    delayText.text = delay.toString()
  }

  override fun onResult(mrz: MrzResult) {}

  override fun onReset() {}

  private fun focusOnCenter(camera: Camera) {
    // Before layout the preview has no size, so focusing is deferred to a global layout listener
    // that receives the camera.
    if (preview.measuredWidth > 0 && preview.measuredHeight > 0) {
      try {
        // With a surface of width and height 1, the point (0.5, 0.5) is the centre in normalized
        // coordinates.
        val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
        val centerPoint = factory.createPoint(.5f, .5f)
        val action = FocusMeteringAction.Builder(
          centerPoint,
          FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
        ).apply {
          // Autofocus and auto-exposure lock on the centre and are cancelled after 3 seconds.
          setAutoCancelDuration(3, TimeUnit.SECONDS)
        }.build()
        camera.cameraControl.startFocusAndMetering(action)
      } catch (e: Throwable) {
        e.printStackTrace()
      }
    } else preview.viewTreeObserver.addOnGlobalLayoutListener(FaceCameraFocusListener(preview, camera))
  }
  // endregion

  // region Finish
  internal fun finishWithFace(faceResult: FaceResult?) {
    SessionState.result = MyIdResult(
      capturedBitmap.takeIf { SessionState.withPhoto },
      faceResult?.faceId,
      faceResult?.confidence
    )

    // Result codes used here: 100 for success, 102 for a denied permission and 103 for an error
    // stored in SessionState.exception.
    setResult(100, Intent())
    finish()
  }

  internal fun finishWithError(exception: MyIdException) {
    SessionState.exception = exception

    setResult(103, Intent())
    finish()
  }
  // endregion

  // region Camera & detection
  internal fun requestCameraPermission() {
    // Opens a new capture cycle and shows the progress view before asking for permission, so the
    // screen is covered while the camera is rebound.
    capturing = false
    viewModel.progressMessageId.value = R.string.myid_sending_photo
    lifecycleScope.launch(Dispatchers.Main) { ShowProcessRenderer(this@MyIdFaceDetection).render() }
    permissionLauncher.launch(CameraPermissions.CAMERA_PERMISSIONS)
  }

  private fun observeCameraProvider() {
    // If liveProvider returns null, nothing is bound. Every value the provider emits rebinds all
    // use cases.
    cameraProviderHolder.liveProvider()?.observe(this) {
      bindCamera(provider = it)
    }
  }

  private fun bindCamera(provider: ProcessCameraProvider) {
    // Stop the previous analyzer before creating a new one
    faceAnalyzer?.close()
    // If the analyzer cannot be built, the method returns before any use case is bound, which
    // leaves the camera off.
    val analyzer = runCatching { MlKitFaceAnalyzer(this, faceGraphic) }.getOrElse { return }
    faceAnalyzer = analyzer

    // Preview, analysis and capture share one target resolution, chosen by the current
    // orientation.
    val targetSize = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
      CameraPermissions.portraitSize else CameraPermissions.landscapeSize
    val previewUseCase = Preview.Builder()
      .setTargetResolution(targetSize)
      .build()
      .apply { setSurfaceProvider(preview.surfaceProvider) }

    imageAnalysis = ImageAnalysis.Builder()
      .setTargetResolution(targetSize)
      .build()
      .apply {
        // Frames are analyzed on the main thread. Only MlKitException is caught and printed; any
        // other exception propagates.
        setAnalyzer(ContextCompat.getMainExecutor(this@MyIdFaceDetection)) {
          try {
            faceAnalyzer?.analyze(it)
          } catch (e: MlKitException) {
            e.printStackTrace()
          }
        }
      }

    imageCapture = ImageCapture.Builder()
      .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
      .setTargetResolution(targetSize)
      .setJpegQuality(100)
      .build()

    // Enabled on every bind but disabled only in onDestroy.
    orientationListener.enable()

    val useCaseGroup = UseCaseGroup.Builder()
      .addUseCase(previewUseCase)
      .apply { imageAnalysis?.let { addUseCase(it) } }
      .apply { imageCapture?.let { addUseCase(it) } }
      .build()
    runCatching {
      // Unbinding first releases the use cases of an earlier bind. Any failure, including one from
      // focusOnCenter, is only printed.
      provider.unbindAll()
      focusOnCenter(
        camera = provider.bindToLifecycle(
          this,
          CameraSelector.DEFAULT_FRONT_CAMERA,
          useCaseGroup
        )
      )
    }.onFailure { it.printStackTrace() }
  }
  // endregion

  // region Capture outcomes
  internal fun handleCaptureError(e: MyIdException) {
    // Code 122 goes to the ban branch whatever externalId holds.
    if (e.code != 122) {
      // The liveness and blur codes show retry advice only when SessionState.externalId is empty;
      // with an external id every error code finishes the activity with result 103.
      if (SessionState.externalId.length == 0) {
        when (e.code) {
          3, 14 -> lifecycleScope.launch(Dispatchers.Main) {
            ErrorAdviceRenderer(this@MyIdFaceDetection, R.string.myid_liveness_fail).render()
          }

          20, 120 -> lifecycleScope.launch(Dispatchers.Main) {
            ErrorAdviceRenderer(this@MyIdFaceDetection, R.string.myid_blur_fail).render()
          }

          else -> finishWithError(e)
        }
      } else finishWithError(e)
    } else {
      // The exception message is parsed as a number and passed as until. A null or non-numeric
      // message gives 0.
      val until = e.message?.toLongOrNull() ?: 0L
      lifecycleScope.launch(Dispatchers.Main) { BanAdviceUpdater(until, this@MyIdFaceDetection, e).update() }
      // Done is set right after the update coroutine is launched, without waiting for it to
      // finish.
      viewModel.uiStateFlow.value = AuthResult.Done
    }
  }

  internal fun submitCapture() {
    try {
      // SessionState.photoFileName is used as a private file name to delete; a failure is printed
      // and does not stop the submit.
      deleteFile(SessionState.photoFileName)
    } catch (e: Throwable) {
      e.printStackTrace()
    }
    // For the FACE entry type, no upload happens and the result carries only the optional bitmap.
    if (SessionState.entryType == MyIdEntryType.FACE) finishWithFace(null)
    else {
      // The local copy keeps the bitmap reference at this moment, so later changes to
      // capturedBitmap do not reach the upload task.
      val bitmap = capturedBitmap
      viewModel.uiStateFlow.value = AuthResult.Loading
      viewModel.progressMessageId.value = R.string.myid_sending_photo
      // The upload runs in viewModelScope rather than lifecycleScope, so its lifetime follows the
      // view model.
      viewModel.viewModelScope.launch(block = PhotoUploadTask(viewModel, bitmap))
    }
  }
  // endregion
}
