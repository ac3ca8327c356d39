/*
 * Drives SmsService and how it gets started: permission results on the main screen, the start
 * broadcast from AsystentSMS.startService, the worker and a destroyed service. It also covers the
 * send loop, where Gateway supplies queued messages, the SmsManager shadow records what is sent
 * and answer plays back the radio's per-part results that lead to update reports.
 */
package pl.brilanex.asystentsms

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import pl.brilanex.asystentsms.service.SmsService
import pl.brilanex.asystentsms.stubs.Gateway
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class SendingTest : AppTest() {
    /**
     * Everything MainActivity asks for; granting all of them is the path that schedules work and
     * starts the service.
     */
    private val permissions = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Counted rather than checked for presence, because each start attempt sends one broadcast
     * whether or not the service then starts.
     */
    private fun startServiceBroadcasts() = shadowOf(app).broadcastIntents.count { it.action == Consts.START_SERVICE }

    /**
     * Same layout as the send times the reports carry; time(-5) is five minutes ago and so due,
     * and time(24 * 60) is a day ahead and not yet due.
     */
    private fun time(minutesFromNow: Long): String =
        LocalDateTime.now().plusMinutes(minutesFromNow).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun startService(): ServiceController<SmsService> {
        // Clears what an earlier run left, so nextSent(null) accepts only a message from this
        // service.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(SmsService::class.java).create().startCommand(0, 1)
    }

    /** Waits for the next message handed to the radio; the shadow keeps only the last one. */
    private fun nextSent(previous: ShadowSmsManager.TextMultipartParams?): ShadowSmsManager.TextMultipartParams {
        val radio = shadowOf(SmsManager.getDefault())
        // Compared by identity with previous, so the wait ends only when a newer params object
        // replaces it.
        waitUntil { radio.lastSentMultipartTextMessageParams.let { it != null && it !== previous } }
        return radio.lastSentMultipartTextMessageParams
    }

    /** The network's answer for each part of a message. */
    private fun answer(sent: ShadowSmsManager.TextMultipartParams, resultCode: Int) {
        // Each part carries its own sent intent; sending it with a result code reports that part's
        // outcome to the service.
        for (intent in sent.sentIntents) (intent as PendingIntent).send(app, resultCode, null)
    }

    /**
     * Reads the text of the service's notification from its extras.
     */
    private fun notificationText(): String = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(SmsService.NOTIFICATION_ID).extras.getString("android.text")!!

    @Test
    fun grantedPermissionsScheduleTheWorkerAndStartTheService() {
        signedIn()
        shadowOf(app).grantPermissions(*permissions)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // One entry under the unique work name shows the worker was scheduled once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Consts.UNIQUE_WORK_TAG).get()
        assertEquals(1, work.size)
        // At least one, since each start attempt adds a broadcast.
        assertTrue(startServiceBroadcasts() >= 1)
        // The alert's positive button leads to the request to exempt this package from battery
        // optimisation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:pl.brilanex.asystentsms", request.dataString)
    }

    @Test
    fun refusedPermissionStartsNothing() {
        signedIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // Zero is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only the first permission is
        // refused; one refusal is enough to start nothing.
        val results = IntArray(asked.requestedPermissions.size) { 0 }
        results[0] = -1
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Brak wymaganych uprawnień", ShadowToast.getTextOfLatestToast())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(Consts.UNIQUE_WORK_TAG).get().isEmpty())
        assertEquals(0, startServiceBroadcasts())
    }

    @Test
    fun receiverWorkerAndDestroyedServiceStartTheService() {
        // Without saved credentials the start broadcast is sent, but no service start follows.
        AsystentSMS.startService()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("no credentials saved", shadowOf(app).nextStartedService)

        signedIn()
        val run = OneTimeWorkRequest.from(pl.brilanex.asystentsms.worker.ServiceStartWorker::class.java)
        WorkManager.getInstance(app).enqueue(run)
        // The run must end as SUCCEEDED, and its broadcast makes two in all with the one sent
        // above.
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(run.id).get().state == WorkInfo.State.SUCCEEDED }
        waitUntil { startServiceBroadcasts() == 2 }
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = startService()
        // While the service is running, a new start attempt does not start it again.
        AsystentSMS.startService()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("already running", shadowOf(app).nextStartedService)
        // Destroying the service clears the running flag and leads to a new start request.
        service.destroy()
        assertFalse(SmsService.serviceRunning)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun serviceSendsDueMessagesAndReportsThem() {
        signedIn()
        // The sentence is 36 characters, so six copies make 216, more than one SMS part holds, and
        // the radio gets it as several parts.
        val long = "Przypominamy o wizycie w gabinecie. ".repeat(6)
        Gateway.queueMessage("a1", "600100200", long, time(-5))
        Gateway.queueMessage("b2", "+48 601 200 300", "Krótka wiadomość", time(-1))
        // Only messages whose time has passed are sent: a1 and b2 are due, while c3 is a day
        // ahead.
        Gateway.queueMessage("c3", "602300400", "Jutro", time(24 * 60))
        val service = startService()
        // The service runs in the foreground with its own notification id.
        assertEquals(SmsService.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)

        val first = nextSent(null)
        assertEquals("600100200", first.destinationAddress)
        assertTrue(first.parts.size > 1)
        assertEquals(long, first.parts.joinToString(""))
        val second = nextSent(first)
        // The number is sent without the +48 prefix and spaces.
        assertEquals("601200300", second.destinationAddress)

        // A report goes to Gateway only after the radio's answer for the message arrives, and the
        // notification counts sent messages against all three fetched.
        answer(first, Activity.RESULT_OK)
        waitUntil { Gateway.requests("update").size == 1 }
        assertEquals("Wysłano: 1/3", notificationText())
        answer(second, Activity.RESULT_OK)
        waitUntil { Gateway.requests("update").size == 2 }
        // Each report carries status 1 and a send time in yyyy-MM-dd HH:mm:ss form.
        for (report in Gateway.requests("update")) {
            assertEquals("1", report["status"])
            assertTrue(report["send_time"]!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        }
        // Reports follow the order of the answers, a1 then b2.
        assertEquals(listOf("a1", "b2"), Gateway.requests("update").map { it["uuid"] })
        assertEquals("Wysłano: 2/3", notificationText())
        // After a pause, the last message handed to the radio is still b2, so c3 was held back.
        Thread.sleep(1500)
        assertEquals(second, shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
        service.destroy()
    }

    @Test
    fun syncOffFetchesNothing() {
        signedIn()
        // With the sync switch off, the service fetches nothing within a second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync", false).commit()
        val service = startService()
        Thread.sleep(1000)
        assertTrue(Gateway.requests("get").isEmpty())
        service.destroy()
    }

    @Test
    fun failedPartAndMissingNumberAreReportedAsNotSent() {
        signedIn()
        Gateway.queueMessage("d4", "600100200", "Wiadomość", time(-1))
        Gateway.queueMessage("e5", null, "Bez numeru", time(-1))
        val service = startService()
        // One failed part is enough to report d4 as not sent; e5 has no number and is also
        // reported as not sent.
        answer(nextSent(null), SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitUntil { Gateway.requests("update").size == 2 }
        assertEquals(mapOf("d4" to "0", "e5" to "0"), Gateway.requests("update").associate { it["uuid"] to it["status"] })
        service.destroy()
    }

    @Test
    fun unreadableSendTimeDoesNotDropTheRestOfTheBatch() {
        signedIn()
        // A send time that cannot be read still lets the message go out, and the next message in
        // the batch follows it.
        Gateway.queueMessage("f6", "603400500", "Bez godziny", "0000-00-00 00:00:00")
        Gateway.queueMessage("g7", "604500600", "Następna", time(-1))
        val service = startService()
        val first = nextSent(null)
        assertEquals("603400500", first.destinationAddress)
        assertEquals("604500600", nextSent(first).destinationAddress)
        service.destroy()
    }
}
