package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest

class TTPAdmobRequestHandler {
    companion object {
        private const val TAG = "TTPAdmobRequestHandler"
    }

    /**
     * Creates an AdRequest with GDPR/CCPA consent extras and optional floor price.
     *
     * @param adUnitId The ad unit ID for fullscreen/native ads
     * @param consentData User consent data for GDPR/CCPA
     * @param cpmFloor Optional minimum CPM floor price (USD)
     * @return AdRequest with all configured extras
     */
    fun createAdRequestWithExtras(
        adUnitId: String,
        consentData: TTPConsentData,
        cpmFloor: Double? = null
    ): AdRequest {
        // Extras are attached only when createGoogleExtras returns a bundle; otherwise the request
        // carries no Google extras at all.
        val builder = AdRequest.Builder(adUnitId)

        // Add GDPR/CCPA consent extras (NPA/RDP)
        createGoogleExtras(consentData, cpmFloor)?.let {
            builder.setGoogleExtrasBundle(it)
        }

        return builder.build()
    }

    fun createBannerAdRequestWithExtras(
        adUnitId: String,
        adSize: AdSize,
        consentData: TTPConsentData
    ): BannerAdRequest {
        // Banners never pass a floor, so their extras carry only the consent key.
        val builder = BannerAdRequest.Builder(adUnitId, adSize)

        // Add GDPR/CCPA consent extras (NPA/RDP)
        createGoogleExtras(consentData, null)?.let {
            builder.setGoogleExtrasBundle(it)
        }

        return builder.build()
    }

    private fun createGoogleExtras(
        consentData: TTPConsentData,
        cpmFloor: Double?
    ): Bundle? {
        // Without consent exactly one of "rdp" or "npa" is set, chosen by CCPA jurisdiction, never
        // both.
        val noConsent = !consentData.gotConsent()
        var extrasNeeded = noConsent || cpmFloor != null

        // Null signals that no bundle should be attached, rather than an empty one.
        if (!extrasNeeded) {
            return null
        }

        var extras = Bundle()
        if (noConsent) {
            val key = if (consentData.isCcpaJurisdiction()) "rdp" else "npa"
            Log.v(TAG, "addExtrasToRequest $key - 1")
            extras.putString(key, "1")
        }
        if (cpmFloor != null) {
            Log.v(TAG, "addExtrasToRequest rusd - $cpmFloor")
            // The floor is sent as text under "rusd", e.g. 1.5 becomes "1.5".
            extras.putString("rusd", cpmFloor.toString())
        }

        return extras
    }
}
