/*
 * Tracks one outgoing SMS across its parts. Setting parts restarts the countdown of part results
 * still due, each reportPartSent lowers it, and fail records a reason. isFailed needs any
 * non-empty reason, and isSent needs no reason and a countdown of exactly zero.
 */
package pl.brilanex.asystentsms.model

import java.io.Serializable

class SmsMessageInfo : Serializable {
    var id: String? = null
    var text: String = ""
    var failMessage: String = ""
        private set
    var phoneNumber: String = ""

    var partsToSend = 0
        private set
    var parts: Int = 0
        set(value) {
            field = value
            partsToSend = field
        }

    override fun toString(): String {
        return "SmsMessageInfo{ID='$id', text='$text', failMessage='$failMessage', phoneNumber='$phoneNumber', parts=$parts, partsToSend=$partsToSend}"
    }

    fun fail(text: String) {
        failMessage = text
    }

    fun reportPartSent() {
        partsToSend--
    }

    val isFailed: Boolean
        get() = failMessage.isNotEmpty()

    /**
     * With 3 parts and 3 reports partsToSend is 0 and the job counts as sent; a fourth report
     * would make it -1 and isSent false.
     */
    val isSent: Boolean
        get() = !isFailed && partsToSend == 0

}
