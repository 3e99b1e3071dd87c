/*
 * Checks that the SDK screens show text in the language set in MyIdConfig and keep it when the
 * system locale changes and when the activity is recreated. Each of the three locales is
 * recognised by its text for the exit string.
 */
package locale

import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdLocale
import uz.myid.android.sdk.presentation.MyIdAuth

@RunWith(RobolectricTestRunner::class)
class LocaleTest {

    @Test
    fun screensOpenInTheConfiguredLanguageAndKeepIt() {
        // With AppComponents.instance cleared, MyIdAuth must still open without finishing.
        AppComponents.instance = null
        assertFalse(Robolectric.buildActivity(MyIdAuth::class.java).setup().get().isFinishing)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        for ((locale, exit) in listOf(MyIdLocale.UZ to "Chiqish", MyIdLocale.RU to "Выйти", MyIdLocale.EN to "Exit")) {
            val intent = MyIdClient().createIntent(host, MyIdConfig(locale = locale))
            val controller = Robolectric.buildActivity(MyIdAuth::class.java, intent).setup()
            assertEquals(exit, controller.get().getString(R.string.myid_exit))

            val application = RuntimeEnvironment.getApplication()
            // Pushing a German configuration to the application must not replace the configured
            // language, either for the application's own resources or for a recreated screen.
            application.onConfigurationChanged(Configuration(application.resources.configuration).apply { setLocale(Locale.GERMAN) })
            assertEquals(exit, application.getString(R.string.myid_exit))
            assertEquals(exit, controller.recreate().get().getString(R.string.myid_exit))
        }
    }
}
