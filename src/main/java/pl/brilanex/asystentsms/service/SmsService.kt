/*
 * Foreground service that, on a timer, fetches pending SMS jobs from a remote endpoint, sends each
 * through SmsManager and posts every outcome back. onStartCommand reads the interval and starts a
 * Timer whose task runs sendMessages on the timer thread. Each job that is due goes to
 * sendLongSmsMessage, whose receiver counts part results in SmsMessageInfo. The last part's result
 * bumps messagesSent and reports the status through setMessageStatus on a new thread.
 * totalMessages and messagesSent are shared by the timer thread and the receivers and drive the
 * progress notification.
 */
package pl.brilanex.asystentsms.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.BigTextStyle
import androidx.preference.PreferenceManager
import org.json.JSONArray
import pl.brilanex.asystentsms.AsystentSMS
import pl.brilanex.asystentsms.Consts
import pl.brilanex.asystentsms.MainActivity
import pl.brilanex.asystentsms.R
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.model.SmsMessageInfo
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SmsService : Service() {
    /**
     * Jobs in the current batch and how many have finished, whether they succeeded or not; the
     * notification shows them as "sent/total".
     */
    var totalMessages = 0
    var messagesSent = 0
    private var timer: Timer? = null
    private val defaultPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(AsystentSMS.appContext)


    /**
     * Timer period in milliseconds: 3 minutes is 180000. onStartCommand replaces it with the
     * stored interval, which is given in minutes.
     */
    private var interval = 3 * 60 * 1000
    private val simulate = false

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before onStartCommand posts the foreground notification to it
        // on API 26+.
        createNotificationChannel()
    }

    private fun smsLoop() {
        // Cancelling the earlier timer keeps a repeated start command from running two loops side
        // by side.
        if (timer != null) timer!!.cancel()
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // The SYNC preference, which counts as true when unset, pauses the work without
                // stopping the timer.
                if (defaultPreferences.getBoolean(Consts.SYNC, true)) {
                    val notification: Notification = getNotification(0)
                    updateNotification(notification)
                    // This runs on the Timer's single thread, so its network calls and sleeps stay
                    // off the main thread, and the next tick waits until this one returns.
                    sendMessages()
                    Log.d(TAG, "working")
                }
            }
        }, 0, interval.toLong())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        serviceRunning = true
        val notification = getNotification(0)
        // NOTIFICATION_ID is shared with updateNotification, so later updates replace this
        // notification in place.
        startForeground(NOTIFICATION_ID, notification)
        // The preference holds minutes as a string: "5" gives 5 * 60 * 1000 = 300000 ms. A missing
        // value falls back to "3", and a non-numeric one makes parseInt throw.
        interval =
            Integer.parseInt(defaultPreferences.getString(Consts.SYNC_INTERVAL, "3") ?: "3") * 60 * 1000
        smsLoop()
        Log.d(TAG, "onStartCommand service started")
        // START_STICKY lets the system recreate the service after killing it, and then intent
        // arrives null, which is why the parameter is nullable.
        return START_STICKY
    }

    internal fun getNotification(progress: Int): Notification {
        val notificationDescText: String
        // Shows "sent/total" only while a batch is in progress: with 5 jobs and 2 done the text
        // uses "2/5". With nothing fetched, or all jobs done, it shows the awaiting text.
        notificationDescText = if (totalMessages > 0 && messagesSent < totalMessages) {
            AsystentSMS.appContext.getString(R.string.currentProgress, "$messagesSent/$totalMessages")
        } else {
            AsystentSMS.appContext.getString(R.string.awaiting)
        }
        // progress is the caller's count of finished jobs, drawn against totalMessages as the
        // maximum.
        return getNotificationBuilder(notificationDescText)
            .setProgress(totalMessages, progress, false)
            .build()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        serviceRunning = false
        try {
            // STOP_FOREGROUND_DETACH, available from API 24, keeps the notification on screen. The
            // older boolean form with true removes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH)
            } else {
                stopForeground(true)
            }
            if (timer != null) {
                timer!!.cancel()
            }
            // Calls AsystentSMS.startService after the timer is stopped. Any exception from these
            // steps is only logged, so onDestroy itself does not throw.
            AsystentSMS.startService()
        } catch (e: Exception) {
            Log.e(TAG, "onDestroy: ", e)
        }
    }

    internal fun updateNotification(notification: Notification?) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }

    override fun onLowMemory() {
        Log.d(TAG, "onLowMemory")
        super.onLowMemory()

        // Stops the service and clears the flag right away, so StartServiceReceiver may start it
        // again.
        stopSelf()
        serviceRunning = false
    }


    /**
     * Fetches one batch and walks through it on the timer thread. It returns quietly when no
     * credentials are stored, and a network or JSON error ends the batch with only a console line.
     */
    private fun sendMessages() {
        val preferences =
            AsystentSMS.appContext.getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)
        val username = preferences.getString(Consts.USERNAME, "") ?: ""
        val password = preferences.getString(Consts.PASSWORD, "") ?: ""

        if (username.isEmpty() || password.isEmpty()) {
            return
        }

        Log.d(TAG, "Processing work...")
        val urlParameters: MutableMap<String, String> = HashMap()

        // Both counters restart for every batch, even one that turns out to be empty.
        totalMessages = 0
        messagesSent = totalMessages

        try {
            urlParameters[Consts.METHOD] = Consts.GET_MESSAGES
            urlParameters[Consts.USERNAME] = username
            // The password reaches the server only after passing through Functions.md5.
            urlParameters[Consts.PASSWORD] = Functions.md5(password)
            var response =
                Functions.sendPost("https://sms-gateway.example/smsapi/index.php",urlParameters)
            // The endpoint answers with the literal text "null" when there is nothing to send. Any
            // other answer must parse as a JSON array, or JSONArray throws into the outer catch.
            if (response != "null") {
                val jsonArray = JSONArray(response)
                if (jsonArray.length() > 0) {
                    totalMessages = jsonArray.length()
                    updateNotification(getNotification(0))
                    var i = 0
                    val l = jsonArray.length()
                    // The network is checked before each job, so losing connectivity leaves the
                    // remaining jobs for the next timer tick.
                    while (i < l && Functions.isNetworkAvailable(
                            AsystentSMS.appContext
                        )
                    ) {
                        val obj = jsonArray.getJSONObject(i)
                        if (obj != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // An unreadable send time is no reason to drop the batch: send it now
                                val start: LocalDateTime? = try {
                                    // A value of the form "yyyy-MM-dd HH:mm:ss" becomes
                                    // "yyyy-MM-ddTHH:mm:ss", the ISO form that LocalDateTime.parse
                                    // accepts.
                                    LocalDateTime.parse(obj.getString(Consts.SEND_TIME).replace(" ", "T"))
                                } catch (e: Exception) {
                                    null
                                }
                                val end: LocalDateTime = LocalDateTime.now()
                                // Only a time strictly after now is skipped; a time equal to now
                                // or earlier is sent. Below API 26 there is no check, and every
                                // job is sent.
                                if (start != null && !start.isBefore(end) && !start.isEqual(end)) {
                                    // Not due yet: skip it, still pausing before the next one
                                    Functions.sleep(1000)
                                    i++
                                    continue
                                }
                            }

                            val message = SmsMessageInfo()
                            try {
                                val uuid: String = obj.getString(Consts.UUID)
                                message.id = uuid
                                // Keeps only the digits, and then the last nine of them: "+00 111
                                // 222 333" becomes "00111222333" and then "111222333". Numbers of
                                // nine digits or fewer are used unchanged.
                                val phone: String = obj.getString(Consts.PHONE).replace("\\D+".toRegex(), "")
                                var text: String = obj.getString(Consts.TEXT)
                                var phoneNumber: String =
                                    phone.replace("\\D+".toRegex(), "")
                                if (phoneNumber.length > 9) {
                                    phoneNumber = phoneNumber.substring(phoneNumber.length - 9)
                                }
                                message.text = text
                                message.phoneNumber = phoneNumber
                                if (!simulate) {
                                    // A missing JSON field or a rejected send both land in the
                                    // catch below.
                                    sendLongSmsMessage(
                                        AsystentSMS.appContext,
                                        message
                                    )
                                }
                            } catch (e: Exception) {
                                // No sent broadcast will come for this job, so it is counted as
                                // finished and reported as failed right here, on the timer thread.
                                message.fail(e.message ?: "")
                                messagesSent++
                                setMessageStatus(message)
                            }
                        }
                        Functions.sleep(1000)
                        i++
                    }
                }
            }
        } catch (sendException: Exception) {
            println("Exception: " + sendException.message)
        }
    }

    /**
     * Reports one job's outcome to the same endpoint, keyed by its UUID, which is empty when
     * unset, and then redraws the progress. It makes a blocking network call, so both of its
     * callers run it off the main thread.
     */
    internal fun setMessageStatus(message: SmsMessageInfo) {
        val preferences =
            AsystentSMS.appContext.getSharedPreferences(Consts.PREFERENCES, MODE_PRIVATE)
        val username = preferences.getString(Consts.USERNAME, "") ?: ""
        val password = preferences.getString(Consts.PASSWORD, "") ?: ""
        val uuid: String = message.id ?: ""
        val urlParameters: MutableMap<String, String> = HashMap()
        urlParameters[Consts.METHOD] = Consts.UPDATE_STATUS
        urlParameters[Consts.USERNAME] = username
        urlParameters[Consts.PASSWORD] = Functions.md5(password)
        urlParameters[Consts.UUID] = uuid

        // Status "1", with the device's local time, is sent only when isSent holds. A recorded
        // failure, or parts still outstanding, gives "0".
        if(message.isSent) {
            urlParameters[Consts.STATUS]= "1"
            val formatter : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date : String = formatter.format(Calendar.getInstance().time)
            urlParameters[Consts.SEND_TIME] = date
        } else {
            urlParameters[Consts.STATUS]="0"
        }

        Functions.sendPost("https://sms-gateway.example/smsapi/index.php",urlParameters)

        val notification = getNotification(messagesSent)
        updateNotification(notification)
    }

    /**
     * Registers a receiver for this job's sent broadcasts, splits the text into SMS parts and
     * hands them to SmsManager. The results arrive later on the main thread, one broadcast per
     * part.
     */
    private fun sendLongSmsMessage(context: Context, message: SmsMessageInfo) {
        // ---when the SMS has been sent---
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the four listed error codes record a reason; any other code leaves the job
                // unchanged, and a later failure overwrites the text of an earlier one.
                when (resultCode) {
                    Activity.RESULT_OK -> {}
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                        message.fail("Error - Generic failure")
                    }
                    SmsManager.RESULT_ERROR_NO_SERVICE -> {
                        message.fail("Error - No Service")
                    }
                    SmsManager.RESULT_ERROR_NULL_PDU -> {
                        message.fail("Error - Null PDU")
                    }
                    SmsManager.RESULT_ERROR_RADIO_OFF -> {
                        message.fail("Error - Radio off")
                    }
                    else -> {}
                }
                // Every result counts down, failed or not: with 3 parts, the third broadcast
                // brings partsToSend to 0.
                message.reportPartSent()
                if (message.partsToSend <= 0) {
                    // This is the response for the last (or only) part.  Unregister the receiver
                    // so we don't get called any more, then report an overall success status back
                    Log.i(
                        TAG,
                        "All message part responses received, unregistering message Id: " + message.id
                    )
                    context.unregisterReceiver(this)
                    if (message.isFailed) {
                        Log.d(TAG, "SMS Failure for message id: " + message.id)
                    } else {
                        Log.d(TAG, "SMS Success for message id: " + message.id)
                    }
                    // This increment runs on the main thread, while sendMessages resets the same
                    // counter on the timer thread.
                    messagesSent++
                    val notification: Notification = getNotification(messagesSent)
                    updateNotification(notification)
                    // setMessageStatus makes a network call, which Android does not allow on the
                    // main thread where this receiver runs.
                    Thread {
                        try {
                            setMessageStatus(message)
                        } catch (sendException: Exception) {
                            println("Exception: " + sendException.message)
                        }
                    }.start()
                    // When the last job of the batch finishes, the counters are reset and the
                    // notification returns to the awaiting state.
                    if (messagesSent >= totalMessages) {
                        finishSendingSms()
                    }
                }
            }
        }
        // From API 33, a receiver registered at runtime must declare whether it is exported. The
        // action includes the job's id, so each job has a receiver of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                IntentFilter("sent" + message.id),
                RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                receiver,
                IntentFilter("sent" + message.id)
            )
        }
        val smsManager = SmsManager.getDefault()
        val parts = smsManager.divideMessage(message.text)
        val sentIntents = ArrayList<PendingIntent?>(parts.size)
        var sentPI: PendingIntent? = null
        // Setting parts also sets partsToSend, so the countdown has to be ready before sending,
        // because results can arrive right afterwards.
        message.parts = parts.size
        for (i in parts.indices) {
            // One sent PendingIntent per part, all carrying this job's action, so the result of
            // every part reaches the receiver.
            sentPI = PendingIntent.getBroadcast(
                context,
                0,
                Intent("sent" + message.id),
                PendingIntent.FLAG_IMMUTABLE
            )
            sentIntents.add(sentPI)
        }
        Log.i(TAG, "About to send multi-part message Id: " + message.id)
        try {
            smsManager.sendMultipartTextMessage(
                message.phoneNumber,
                null,
                parts,
                sentIntents,
                null
            )
        } catch (e: Exception) {
            // If SmsManager rejects the send, the receiver is removed and the exception goes back
            // to sendMessages, which records the failure.
            context.unregisterReceiver(receiver)
            throw e
        }
    }

    /**
     * Zeroing both counters turns the notification text back to awaiting and clears its progress.
     */
    internal fun finishSendingSms() {
        totalMessages = 0
        messagesSent = 0
        val notification: Notification = getNotification(0)
        updateNotification(notification)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        const val NOTIFICATION_ID = 1973
        private const val TAG = "SmsService"
        /**
         * A process-wide flag, true from onStartCommand until onDestroy or onLowMemory.
         */
        var serviceRunning = false
        /**
         * Tapping the notification opens MainActivity. The notification is silent and ongoing, and
         * it is posted on the channel made by createNotificationChannel.
         */
        fun getNotificationBuilder(notificationDescText: String): NotificationCompat.Builder {
            val resultIntent: Intent = Intent(AsystentSMS.appContext, MainActivity::class.java)
            val resultPendingIntent: PendingIntent = PendingIntent.getActivities(
                AsystentSMS.appContext,
                0,
                arrayOf<Intent>(resultIntent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            val bigText: BigTextStyle = BigTextStyle()
            bigText.setBigContentTitle(AsystentSMS.appContext.getString(R.string.app_name))
            bigText.bigText(notificationDescText)

            return NotificationCompat.Builder(
                AsystentSMS.appContext,
                Consts.CHANNEL_NAME
            )
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSilent(true)
                .setStyle(bigText)
                .setContentTitle(AsystentSMS.appContext.getString(R.string.app_name))
                .setContentText(notificationDescText)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .setSound(null)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_sms_24dp)
        }

        fun createNotificationChannel() {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Create the NotificationChannel
                val name: CharSequence = AsystentSMS.appContext.getString(R.string.app_name)


                // Low importance, with lights, sound, badge and vibration turned off, keeps this
                // long-lived status notification quiet.
                val channel: NotificationChannel = NotificationChannel(
                    Consts.CHANNEL_NAME,
                    name,
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.enableLights(false)
                channel.setSound(null, null)
                channel.setShowBadge(false)
                channel.enableVibration(false)

                channel.description =
                    AsystentSMS.appContext.getString(R.string.send_sending_service_name)

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager: NotificationManager? = AsystentSMS.appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }
}
