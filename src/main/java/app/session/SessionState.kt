/*
 * Keeps one process-wide set of identity-capture session settings and results in a singleton whose
 * fields callers read and write directly. setSessionData fills passport data, birth date and entry
 * type together. reset restores every field to the values the initializers use and then shuts down
 * Sentry.
 */
package app.session

import io.sentry.Sentry
import java.util.Locale
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdLocale
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails

object SessionState {
    var sessionId: String = ""
    var passportData: String = ""
    var dateOfBirth: String = ""
    var externalId: String = ""
    var confidenceThreshold: Float = 0.5f
    var entryType: MyIdEntryType = SessionDefaults.entryType
    @JvmField
    var organizationDetails: OrganizationDetails = SessionDefaults.organizationDetails
    var buildMode: MyIdBuildMode = SessionDefaults.buildMode
    var locale: MyIdLocale = SessionDefaults.locale
    var withPhoto: Boolean = false
    var withBlurryCheck: Boolean = true
    var photoFileName: String = ""
    var vibrationEnabled: Boolean = true
    var result: MyIdResult = SessionDefaults.result
    var exception: MyIdException = SessionDefaults.exception
    var startInStrictMode: Boolean = false
    var documentData: String = ""

    /**
     * When only the two strings are passed, entryType becomes AUTH; all other fields keep their
     * current values.
     */
    fun setSessionData(
        passportData: String,
        dateOfBirth: String,
        entryType: MyIdEntryType = MyIdEntryType.AUTH
    ) {
        this.passportData = passportData
        this.dateOfBirth = dateOfBirth
        this.entryType = entryType
    }

    fun getOrganizationDetails(): OrganizationDetails {
        return organizationDetails
    }

    /**
     * Any locale other than UZ or EN maps to Russian.
     */
    fun toJavaLocale(): Locale = when (locale) {
        MyIdLocale.UZ -> Locale("uz")
        MyIdLocale.EN -> Locale("en")
        else -> Locale("ru")
    }

    /**
     * These values must match the field initializers above; a field added to the object but not
     * listed here keeps its old value into the next session.
     */
    fun reset() {
        sessionId = ""
        passportData = ""
        dateOfBirth = ""
        externalId = ""
        confidenceThreshold = 0.5f
        entryType = SessionDefaults.entryType
        organizationDetails = SessionDefaults.organizationDetails
        buildMode = SessionDefaults.buildMode
        locale = SessionDefaults.locale
        withPhoto = false
        withBlurryCheck = true
        photoFileName = ""
        vibrationEnabled = true
        result = SessionDefaults.result
        exception = SessionDefaults.exception
        startInStrictMode = false
        documentData = ""
        // Sentry shutdown runs after the fields are reset, and any Throwable it raises is only
        // printed, so a failure here cannot leave the fields half reset.
        try {
            Sentry.clearBreadcrumbs()
            Sentry.endSession()
            Sentry.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
