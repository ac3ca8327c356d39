/*
 * Builds a validate request from the given username and password map, posts it off the main thread
 * and passes the raw server answer to the receiver; the dialog it gets is only dismissed here.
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
 * Asks the licence server for the account's licence end date. The answer goes to the receiver on
 * the main thread; a request that gets no answer goes to its onError.
 */
@Suppress("DEPRECATION")
class LoginTask(
    private val progressDialog: ProgressDialog,
    private val receiver: ActionResultReceiver<String>
) : AsyncTask<Map<String, String>, Void, String?>() {
    private var exception: Exception? = null

    override fun doInBackground(vararg params: Map<String, String>): String? {
        val credentials = params[0]
        val urlParameters: MutableMap<String, String> = HashMap()
        urlParameters[Consts.METHOD] = Consts.VALIDATE
        urlParameters[Consts.USERNAME] = credentials[Consts.USERNAME] ?: ""
        // The password goes out as its Functions.md5 digest, not as typed.
        urlParameters[Consts.PASSWORD] = Functions.md5(credentials[Consts.PASSWORD] ?: "")
        return try {
            val response = Functions.sendPost(Consts.API_URL, urlParameters)
            // The literal answer "null" becomes an IOException carrying the noServerResponse text,
            // so the receiver sees a failure rather than a licence date.
            if (response == "null") {
                throw IOException(progressDialog.context.getString(R.string.noServerResponse))
            }
            response
        } catch (e: Exception) {
            exception = e
            null
        }
    }

    /**
     * Runs on the main thread; the dialog goes away before the receiver runs, however the request
     * ended.
     */
    override fun onPostExecute(result: String?) {
        progressDialog.dismiss()
        if (result == null) {
            receiver.onError(exception!!)
        } else {
            receiver.onSuccess(result)
        }
    }
}
