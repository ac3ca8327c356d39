package pl.brilanex.asystentsms

import android.content.Intent
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.brilanex.asystentsms.stubs.Gateway
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {

    private fun checkForUpdate() {
        signedIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(R.id.nav_update, 0)
    }

    private fun toastAfterCheck(): String {
        // Clearing first keeps a toast left from the previous check from ending the wait at once.
        ShadowToast.reset()
        checkForUpdate()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // 1.10.0 must count as newer while 1.4.270 does not, so the check compares version parts
        // as numbers, not as text.
        Gateway.currentVersion = "1.10.0"
        Gateway.apk = ByteArray(20_000) { it.toByte() }
        checkForUpdate()
        var install: Intent? = null
        waitUntil {
            // Each started activity is taken off the queue once, so the elvis keeps the last
            // intent instead of losing it to a later null.
            install = shadowOf(app).nextStartedActivity ?: install
            install?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("content://pl.brilanex.asystentsms.provider/update/app-release.apk", install!!.dataString)
        assertArrayEquals(Gateway.apk, File(app.getExternalFilesDir(null), "app-release.apk").readBytes())
    }

    @Test
    fun sameOrOlderVersionAndFailureEndInToasts() {
        Gateway.currentVersion = "1.4.270"
        assertEquals("Masz już najnowszą wersję", toastAfterCheck())
        Gateway.currentVersion = "1.4.3"
        assertEquals("Masz już najnowszą wersję", toastAfterCheck())

        val port = System.getProperty("https.proxyPort")
        // With the https proxy pointed at port 1 the request finds no server; finally puts the
        // Gateway's port back for later tests.
        System.setProperty("https.proxyPort", "1")
        try {
            assertEquals("Sprawdzenie aktualizacji nie powiodło się: Brak odpowiedzi serwera", toastAfterCheck())
        } finally {
            System.setProperty("https.proxyPort", port)
        }
    }
}
