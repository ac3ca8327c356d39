/*
 * Base class for the Robolectric tests. Before each test Gateway is started; after each it is
 * reset, along with the service's static running flag and WorkManager's static instances. The
 * helpers store sign-in data and pump the main looper while background threads finish.
 */
package pl.brilanex.asystentsms

import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.brilanex.asystentsms.service.SmsService
import pl.brilanex.asystentsms.stubs.Gateway

/** What every test shares: the stand-in, waiting on the app's threads, and a clean sandbox after. */
abstract class AppTest {
    /**
     * Robolectric makes a fresh Application per test, so this getter reads it on every access
     * rather than caching it.
     */
    val app: AsystentSMS get() = RuntimeEnvironment.getApplication() as AsystentSMS

    @Before
    fun startStandIn() {
        Gateway.start()
    }

    @After
    fun resetSandbox() {
        Gateway.reset()
        // The flag is static and would otherwise make the next test's start request look like a
        // repeat start.
        SmsService.serviceRunning = false
        // WorkManager's singletons outlive the test's Application in Robolectric's sandbox.
        val workManager = Class.forName("androidx.work.impl.WorkManagerImpl")
        // Nulling both static fields keeps the next test from reaching a WorkManager bound to the
        // previous Application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = workManager.getDeclaredField(name)
            field.isAccessible = true
            field.set(null, null)
        }
    }

    /** What a successful sign-in stores, so that a run begins behind the licence check. */
    fun signedIn(validUntil: Long = System.currentTimeMillis() + 30L * 86_400_000L) {
        // commit writes synchronously, so the values are readable as soon as this returns; the
        // default validUntil is 30 days of 86,400,000 ms ahead.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
            .putString("username", "jan@example.pl")
            .putString("password", "tajne1")
            .putLong("validUntil", validUntil)
            .commit()
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Callbacks posted to the main looper, such as a task's onPostExecute, run only when
            // it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // After the timeout, check throws IllegalStateException and fails the test; between
            // polls the thread sleeps 20 ms.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
