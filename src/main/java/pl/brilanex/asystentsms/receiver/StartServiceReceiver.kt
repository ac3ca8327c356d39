/*
 * Broadcast receiver that starts SmsService on the START_SERVICE action, but only if the service
 * is not already running and both a username and a password are stored in the app's private
 * preferences. The start intent carries START_SERVICE set to true as an extra.
 */
package pl.brilanex.asystentsms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import pl.brilanex.asystentsms.AsystentSMS
import pl.brilanex.asystentsms.Consts
import pl.brilanex.asystentsms.service.SmsService

class StartServiceReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "StartServiceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Consts.START_SERVICE) {
            Log.d(TAG, String.format("Próba uruchomienia usługi, aktualny status %s!", SmsService.serviceRunning))
            // SmsService.serviceRunning is set in onStartCommand, so a repeated broadcast does not
            // start it a second time.
            if (!SmsService.serviceRunning) {
                val preferences: SharedPreferences = AsystentSMS.appContext.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE)
                val username: String = preferences.getString(Consts.USERNAME, "") ?: ""
                val password: String = preferences.getString(Consts.PASSWORD, "") ?: ""
                // Without credentials the service's sendMessages returns at once, so the service
                // is not started at all.
                if (username.isEmpty() || password.isEmpty()) {
                    return
                }
                val serviceIntent = Intent(context, SmsService::class.java)
                serviceIntent.putExtra(Consts.START_SERVICE, true)
                context.startService(serviceIntent)
            }
        }
    }
}
