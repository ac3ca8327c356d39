/*
 * Serializable value holding a phone number, text and send time; toString gives only the phone and
 * the text, on two lines.
 */
package pl.brilanex.asystentsms.model

import java.io.Serializable

class Message (phone: String, text: String, sendTime: String) : Serializable {
    var phone: String
    var text: String
    var sendTime: String

    init {
        this.phone = phone
        this.text = text
        this.sendTime = sendTime
    }

    override fun toString(): String {
        return """
            $phone
            $text
            """.trimIndent()
    }
}
