/*
 * Fixed starting values for a session: AUTH entry, production build mode, Russian locale, an empty
 * result and a generic error.
 */
package app.session

import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdLocale
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails

/** The values a fresh or reset session starts from. */
object SessionDefaults {
    val entryType = MyIdEntryType.AUTH
    val organizationDetails = OrganizationDetails()
    val buildMode = MyIdBuildMode.PRODUCTION
    val locale = MyIdLocale.RU
    val result = MyIdResult(null, null, null)
    /**
     * The same message and code 103 as the fallback errors raised while verifying.
     */
    val exception = MyIdException("MyId internal error", 103)
}
