/*
 * Drives the login screen through Robolectric: it fills the two fields and clicks sign in. It then
 * checks the field errors, the toast each server answer leads to, the request Gateway received and
 * the automatic sign-in with saved credentials.
 */
package pl.brilanex.asystentsms

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.brilanex.asystentsms.stubs.Gateway

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    /**
     * Builds a new activity on each call, so field errors from an earlier call do not carry over.
     */
    private fun signIn(login: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login).setText(login)
        activity.findViewById<EditText>(R.id.pass).setText(password)
        activity.findViewById<Button>(R.id.sign_in).performClick()
        return activity
    }

    private fun toastAfterSignIn(): String {
        signIn("jan@example.pl", "tajne1")
        // Waits on the latest toast, so callers reset ShadowToast before another sign-in;
        // otherwise the wait would return at once with the old text.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startOpensTheLoginScreen() {
        val activity = Start.launch()
        assertTrue(activity is LoginActivity)
        // The screen text lists the title, the two fields and the button, one per line.
        assertEquals("[Asystent SMS]\npole: E-mail\npole: Hasło\nprzycisk: Zaloguj", Start.screen(activity))
    }

    @Test
    fun formChecksSetFieldErrorsAndSendNothing() {
        var activity = signIn("", "")
        assertEquals("E-mail nie może być pusty", activity.findViewById<EditText>(R.id.login).error)
        assertEquals("Hasło nie może być puste", activity.findViewById<EditText>(R.id.pass).error)
        // "abc" is 3 characters, one short of the minimum the error names, and the address lacks
        // an @.
        activity = signIn("jan.example.pl", "abc")
        assertEquals("Nieprawidłowy adres e-mail", activity.findViewById<EditText>(R.id.login).error)
        assertEquals("Hasło musi mieć co najmniej 4 znaki", activity.findViewById<EditText>(R.id.pass).error)
        // No progress dialog and no request: validation stops the sign-in before any network work.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(Gateway.requests.isEmpty())
    }

    @Test
    fun refusedSignInShowsTheLoginError() {
        // With nothing configured, Gateway's answer counts as a refused sign-in.
        assertEquals("Logowanie nie powiodło się: Błąd logowania", toastAfterSignIn())
        val validate = Gateway.requests("validate").single()
        assertEquals("jan@example.pl", validate["username"])
        // The password arrives as a digest, not as typed.
        assertEquals("5cc51de33bf94edbba1ced348156c84d", validate["password"])
        // The progress dialog has been dismissed once the answer was handled.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun otherAnswersEndInTheirMessages() {
        Gateway.refuseLoginWith("Unauthorized")
        assertEquals("Logowanie nie powiodło się: Nieprawidłowy e-mail lub hasło", toastAfterSignIn())
        // An answer that is an already-past date gives the licence-expired message instead of a
        // sign-in error.
        Gateway.refuseLoginWith("2020-01-31")
        ShadowToast.reset()
        assertEquals("Licencja wygasła", toastAfterSignIn())

        val port = System.getProperty("http.proxyPort")
        // Pointing the HTTP proxy at port 1 makes the connection fail, which must end in the
        // no-answer message; finally restores the old port so later requests connect again.
        System.setProperty("http.proxyPort", "1")
        try {
            ShadowToast.reset()
            assertEquals("Logowanie nie powiodło się: Brak odpowiedzi serwera", toastAfterSignIn())
        } finally {
            System.setProperty("http.proxyPort", port)
        }
    }

    @Test
    fun savedCredentialsAreSentWhenTheScreenOpens() {
        // Credentials saved before the screen opens fill the login field and trigger a validate
        // request without a click.
        signedIn()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("jan@example.pl", activity.findViewById<EditText>(R.id.login).text.toString())
        waitUntil { Gateway.requests("validate").isNotEmpty() }
        assertEquals("jan@example.pl", Gateway.requests("validate").single()["username"])
    }
}
