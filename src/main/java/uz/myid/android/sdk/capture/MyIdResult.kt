/*
 * Delivers the outcome of an SDK activity to a MyIdResultListener. Both takeUserResult extensions
 * register a StartActivityForResult launcher and pass each result to handleResult. handleResult
 * maps the result code to onError, onSuccess or onUserExited. Success and code 103 read values the
 * SDK screens stored in SessionState, so each branch calls the listener first and resets
 * SessionState after it.
 */
package uz.myid.android.sdk.capture

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.sentry.Sentry
import app.session.SessionState
import uz.myid.android.sdk.R

/**
 * Returns the launcher; as with any registerForActivityResult call, it has to be registered before
 * the activity reaches STARTED.
 */
@Keep
fun FragmentActivity.takeUserResult(listener: MyIdResultListener) = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
) { activityResult ->
    handleResult(
        activityResult = activityResult,
        context = this,
        resultListener = listener
    )
}

/**
 * Same as the activity version, except that the context is fetched from the fragment when the
 * result arrives.
 */
@Keep
fun Fragment.takeUserResult(listener: MyIdResultListener) = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
) { activityResult ->
    handleResult(
        activityResult = activityResult,
        context = requireContext(),
        resultListener = listener
    )
}

fun handleResult(activityResult: ActivityResult, context: Context, resultListener: MyIdResultListener) {
    try {
        // Codes 100 to 103 and 120 are set by the SDK; anything else, such as
        // Activity.RESULT_CANCELED (0) after a back press, is treated as the user leaving.
        when (activityResult.resultCode) {
            102 -> {
                resultListener.onError(
                    MyIdException(
                        context.getString(R.string.myid_error_permissions),
                        102
                    )
                )
                SessionState.reset()
            }

            101 -> {
                resultListener.onError(
                    MyIdException(
                        context.getString(R.string.myid_internal_error),
                        101
                    )
                )
                SessionState.reset()
            }

            120 -> {
                resultListener.onError(
                    MyIdException(
                        context.getString(R.string.myid_blur_fail),
                        120
                    )
                )
                SessionState.reset()
            }

            // Forwards the exception the SDK stored in SessionState instead of building one from a
            // string resource.
            103 -> {
                resultListener.onError(SessionState.exception)
                SessionState.reset()
            }

            100 -> {
                resultListener.onSuccess(SessionState.result)
                SessionState.reset()
            }

            else -> resultListener.onUserExited().also {
                SessionState.reset()
            }
        }
    } catch (th: Throwable) {
        // Reached when a listener callback or string lookup throws; the failure goes to Sentry,
        // and the listener is still told the user exited.
        try {
            Sentry.captureException(Throwable("ActivityResult.getResult.catch(): $th"))
        } catch (e: Throwable) {
            // Runs only if the first report throws; if this one throws too, the exception leaves
            // handleResult.
            Sentry.captureException(Throwable("ErrorHandler.writeSentry.catch(): ${e.message}"))
        }
        resultListener.onUserExited().also { SessionState.reset() }
    }
}
