/*
 * Checks which privacy signals the forwarded consent writes into each network SDK's settings for
 * three users: a CCPA user, a consenting GDPR user, and a non-consenting user without provider
 * consent. It also checks which extras the request handler attaches for CCPA with a floor, for no
 * consent, and for consent.
 */
package com.caltavia.ttplugins.adsmanager

import com.applovin.sdk.AppLovinPrivacySettings
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.facebook.ads.AdSettings
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @Test
    fun ccpaSendsOnlyTheCcpaSignalsAndGdprTheGdprOnes() {
        val (activity, services) = Ads.start()
        val consent = services.getService(TTPAdsManager::class.java)!!.forwardConsent
        // Both GDPR fields start as null, so the null checks after the CCPA call show that it
        // wrote no GDPR signal.
        VunglePrivacySettings.gdprStatus = null
        AppLovinPrivacySettings.hasUserConsent = null

        // With ccpa true, the CCPA path runs even though isInEU is also true: each checked network
        // gets its do-not-sell or CCPA value, and the GDPR fields stay untouched.
        consent.setConsent(activity, TTPConsentData(mapOf("ccpa" to true, "gotConsent" to false, "isInEU" to true)))
        assertEquals(true, AppLovinPrivacySettings.doNotSell)
        assertEquals("1YYN", InneractiveAdManager.usPrivacy)
        assertEquals(listOf("LDU"), AdSettings.dataProcessingOptions)
        assertEquals(false, VunglePrivacySettings.ccpaStatus)
        assertEquals(false, MetaData.committed["privacy.consent"])
        assertEquals(false, BigoAdSdk.userConsent[ConsentOptions.CCPA])
        assertEquals(true, MolocoPrivacy.privacySettings!!.isDoNotSell)
        assertNull(AppLovinPrivacySettings.hasUserConsent)
        assertNull(VunglePrivacySettings.gdprStatus)

        // Without ccpa, gotConsent true sets each checked network's consent to true, and version
        // "2.0" is handed on as the consent string.
        consent.setConsent(activity, TTPConsentData(mapOf("gotConsent" to true, "isInEU" to true, "version" to "2.0")))
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent)
        assertEquals("2.0", InneractiveAdManager.consentString)
        assertEquals(true, VunglePrivacySettings.gdprStatus)
        assertEquals(true, InMobiSdk.gdprConsent!!.getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
        assertEquals(true, BigoAdSdk.userConsent[ConsentOptions.GDPR])
        assertEquals(true, MolocoPrivacy.privacySettings!!.isUserConsent)

        // Reset so the null check below shows that the third call left this field alone.
        AppLovinPrivacySettings.hasUserConsent = null
        // With gotConsent and setProvidersConsent both false and no isInEU, one network's GDPR
        // status still becomes false while another's user consent stays unset.
        consent.setConsent(activity, TTPConsentData(mapOf("gotConsent" to false, "setProvidersConsent" to false)))
        assertEquals(false, VunglePrivacySettings.gdprStatus)
        assertNull(AppLovinPrivacySettings.hasUserConsent)
    }

    @Test
    fun requestsCarryTheConsentKeyAndTheFloor() {
        val handler = TTPAdmobRequestHandler()
        // With CCPA and a 1.5 floor, rdp is "1", rusd carries the floor as "1.5", and npa is
        // absent.
        val ccpa = handler.createAdRequestWithExtras("unit", TTPConsentData(mapOf("ccpa" to true)), 1.5)
        assertEquals("1", ccpa.googleExtrasBundle!!.getString("rdp"))
        assertEquals("1.5", ccpa.googleExtrasBundle!!.getString("rusd"))
        assertNull(ccpa.googleExtrasBundle!!.getString("npa"))
        // An empty consent map, with no gotConsent, sets npa to "1".
        val gdpr = handler.createAdRequestWithExtras("unit", TTPConsentData(emptyMap()))
        assertEquals("1", gdpr.googleExtrasBundle!!.getString("npa"))
        // A consenting user with no floor needs no extra, so the request has no extras bundle at
        // all.
        assertNull(handler.createAdRequestWithExtras("unit", TTPConsentData(mapOf("gotConsent" to true))).googleExtrasBundle)
    }
}
