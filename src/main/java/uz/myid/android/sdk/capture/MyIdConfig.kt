/*
 * Declares the settings a host app passes in and the enums that name their choices. Each field has
 * a default, so MyIdConfig() can be built with no arguments.
 */
package uz.myid.android.sdk.capture

import androidx.annotation.Keep
import uz.myid.android.sdk.capture.model.OrganizationDetails

/**
 * What the host app passes to [MyIdClient.createIntent]; copied into the session on every call.
 */
@Keep
data class MyIdConfig(
    val clientId: String = "",
    val passportData: String = "",
    val dateOfBirth: String = "",
    val externalId: String = "",
    val threshold: Float = 0.5f,
    val entryType: MyIdEntryType = MyIdEntryType.AUTH,
    val organizationDetails: OrganizationDetails = OrganizationDetails(),
    val buildMode: MyIdBuildMode = MyIdBuildMode.PRODUCTION,
    val cameraResolution: MyIdCameraResolution = MyIdCameraResolution.LOW,
    val locale: MyIdLocale = MyIdLocale.RU,
    val withPhoto: Boolean = false,
    val withBlurryCheck: Boolean = true,
)

@Keep
enum class MyIdEntryType { AUTH, FACE }

@Keep
enum class MyIdBuildMode { PRODUCTION, DEBUG }

@Keep
enum class MyIdCameraResolution { LOW, HIGH }

@Keep
enum class MyIdLocale { UZ, EN, RU }
