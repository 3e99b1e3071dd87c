package uz.myid.android.sdk.capture.model

import androidx.annotation.DrawableRes
import androidx.annotation.Keep

/** Branding shown on the SDK screens: a logo drawable and the support phone number. */
@Keep
data class OrganizationDetails(
    @DrawableRes val logo: Int? = null,
    val phoneNumber: String? = null,
)
