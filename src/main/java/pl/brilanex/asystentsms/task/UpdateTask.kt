/*
 * Downloads a file off the main thread and streams it to app-specific external storage while
 * onProgressUpdate moves the dialog's bar. onPostExecute then either toasts the failure or asks
 * the system to open the file as a package through a FileProvider URI. The exception field hands a
 * failure from the worker thread to the main thread.
 */
package pl.brilanex.asystentsms.task

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.brilanex.asystentsms.misc.Functions

/**
 * Downloads the new APK into the app's own storage, showing the progress in the dialog, then opens
 * the package installer on it.
 */
@Suppress("DEPRECATION")
class UpdateTask(private val progressDialog: ProgressDialog) : AsyncTask<String, Int, File?>() {
    private var exception: Exception? = null

    override fun onPreExecute() {
        progressDialog.show()
    }

    override fun doInBackground(vararg urls: String): File? {
        return try {
            // The file name is fixed, so each download overwrites the previous one.
            val file = File(progressDialog.context.getExternalFilesDir(null), "app-release.apk")
            val request = Request.Builder().url(urls[0]).build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status ends the download with the response's message, which
                    // becomes the toast.
                    throw IOException(response.message)
                }
                val body = response.body!!
                // contentLength is -1 when the server gives no length; the check below then skips
                // progress updates and leaves the bar where it was.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        var count = input.read(buffer)
                        while (count != -1) {
                            output.write(buffer, 0, count)
                            downloaded += count
                            if (total > 0) {
                                // Multiplying before dividing keeps whole-number precision: 4,096
                                // of 16,384 bytes gives 409,600 / 16,384 = 25 percent.
                                publishProgress((downloaded * 100 / total).toInt())
                            }
                            count = input.read(buffer)
                        }
                    }
                }
            }
            file
        } catch (e: Exception) {
            exception = e
            null
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        progressDialog.progress = values[0] ?: 0
    }

    override fun onPostExecute(file: File?) {
        progressDialog.dismiss()
        val context = progressDialog.context
        if (file == null) {
            Functions.displayToast(context, exception?.message ?: "")
            return
        }
        // The authority must match a provider declared as packageName plus ".provider", or
        // getUriForFile throws; the installer can read the URI only through the grant flag below.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK lets the start succeed from the dialog's context even when that context is not
        // an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
