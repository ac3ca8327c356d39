/*
 * Exercises MainActivity once a sign-in is stored. It covers the drawer header's text, signing out
 * from the side menu, the back key first closing the drawer and then asking before leaving, and a
 * change of sync interval in SettingsActivity stopping and restarting SmsService.
 */
package pl.brilanex.asystentsms

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.service.SmsService
import pl.brilanex.asystentsms.ui.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    private fun mainActivity(): MainActivity {
        // Credentials and a future licence date are stored before the activity is built, so each
        // test starts signed in.
        signedIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The user's finger: the drawer half pulled out, as a drag moves it. */
    private fun slideDrawer(activity: MainActivity, offset: Float) {
        // moveDrawerToOffset is private, so it is reached by reflection; calling it sets the
        // drawer's offset and fires its slide callbacks as a drag would.
        val move = DrawerLayout::class.java.getDeclaredMethod("moveDrawerToOffset", View::class.java, Float::class.java)
        move.isAccessible = true
        move.invoke(activity.findViewById(R.id.drawer_layout), activity.findViewById(R.id.nav_drawer_view), offset)
    }

    /**
     * The header is the navigation view's first header view, so lookups go through
     * getHeaderView(0) rather than the activity.
     */
    private fun header(activity: MainActivity, id: Int): String =
        activity.findViewById<NavigationView>(R.id.nav_drawer_view).getHeaderView(0).findViewById<TextView>(id).text.toString()

    @Test
    fun drawerHeaderShowsVersionUserAndLicence() {
        val activity = mainActivity()
        // isShown is true only when the bottom navigation and all its ancestors are visible.
        assertTrue(activity.findViewById<View>(R.id.nav_view).isShown)
        slideDrawer(activity, 0.5f)
        // Read back from the same preferences signedIn wrote, so the expected date is formatted
        // from the exact stored millis.
        val validUntil = app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getLong("validUntil", 0)
        assertEquals("Wersja 1.4.270", header(activity, R.id.text_version))
        assertEquals("Zalogowano jako: jan@example.pl", header(activity, R.id.text_logged_as))
        assertEquals("Licencja ważna do: " + Functions.dateToStr(java.util.Date(validUntil), "yyyy-MM-dd"),
            header(activity, R.id.text_licence_valid_until))

        // Changing the stored licence date after the screen is up shows whether the header reads
        // it again on the next slide.
        signedIn(validUntil = 0L)
        // This offset differs from the previous one because moveDrawerToOffset returns early when
        // the offset is unchanged, and then no slide callback would fire.
        slideDrawer(activity, 0.25f)
        // A zero validUntil leads to the verifying text instead of a date.
        assertEquals("Trwa weryfikacja…", header(activity, R.id.text_licence_valid_until))
    }

    @Test
    fun signOutClearsCredentialsAndOpensLogin() {
        val activity = mainActivity()
        // Runs the side menu's sign-out item as a tap would.
        activity.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        val preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // The keys are overwritten rather than removed, since the null and -1 defaults are not
        // what comes back.
        assertEquals("", preferences.getString("username", null))
        assertEquals("", preferences.getString("password", null))
        assertEquals(0L, preferences.getLong("validUntil", -1))
        // The application shadow records the started intent, which must name the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesTheDrawerThenAsksToLeave() {
        val activity = mainActivity()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The closing animation runs on frames that Robolectric does not draw: let time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // computeScroll moves the drawer's scroller to where the elapsed time puts it, which
        // finishes the close.
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first back only closed the drawer.
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // The negative button dismisses the question and leaves the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // Each back with the drawer closed shows a new confirmation, so the latest dialog is read
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Czy na pewno chcesz zamknąć aplikację?", shadowOf(dialog).message)
        // Only the positive answer finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsChangeOfIntervalRestartsTheService() {
        val activity = mainActivity()
        // The settings item starts SettingsActivity; the started intent is taken from the
        // application shadow and reused to build that activity.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The fragment sits in the R.id.settings container that SettingsActivity fills on first
        // creation.
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val interval = fragment.findPreference<ListPreference>("sync_interval")!!
        // Defaults from root_preferences: an interval of "3" and sync on.
        assertEquals("3", interval.value)
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("sync")!!.isChecked)

        // Counted first because setup may already have sent START_SERVICE broadcasts; only the
        // increase matters.
        val broadcasts = shadowOf(app).broadcastIntents.count { it.action == Consts.START_SERVICE }
        // Setting the value directly persists it without calling the preference's change listener,
        // so the effects below follow from the stored change.
        interval.value = "5"
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(app).getString("sync_interval", null))
        // A new interval stops SmsService and sends exactly one START_SERVICE broadcast to start
        // it again.
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(broadcasts + 1, shadowOf(app).broadcastIntents.count { it.action == Consts.START_SERVICE })
    }
}
