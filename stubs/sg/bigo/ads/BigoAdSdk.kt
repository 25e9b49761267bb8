/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package sg.bigo.ads

import android.content.Context

object BigoAdSdk {
    val userConsent: MutableMap<ConsentOptions, Boolean> = HashMap()

    fun setUserConsent(context: Context, option: ConsentOptions, consent: Boolean) { userConsent[option] = consent }
}
