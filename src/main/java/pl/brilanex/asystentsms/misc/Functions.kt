/*
 * Holds stateless helpers in a companion object, so they are called as Functions.name without an
 * instance and share no state between calls. They cover several jobs: a blocking form POST over
 * OkHttp, date and digest utilities, SMS sending through SmsManager, phone-number contact lookup
 * and short user-facing messages. Contact lookup depends on splitByLength to cut the number into
 * the three-character pieces it matches.
 */
package pl.brilanex.asystentsms.misc

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.SmsManager
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.core.app.NotificationCompat
import com.google.android.material.snackbar.Snackbar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.brilanex.asystentsms.R
import pl.brilanex.asystentsms.model.ContactVO
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.min

class Functions {
    companion object {
        /**
         * Posts params as multipart form fields and blocks until the reply arrives, so it must run
         * off the main thread. It returns the trimmed body on success and an empty string if the
         * body is absent. It returns the literal text "null" when the status is not successful or
         * the call throws IOException.
         */
        fun sendPost(url: String, params: Map<String, String>): String {
            // A new client with these timeouts is built on every call. callTimeout caps the whole
            // exchange at 30 seconds.
            val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .build()
            var result = "null"
            val bodyBuilder = MultipartBody.Builder()
            bodyBuilder.setType(MultipartBody.FORM)
            val i = params.keys.iterator()
            while (i.hasNext()) {
                val key = i.next()
                println(key)
                // A key mapped to null is sent as an empty field value.
                bodyBuilder.addFormDataPart(key, params[key] ?: "")
            }
            val body = bodyBuilder.build()
            val request: Request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            try {
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.e("error", response.message)
                    println(response.message)
                    // Closing releases the connection, because the body is not read on this path.
                    response.close()
                } else {
                    result = response.body?.string()?.trim() ?: ""
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * An empty format falls back to yyyy-MM-dd. Text that fails to parse yields null instead
         * of throwing. The pattern uses the default locale and time zone.
         */
        fun strToDate(s: String, format: String): Date? {
            val fmtStr = if (format == "") "yyyy-MM-dd" else format
            val dFormat = SimpleDateFormat(fmtStr)
            var result: Date? = null
            try {
                result = dFormat.parse(s)
            } catch (e: ParseException) {
                Log.v("Exception", e.localizedMessage)
            }
            return result
        }

        /**
         * Uses the same yyyy-MM-dd fallback as strToDate, so the two methods match when given an
         * empty format.
         */
        fun dateToStr(d: Date, format: String): String {
            val fmtStr = if (format == "") "yyyy-MM-dd" else format
            return SimpleDateFormat(fmtStr).format(d)
        }

        /**
         * Hashes the string's UTF-8 bytes and returns the digest as lowercase hex.
         */
        fun md5(s: String): String {
            var digest: MessageDigest? = null
            try {
                digest = MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            digest!!.update(s.toByteArray())
            // Signum 1 keeps the number positive, and %032x pads with zeros, so a digest that
            // begins with zero bytes still gives 32 characters.
            return String.format("%032x", BigInteger(1, digest.digest()))
        }

        /**
         * Counts UTC calendar-day boundaries, not full 24-hour spans. Each epoch time is reduced
         * to whole days and the two counts are subtracted, giving a positive result when then is
         * later. Example: now at 23:00 on day 0 (82,800,000 ms) and then at 01:00 on day 1
         * (90,000,000 ms) give 1 - 0 = 1, though they are only two hours apart.
         */
        fun daysBetween(now: Date, then: Date): Int {
            return ((then.time / (24 * 60 * 60 * 1000)) - (now.time / (24 * 60 * 60 * 1000)).toInt()).toInt()
        }

        @Throws(Exception::class)
        fun isNetworkAvailable(context: Context?): Boolean {
            if (context == null) throw Exception("missing context")
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

        /**
         * An interrupt ends the wait early; it is printed and not rethrown.
         */
        fun sleep(ms: Int) {
            try {
                Thread.sleep(ms.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        @RequiresPermission(Manifest.permission.SEND_SMS)
        fun sendSMS(phoneNo: String?, message: String?): Boolean {
            try {
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(phoneNo, null, message, null, null)
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }

        @RequiresPermission(Manifest.permission.SEND_SMS)
        fun sendMultipartSMS(phoneNo: String?, message: String?, sentIntents: ArrayList<PendingIntent?>?, deliveryIntents: ArrayList<PendingIntent?>?): Boolean {
            try {
                val smsManager = SmsManager.getDefault()
                val messageParts = smsManager.divideMessage(message)
                smsManager.sendMultipartTextMessage(
                    phoneNo,
                    null,
                    messageParts,
                    sentIntents,
                    deliveryIntents
                )
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }

        @RequiresPermission(Manifest.permission.SEND_SMS)
        fun sendMultipartSMS(phoneNo: String?, messageParts: ArrayList<String>?, sentIntents: ArrayList<PendingIntent?>?, deliveryIntents: ArrayList<PendingIntent?>?): Boolean {
            try {
                val smsManager = SmsManager.getDefault()
                smsManager.sendMultipartTextMessage(
                    phoneNo,
                    null,
                    messageParts,
                    sentIntents,
                    deliveryIntents
                )
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }

        /**
         * Cuts the string into pieces of length characters, with the last piece shorter if needed:
         * "1234567" with 3 gives 123, 456, 7. An empty string gives an empty array. length must be
         * positive, because start only grows by it.
         */
        fun splitByLength(inputString: String, length: Int): Array<String?> {
            val chunks = ArrayList<String?>()
            var start = 0
            while (start < inputString.length) {
                chunks.add(
                    inputString.substring(
                        start,
                        min(start + length, inputString.length)
                    )
                )
                start += length
            }
            return chunks.toTypedArray()
        }

        @SuppressLint("Range")
        fun getContact(context: Context, phoneNo: String): ContactVO? {
            val cols = arrayOf<String>(
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            )
            // Numbers 7 to 9 characters long split into exactly three parts and use the
            // three-pattern query. Any other length searches for the whole string as one pattern.
            val parts = splitByLength(phoneNo, 3)
            val cursor: Cursor?
            if (parts.size == 3) {
                // Wrap every 3-character part in LIKE wildcards
                val sb = StringBuilder()
                for (part in parts) {
                    sb.append("%")
                    sb.append(part)
                    sb.append("%,")
                }
                // For 123456789 the builder holds %123%,%456%,%789%, and the split, after dropping
                // the trailing empty piece, gives three patterns, one per ? in the selection. Each
                // part is matched separately, so the parts may sit in any order and position
                // within the stored number.
                val numberQuery = sb.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                cursor = context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    cols,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                    numberQuery,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                )
            } else {
                val numberQuery = arrayOf("%$phoneNo%")
                cursor = context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    cols,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                    numberQuery,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                )
            }
            val contact: ContactVO? = if (cursor != null) {
                var found: ContactVO? = null
                if (cursor.count > 0) {
                    if (cursor.moveToFirst()) {
                        val contactName = cursor.getString(
                            cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                            )
                        )
                        val contactNumber = cursor.getString(
                            cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                            )
                        )
                        // A name that is a single space counts as no match and leaves found null.
                        if (!contactName.equals(" ", ignoreCase = true)) {
                            found = ContactVO()
                            found.contactName = contactName
                            found.contactNumber = contactNumber
                        }
                    }
                }
                // The cursor is closed on every non-null path before the result is returned.
                cursor.close()
                found
            } else null
            return contact
        }

        /**
         * Runs only on API 23 and above, and opens the system prompt only when the app is not
         * already exempt. Any exception from the lookup or the launch is logged and swallowed.
         */
        fun requestIgnoreBatteryOptimization(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {

                    val intent = Intent()
                    val packageName = context.packageName
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        intent.data = Uri.parse("package:$packageName")
                        context.startActivity(intent)
                    }


                } catch (ignored: Exception) {
                    Log.d(
                        context.packageName,
                        "Could not set ignoring battery optimization"
                    )
                }
            }
        }

        /**
         * Posts a notification that opens the given activity class when tapped.
         */
        fun displayNotification(
            activity: Class<*>?, context: Context,
            channelName: String,
            title: String,
            task: String
        ) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. channelName serves as both the channel id and its
            // visible name, and creating a channel that already exists leaves it unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val notificationChannel = NotificationChannel(channelName, channelName, importance)
                notificationManager.createNotificationChannel(notificationChannel)
            }
            val intent = Intent(context, activity)
            val flag: Int =
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request code 0 with FLAG_UPDATE_CURRENT means calls for the same activity share one
            // PendingIntent, which is updated each time. FLAG_IMMUTABLE stops other apps from
            // changing its intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent, flag
            )
            val builder = NotificationCompat.Builder(context, channelName)
                .setContentTitle(title)
                .setContentText(task)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
            // The fixed id 1 makes each call replace the previous notification instead of adding
            // another.
            notificationManager.notify(1, builder.build())
        }

        fun displayToast(context: Context, value: String) {
            val toast = Toast.makeText(context, value, Toast.LENGTH_SHORT)
            toast.show()
        }

        /**
         * Resolves the string resource id first, then shows the text as the String overload does.
         */
        fun displayToast(context: Context, value: Int) {
            displayToast(context, getString(context, value))
        }

        fun getString(context: Context, value: Int): String {
            return context.resources.getString(value)
        }

        fun displaySnackbar(view: View, value: String) {
            // With a null listener the action button stays hidden, so only the message appears.
            Snackbar.make(view, value, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }

        fun displaySnackbar(view: View, value: Int) {
            Snackbar.make(view, value, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }

        /**
         * Shows OK and Cancel buttons that both call fnc, which tells them apart by its which
         * argument. show does not block, so 1 is returned at once and says nothing about the
         * user's choice.
         */
        fun messageBox(
            context: Context,
            message: String,
            fnc: DialogInterface.OnClickListener
        ): Int {
            AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(getString(context, R.string.ok), fnc)
                .setNegativeButton(getString(context, R.string.cancel), fnc)
                .show()
            return 1
        }
    }
}
