/*
 * Drives MyIdDocument, which opens a document type dialog. After the ID card choice, its
 * BarcodeAnalyzer takes barcodes whose raw value is an MRZ, fills SessionState from it and opens
 * the face screen once. The face screen's code is then returned to the host. In strict mode the
 * dialog cannot be dismissed, and a denied camera ends with 102.
 */
package uz.myid.android.sdk.presentation

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.document.DocTypeDialogFragment
import app.session.SessionState
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.lang.reflect.Proxy
import scan.vision.BarcodeAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.R

@RunWith(RobolectricTestRunner::class)
class MyIdDocumentTest {
    private val idCard = "I<UZBAD1234567731503900123456<\n8507228F3206308UZB<<<<<<<<<<<4\n" +
            "KARIMOVA<<NILUFAR<<<<<<<<<<<<<"

    @Before
    fun setUp() = SessionState.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MyIdDocument {
        // Camera permission is granted before launch, so the screen goes past the permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        setupDeclaredProviders()
        return Robolectric.buildActivity(MyIdDocument::class.java).setup().get().also { idle() }
    }

    private fun MyIdDocument.docTypeDialog() =
        supportFragmentManager.fragments.filterIsInstance<DocTypeDialogFragment>().single()

    @Test
    fun decodedMrzFillsTheSessionAndOpensTheFaceScreenWhoseResultGoesBack() {
        SessionState.startInStrictMode = true
        val activity = start()
        val dialog = activity.docTypeDialog()
        // Text of each TextView child of the dialog, in order.
        val labels = (dialog.requireView() as ViewGroup).let { v ->
            (0 until v.childCount).mapNotNull { (v.getChildAt(it) as? TextView)?.text?.toString() }
        }
        assertEquals(listOf(R.string.myid_select_doc_type, R.string.myid_id_card, R.string.myid_passport).map(activity::getString), labels)
        assertFalse(dialog.isCancelable)

        // Choosing the ID card creates the barcode analyzer; the code it reads holds the MRZ.
        (dialog.requireView() as ViewGroup).getChildAt(1).performClick()
        idle()
        assertFalse(activity.isFinishing)
        // A Barcode over a proxy BarcodeSource that answers only getRawValue, returning the ID
        // card MRZ. Every other method returns null.
        val code = Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
            if (m.name == "getRawValue") idCard else null
        } as BarcodeSource)
        val analyzer = activity.analyzer as BarcodeAnalyzer
        analyzer.onResults(listOf(code), 0f, 0f)
        // The same code is read twice, but only one face screen may start, as the null check below
        // shows.
        analyzer.onResults(listOf(code), 0f, 0f)
        assertEquals("AD1234567", SessionState.passportData)
        // The TD1 card's document number and birth date go to the session, and its raw text goes
        // in as document data.
        assertEquals("22.07.1985", SessionState.dateOfBirth)
        assertEquals(idCard, SessionState.documentData)
        val face = shadowOf(activity).nextStartedActivity
        assertEquals(MyIdFaceDetection::class.java.name, face.component?.className)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // A null result intent is accepted, and the face screen's code 100 becomes this screen's
        // result.
        shadowOf(activity).receiveResult(face, 100, null)
        assertTrue(activity.isFinishing)
        assertEquals(100, shadowOf(activity).resultCode)
    }

    @Test
    fun outsideStrictModeTheDialogCanBeDismissed() {
        assertTrue(start().docTypeDialog().isCancelable)
    }

    @Test
    fun deniedCameraEndsWith102() {
        // Launched without granting the camera, so the screen asks for it and the test answers
        // with a denial.
        val activity = Robolectric.buildActivity(MyIdDocument::class.java).setup().get()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(102, shadowOf(activity).resultCode)
    }
}
