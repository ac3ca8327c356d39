/*
 * Application subclass that, on creation, keeps itself and its application context in static
 * fields and initializes WorkManager with a fixed pool of eight threads. The companion's
 * startService and stopService read appContext, so they work only after onCreate has run. Starting
 * goes through an explicit broadcast to StartServiceReceiver, while stopping addresses SmsService
 * directly.
 */
package pl.brilanex.asystentsms

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import pl.brilanex.asystentsms.service.SmsService

class AsystentSMS : Application(), Configuration.Provider {

    companion object {
        private const val TAG = "AsystentSMS"
        lateinit var instance: AsystentSMS
        lateinit var appContext: Context

        fun startService() {
            Log.d(TAG, "startService")
            val startBroadcast = Intent(Consts.START_SERVICE)
            // Naming the component makes the broadcast explicit, so only StartServiceReceiver
            // receives it.
            startBroadcast.component = ComponentName(
                "pl.brilanex.asystentsms",
                "pl.brilanex.asystentsms.receiver.StartServiceReceiver"
            )
            appContext.sendBroadcast(startBroadcast)
        }

        fun stopService() {
            Log.d(TAG, "stopService")
            val stopBroadcast = Intent(appContext, SmsService::class.java)
            stopBroadcast.putExtra(Consts.STOP_SERVICE, true)
            appContext.stopService(stopBroadcast)
        }
    }

    override fun getWorkManagerConfiguration(): Configuration {
        val executor = Executors.newFixedThreadPool(8)
        return Configuration
            .Builder()
            .setExecutor(executor)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext

        val executor = Executors.newFixedThreadPool(8)
        val config = Configuration
            .Builder()
            .setExecutor(executor)
            .build()
        // WorkManager is initialized explicitly here, so the same eight-thread executor runs its
        // work from app start.
        WorkManager.initialize(this, config)
    }
}
