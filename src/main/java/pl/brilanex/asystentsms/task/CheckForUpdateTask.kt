/*
 * Runs a version check off the main thread: onPreExecute shows the dialog, doInBackground posts
 * the request and compares versions, and onPostExecute dismisses the dialog and calls exactly one
 * of the receiver's methods. The exception field carries a failure from the worker thread to the
 * main thread.
 */
package pl.brilanex.asystentsms.task

import android.app.ProgressDialog
import android.os.AsyncTask
import java.io.IOException
import pl.brilanex.asystentsms.Consts
import pl.brilanex.asystentsms.R
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.receiver.ActionResultReceiver

/**
 * Asks the update server for its current version and hands true to the receiver when it is newer
 * than this app's versionName. Versions are compared segment by segment as numbers.
 */
@Suppress("DEPRECATION")
class CheckForUpdateTask(
    private val progressDialog: ProgressDialog,
    private val receiver: ActionResultReceiver<Boolean>
) : AsyncTask<String, Void, Boolean?>() {
    private var exception: Exception? = null

    override fun onPreExecute() {
        progressDialog.show()
    }

    override fun doInBackground(vararg urls: String): Boolean? {
        val context = progressDialog.context
        return try {
            val response = Functions.sendPost(urls[0], mapOf(Consts.METHOD to Consts.CURRENT_VERSION))
            // The literal text "null" counts as no answer and becomes an IOException, so it
            // reaches onError like a network failure.
            if (response == "null") {
                throw IOException(context.getString(R.string.noServerResponse))
            }
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            isNewer(response, appVersion)
        } catch (e: Exception) {
            exception = e
            null
        }
    }

    override fun onPostExecute(result: Boolean?) {
        progressDialog.dismiss()
        // The background step returns null only from its catch, which sets exception first, so the
        // non-null assertion holds.
        if (result == null) {
            receiver.onError(exception!!)
        } else {
            receiver.onSuccess(result)
        }
    }

    /**
     * Missing segments count as zero, so "2.0" against "2" is equal and gives false. "1.10"
     * against "1.9" differs at index 1 by 10 - 9 = 1 and gives true. A non-numeric segment throws,
     * and doInBackground turns that into onError.
     */
    private fun isNewer(serverVersion: String, appVersion: String): Boolean {
        val server = serverVersion.split(".").map { it.trim().toInt() }
        val app = appVersion.split(".").map { it.trim().toInt() }
        for (i in 0 until maxOf(server.size, app.size)) {
            val difference = server.getOrElse(i) { 0 } - app.getOrElse(i) { 0 }
            if (difference != 0) {
                return difference > 0
            }
        }
        return false
    }
}
