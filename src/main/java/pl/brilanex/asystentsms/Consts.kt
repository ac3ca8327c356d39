/*
 * Shared string keys for the app: SharedPreferences and intent-extra names, broadcast actions, API
 * parameter names and values, the unique WorkManager name, the notification channel id and the
 * notification permission name.
 */
package pl.brilanex.asystentsms

interface Consts {
    companion object {
        /**
         * USERNAME, PASSWORD and VALID_UNTIL act as SharedPreferences keys and as intent extra
         * names in LoginActivity, so changing one value changes both stored and passed data.
         */
        const val USERNAME = "username"
        const val PASSWORD = "password"

        const val START_SERVICE = "pl.brilanex.asystentsms.START_SERVICE"
        const val STOP_SERVICE = "pl.brilanex.asystentsms.STOP_SERVICE"

        const val PREFERENCES = "preferences"
        const val LOGGED_IN = "loggedIn"
        const val VALID_UNTIL = "validUntil"
        const val SYNC_INTERVAL = "sync_interval"

        const val API_URL = "http://api.example/smsapi/"
        const val LOAD = "load"
        const val UPDATE_STATUS = "update"
        const val CURRENT_VERSION = "currentVersion"
        const val METHOD = "method"
        const val PHONE = "phone"
        const val TEXT = "text"
        const val SEND_TIME = "send_time"

        const val UNIQUE_WORK_TAG = "brilanex_sms_worker"

        const val GET_MESSAGES = "get"
        const val SENT = "sent"
        const val REFRESH = "refresh"
        const val LIST = "list"
        const val VALIDATE = "validate"

        const val OFFSET = "offset"
        /**
         * The string sent for LIMIT is count, not limit.
         */
        const val LIMIT = "count"
        const val SYNC = "sync"
        const val STATUS = "status"
        const val UUID = "uuid"

        // channel
        const val CHANNEL_NAME = "brilanex_asystent_sms"

        // permissions
        const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    }
}
