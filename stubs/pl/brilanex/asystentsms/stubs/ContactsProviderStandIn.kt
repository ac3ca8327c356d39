/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have; not Android's ContactsProvider. It keeps phone numbers in an in-memory SQLite
 * table whose columns carry ContactsContract's names and answers queries on them with the caller's
 * own projection, selection, arguments and order. A test registers it with
 * Robolectric.setupContentProvider and adds numbers with insert.
 */
package pl.brilanex.asystentsms.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE phones (${Phone._ID} INTEGER PRIMARY KEY, ${Phone.DISPLAY_NAME} TEXT, " +
                "${Phone.NUMBER} TEXT, ${Phone.NORMALIZED_NUMBER} TEXT, ${Phone.PHOTO_URI} TEXT)"
        )
        return true
    }

    /**
     * Any uri reads the same table here, where Android's contacts provider answers according to
     * the uri.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        database.query("phones", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, database.insert("phones", null, values).toString())

    override fun getType(uri: Uri): String? = null

    /**
     * Nothing is changed or deleted here and 0 is reported, unlike Android's provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
