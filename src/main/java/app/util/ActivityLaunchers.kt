/*
 * Wraps Activity Result API registration on a FragmentActivity: permission requests report one
 * combined granted flag, and activity launches hand the raw ActivityResult to a receiver lambda.
 * Registration must happen before the activity is started.
 */
package app.util

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

internal fun FragmentActivity.registerPermissionRequest(
    block: (Boolean) -> Unit
): ActivityResultLauncher<Array<String>> {
    return registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        block(permissions.allTrue())
    }
}

internal fun FragmentActivity.registerActivityResult(
    block: ActivityResult.() -> Unit
): ActivityResultLauncher<Intent> {
    return registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        block(result)
    }
}

/**
 * An empty map yields true, since all() holds vacuously.
 */
internal fun Map<String, Boolean>.allTrue() = all { it.value }
