/*
 * Wraps the activity-result API so a caller can start an Intent and get its ActivityResult through
 * a callback passed with each launch.
 */
package pl.brilanex.asystentsms.launcher

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class ActivityLauncher(activity: ComponentActivity) {
    private var launcher: ActivityResultLauncher<Intent>
    private var callback : ActivityResultCallback<ActivityResult>? = null

    /**
     * Registering in the constructor is needed because the library requires it before the activity
     * starts. The callback is cleared after one result, so a second launch before a result arrives
     * replaces the first callback.
     */
    init {
        launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            callback?.onActivityResult(result)
            callback = null
        }
    }

    fun launch(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        this.callback = callback
        launcher.launch(intent)
    }
}
