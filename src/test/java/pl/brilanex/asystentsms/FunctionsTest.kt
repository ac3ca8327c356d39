/*
 * Checks two helpers directly: md5 against fixed hex digests, and contact lookup through a content
 * provider registered under the contacts authority.
 */
package pl.brilanex.asystentsms

import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.brilanex.asystentsms.misc.Functions
import pl.brilanex.asystentsms.stubs.ContactsProviderStandIn

@RunWith(RobolectricTestRunner::class)
class FunctionsTest : AppTest() {

    @Test
    fun md5GivesKnownDigests() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Functions.md5("a"))
        // Non-ASCII input pins down the byte encoding applied before hashing.
        assertEquals("25af8716284fc8efbab13dbb3b517085", Functions.md5("Zażółć gęślą jaźń"))
    }

    @Test
    fun getContactFindsAStoredNumberOnly() {
        // Registers ContactsProviderStandIn under com.android.contacts, so the app's Phone queries
        // resolve to it.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, "com.android.contacts")
        val values = ContentValues()
        values.put(Phone.DISPLAY_NAME, "Jan Kowalski")
        values.put(Phone.NUMBER, "600 100 200")
        values.put(Phone.NORMALIZED_NUMBER, "+48600100200")
        app.contentResolver.insert(Phone.CONTENT_URI, values)

        // The query has no spaces and no country prefix while the stored number has both, so the
        // match must look past formatting. The contact comes back with its number as stored, and
        // an unknown number yields null.
        val contact = Functions.getContact(app, "600100200")!!
        assertEquals("Jan Kowalski", contact.contactName)
        assertEquals("600 100 200", contact.contactNumber)
        assertNull(Functions.getContact(app, "700800900"))
    }
}
