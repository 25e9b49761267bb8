/*
 * Forwards one user consent decision to the privacy settings of several ad network SDKs.
 * setConsent is the only entry point: it picks the CCPA path, the full GDPR path, or a Vungle-only
 * GDPR call from flags on TTPConsentData. Each per-network method logs its inputs and then makes
 * one static privacy call into that network's SDK. The class keeps no consent state of its own;
 * the only field is the Analytics service looked up once at construction.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.facebook.ads.AdSettings
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import com.unity3d.ads.metadata.MetaData
import com.unity3d.mediation.LevelPlay
import com.vungle.ads.VunglePrivacySettings

import org.json.JSONException
import org.json.JSONObject

import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.ConsentOptions

/**
 * Built with the plugin's service map, from which the Analytics service is resolved during init.
 */
class TTPForwardConsentImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPForwardConsent {
    /**
     * Nullable because the service map may not return an Analytics instance.
     */
    private var mAnalytics: Analytics? = null

    init {
        mAnalytics = serviceMap.getService(Analytics::class.java)
    }

    /**
     * The CCPA check comes first, so a CCPA-jurisdiction user never reaches any GDPR setter,
     * whatever shouldSetProvidersConsent says. Example: isCcpaJurisdiction=false and
     * shouldSetProvidersConsent()=false sends only Vungle's GDPR status.
     */
    override fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")
        if (consentData.isCcpaJurisdiction) {
            setConsentCCPA(
                context, consentData.gotConsent()
            )
        } else {
            if (consentData.shouldSetProvidersConsent()) {
                setConsentGDPR(
                    context,
                    consentData.gotConsent(),
                    consentData.isUA,
                    consentData.isInEU,
                    consentData.version
                )
            } else {
                // Vungle is the one network that still gets a GDPR status when the other providers
                // are skipped.
                setConsentVungle(consentData.gotConsent(), consentData.isUA, consentData.isInEU)
            }
        }
    }

    /**
     * Calls each network's GDPR setter in a fixed order. Only DT Exchange receives
     * gdprMessageVersion, and Moloco receives only the consent flag. Facebook and Unity Ads have
     * no call here; they are set only on the CCPA path.
     */
    private fun setConsentGDPR(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean,
        gdprMessageVersion: String?
    ) {
        Log.d(TAG, "setConsentGDPR:: ")
        setConsentDTExchange(gotConsent, gdprMessageVersion, isUA, isInEU)
        setConsentApplovin(gotConsent, isUA, isInEU)
        setConsentIronSource(gotConsent, isUA, isInEU)
        setConsentVungle(gotConsent, isUA, isInEU)
        setConsentMintegral(context, gotConsent, isUA, isInEU)
        setConsentInMobi(gotConsent, isUA, isInEU)
        setConsentBigoAds(context, gotConsent, isUA, isInEU)
        setConsentMoloco(gotConsent)
    }

    /**
     * Calls the CCPA setters, which reach two networks the GDPR path does not: Facebook and Unity
     * Ads. InMobi has no call on this path.
     */
    private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentDTExchangeCCPA(gotConsent)
        setConsentAppLovinCCPA(context, gotConsent)
        setConsentFacebookCCPA(gotConsent)
        setConsentIronSourceCCPA(gotConsent)
        setConsentVungleCCPA(gotConsent)
        setConsentMintegralCCPA(gotConsent, context)
        setConsentUnityAdsCCPA(context, gotConsent)
        setConsentBigoAdsCCPA(context, gotConsent)
        setConsentMolocoCCPA(gotConsent)
    }

    private fun setConsentApplovin(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            ("setConsentApplovin gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        // The consent flag is passed to AppLovin as is; isUA and isInEU appear only in the log
        // line.
        AppLovinPrivacySettings.setHasUserConsent(gotConsent)
    }

    private fun setConsentDTExchange(
        gotConsent: Boolean,
        gdprMessageVersion: String?,
        isUA: Boolean,
        isInEU: Boolean
    ) {
        Log.d(
            TAG,
            ("setConsentDTExchange gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
                    + " gdprMessageVersion " + gdprMessageVersion
        )

        // The consent flag is always sent, but the consent string below is only sent when consent
        // was given.
        InneractiveAdManager.setGdprConsent(gotConsent)
        if (gotConsent) {
            // A null message version falls back to "1.0". For example, version "2.1" sends "2.1",
            // and null sends "1.0".
            InneractiveAdManager.setGdprConsentString(gdprMessageVersion?:"1.0")
        }
    }

    private fun setConsentApplovin(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean
    ) {
        Log.d(
            TAG,
            ("setConsentApplovin gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        AppLovinPrivacySettings.setHasUserConsent(gotConsent)
    }

    private fun setConsentIronSource(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            ("setConsentIronSource gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        // LevelPlay receives the same boolean for GDPR consent.
        LevelPlay.setConsent(gotConsent)
    }

    private fun setConsentVungle(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            ("setConsentVungle gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        // The version argument is the fixed literal "1.0.0", not consentData.version, which
        // reaches only DT Exchange.
        VunglePrivacySettings.setGDPRStatus(gotConsent, "1.0.0")
    }

    private fun setConsentInMobi(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            ("setConsentInMobi gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        // JSONObject.put can throw JSONException. If it does, the stack trace is printed and
        // whatever keys were already added are still passed to updateGDPRConsent.
        var consentObject = JSONObject()
        try {
            consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, gotConsent)
            // The "gdpr" key is always "1" on this path, since this method only runs for GDPR
            // handling.
            consentObject.put("gdpr", "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        InMobiSdk.updateGDPRConsent(consentObject)
    }

    private fun setConsentMintegral(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean
    ) {
        Log.d(
            TAG,
            ("setConsentMintegral gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )

        // Mintegral takes an int status: consent maps to 1 and refusal to 0.
        MBridgeSDKFactory.getMBridgeSDK()
            .setConsentStatus(context, if (gotConsent) 1 else 0)
    }

    private fun setConsentBigoAds(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean
    ) {
        Log.d(
            TAG,
            ("setConsentBigoAds gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " isUA " + (if (isUA) "YES" else "NO")
        )
        // ConsentOptions.GDPR is used here, while the CCPA variant below passes
        // ConsentOptions.CCPA with the same boolean.
        BigoAdSdk.setUserConsent(
            context,
            ConsentOptions.GDPR,
            gotConsent
        )
    }

    private fun setConsentMoloco(gotConsent: Boolean) {
        Log.d(
            TAG,
            ("setConsentMoloco gotConsent "
                    + (if (gotConsent) "YES" else "NO"))
        )
        // Only the consent field is given, so any other PrivacySettings fields keep their
        // defaults.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                gotConsent, //true consented
            )
        );
    }

    private fun setConsentDTExchangeCCPA(gotConsent: Boolean) {
        // The two strings differ only in their third character, chosen by the consent flag. The
        // chosen string is sent as DT Exchange's US privacy string.
        val ccpaString = if (gotConsent) "1YNN" else "1YYN"

        Log.d(
            TAG,
            ("setConsentDTExchangeCCPA gotConsent "
                    + (if (gotConsent) "YES" else "NO")) + " ccpaString " + ccpaString
        )
        InneractiveAdManager.setUSPrivacyString(ccpaString)
    }

    private fun setConsentAppLovinCCPA(context: Context, gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentAppLovinCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        Log.d(
            TAG,
            "setConsentAppLovinCCPA setDoNotSell " + (if (gotConsent) "NO" else "YES")
        )
        // Inverted: refusing consent sets do-not-sell to true.
        AppLovinPrivacySettings.setDoNotSell(!gotConsent)

    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentFacebookCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        Log.d(
            TAG,
            "setConsentFacebookCCPA setDataProcessingLDU " + (if (gotConsent) "NO" else "YES")
        )
        // With consent, an empty options array is set. Without consent, "LDU" is set together with
        // the location codes.
        if (gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf())
        } else {
            // country 1 = USA, state 1000 = California
            AdSettings.setDataProcessingOptions(
                arrayOf("LDU"),
                1,
                1000
            )
        }

    }

    private fun setConsentIronSourceCCPA(gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentIronSourceCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        Log.d(
            TAG,
            "setConsentIronSourceCCPA setDoNotSell " + (if (gotConsent) "NO" else "YES")
        )
        // The do-not-sell flag goes to LevelPlay as metadata with the string values "true" or
        // "false", not as a boolean, inverted from gotConsent.
        LevelPlay.setMetaData("do_not_sell", (if (gotConsent) "false" else "true"))

    }

    private fun setConsentVungleCCPA(gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentVungleCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        // Unlike the do-not-sell setters, Vungle's CCPA status takes the consent flag uninverted.
        VunglePrivacySettings.setCCPAStatus(gotConsent)

    }

    private fun setConsentUnityAdsCCPA(context: Context, gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentUnityAdsCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )

        // A fresh MetaData is built from the context; the consent key is set on it, and then
        // commit() is called to pass it to Unity Ads.
        val unityPrivacyMetaData = MetaData(context)
        unityPrivacyMetaData["privacy.consent"] = gotConsent
        unityPrivacyMetaData.commit()
    }

    private fun setConsentMintegralCCPA(gotConsent: Boolean, context: Context) {
        Log.d(
            TAG,
            "setConsentMintegralCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        Log.d(
            TAG,
            "setConsentMintegralCCPA setDoNotTrackStatus " + (if (gotConsent) "NO" else "YES")
        )
        // Inverted: refusing consent turns Mintegral's do-not-track status on.
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, !gotConsent)

    }

    private fun setConsentBigoAdsCCPA(context: Context, gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentBigoAdsCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        // The same Bigo call as the GDPR path, with the CCPA option in place of GDPR.
        BigoAdSdk.setUserConsent(
            context,
            ConsentOptions.CCPA,
            gotConsent
        )

    }

    private fun setConsentMolocoCCPA(gotConsent: Boolean) {
        Log.d(
            TAG,
            "setConsentMolocoCCPA gotConsent " + (if (gotConsent) "YES" else "NO")
        )
        Log.d(
            TAG,
            "setConsentMolocoCCPA isDoNotSell " + (if (gotConsent) "NO" else "YES")
        )
        // The named argument sets only isDoNotSell, the inverse of gotConsent. This differs from
        // the GDPR call, which sets the consent field.
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                isDoNotSell = !gotConsent, //true "Do Not Sell"
            )
        );

    }

    companion object {
        /**
         * One tag is shared by every log line in this class, so all forwarding steps appear under
         * a single logcat filter.
         */
        private const val TAG = "TTPForwardConsent"
    }
}
