/*
 * WorkManager runs doWork on a background thread; each run makes one request to start the service
 * and always reports success, so a run is not retried.
 */
package pl.brilanex.asystentsms.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import pl.brilanex.asystentsms.AsystentSMS

/** Run periodically by WorkManager: asks StartServiceReceiver to start SmsService again. */
class ServiceStartWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        AsystentSMS.startService()
        return Result.success()
    }
}
