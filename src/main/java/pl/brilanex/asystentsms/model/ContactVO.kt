/*
 * Holds a contact's name and number, both null until set; being Serializable lets it go into a
 * Bundle or an Intent extra.
 */
package pl.brilanex.asystentsms.model

import java.io.Serializable

class ContactVO : Serializable {
    var contactName: String? = null
    var contactNumber: String? = null
}
