/*
 * Requests runtime permissions, one or several at a time, and passes the grant results to a
 * callback given with each request. Both contracts are registered once when the object is built.
 * Each request stores its callback in a field; the matching result handler calls it once and then
 * clears it. The check methods read the current grant state directly and do not need a request
 * first.
 */
package pl.brilanex.asystentsms.launcher

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PermissionLauncher(private val activity: ComponentActivity) {
    private var launcher: ActivityResultLauncher<String>
    private var multipleLauncher: ActivityResultLauncher<Array<String>>
    private var callback : ActivityResultCallback<Boolean>? = null
    private var multipleCallback : ActivityResultCallback<Map<String, Boolean>>? = null

    /**
     * Registering in init means the object must be created before the activity starts. A new
     * request made before the previous result arrives replaces the stored callback.
     */
    init {
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { result: Boolean ->
            callback?.onActivityResult(result)
            callback = null
        }
        multipleLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result: Map<String, Boolean> ->
            multipleCallback?.onActivityResult(result)
            multipleCallback = null
        }
    }

    fun requestPermission(permissionName: String, callback: ActivityResultCallback<Boolean>) {
        this.callback = callback
        launcher.launch(permissionName)
    }

    fun requestPermissions(permissions: Array<String>, callback: ActivityResultCallback<Map<String, Boolean>>) {
        multipleCallback = callback
        multipleLauncher.launch(permissions)
    }

    /**
     * An empty array yields true.
     */
    fun hasPermissions(permissions: Array<String>):Boolean {
            return permissions.all { hasPermission(it) }
    }

    fun hasPermission(permissionName: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True whenever the permission is not granted. Once it is granted, the answer comes from
     * shouldShowRequestPermissionRationale.
     */
    fun canAskForPermission(permissionName: String): Boolean {
        return !hasPermission(permissionName) || activity.shouldShowRequestPermissionRationale(permissionName)
    }
}
