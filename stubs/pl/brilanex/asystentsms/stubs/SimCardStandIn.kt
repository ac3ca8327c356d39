/*
 * Stand-in for the phone's SIM card, for Robolectric (the host): Robolectric has no telephony
 * service, so SmsManager.divideMessage fails with "Sms is not supported" when it asks which
 * subscription sends. This shadow answers one SIM's subscription; everything else, including the
 * record of what is sent, stays Robolectric's SmsManager shadow. Registered in
 * robolectric.properties.
 */
package pl.brilanex.asystentsms.stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class SimCardStandIn : ShadowSmsManager() {
    /**
     * Always 1 here; Android returns the subscription this SmsManager serves.
     */
    @Implementation
    protected fun getSubscriptionId(): Int = 1
}
