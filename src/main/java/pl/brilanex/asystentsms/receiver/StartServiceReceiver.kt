package pl.brilanex.asystentsms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import pl.brilanex.asystentsms.AsystentSMS
import pl.brilanex.asystentsms.service.SmsService

class StartServiceReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "StartServiceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "pl.brilanex.asystentsms.START_SERVICE") {
            Log.d(TAG, String.format("Próba uruchomienia usługi, aktualny status %s!", SmsService.Companion.serviceRunning))
            if (!SmsService.Companion.serviceRunning) {
                val preferences: SharedPreferences = AsystentSMS.appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val username: String = preferences.getString("username", "") ?: ""
                val password: String = preferences.getString("password", "") ?: ""
                if (username.isEmpty() || password.isEmpty()) {
                    return
                }
                val serviceIntent = Intent(context, SmsService::class.java)
                serviceIntent.putExtra("pl.brilanex.asystentsms.START_SERVICE", true)
                context.startService(serviceIntent)
            }
        }
    }
}
