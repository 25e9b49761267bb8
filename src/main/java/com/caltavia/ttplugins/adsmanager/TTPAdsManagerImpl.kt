/*
 * Entry point of the AdMob ads service: it builds one mediation provider and one consent forwarder
 * at construction and, on request, creates banner, interstitial and rewarded video managers, each
 * on the shared service map with the caller's listener. App-open ads are new on every call, except
 * preloading requests, which share one lazily created instance. It also reports fixed platform
 * facts: the "admob" platform name, the default network name, no caching without internet, and
 * caching on show.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Intent
import android.os.Bundle
import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPAppOpenAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import org.json.JSONObject

class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject) : TTPAdsManager,
    TTPService {
    private val mMediationProvider: TTPMediationProvider
    private val mForwardConsent: TTPForwardConsent
    private val mAppInfo: TTPAppInfo
    private val mServiceMap: TTPServiceManager.ServiceMap

    /**
     * Created on the first getAppOpenAd(true) call and then reused for the life of this manager.
     */
    private var appOpenPreloadingAd: TTPAppOpenAd? = null

    init {
        mMediationProvider =
            TTPMediationProviderImpl(serviceMap)
        mForwardConsent =
            TTPForwardConsentImpl(serviceMap)
        mServiceMap = serviceMap
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        val lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        // Registers a listener whose callbacks all do nothing; both Boolean callbacks return
        // false.
        lifeCycleMgr.register(object : TTPAppLifeCycleMgr.Listener {
            override fun onStart(savedState: Bundle?) {}
            override fun onResume(sessionState: TTPSessionMgr.SessionState?) {}
            override fun onBackPressed(): Boolean {
                return false
            }

            override fun onPaused() {}
            override fun onDestroy() {}
            override fun onStop() {}
            override fun onActivityResult(
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ): Boolean {
                return false
            }
        })
    }

    override fun getMediationProvider(): TTPMediationProvider {
        return mMediationProvider
    }

    /**
     * A new manager is built on each call; none is cached here.
     */
    override fun createBannerManager(bannerListener: TTPBannerAdsListener): TTPBannerManager {
        return TTPBannerManagerImpl(mServiceMap, bannerListener)
    }

    override fun createInterstitialManager(interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager {
        return TTPInterstitialManagerImpl(mServiceMap, interstitialListener)
    }

    override fun createRewardedVideoManager(rewardedAdsListener: TTPRewardedAdsListener): TTPRewardedVideoManager {
        return TTPRewardedVideoManagerImpl(mServiceMap, rewardedAdsListener)
    }

    override fun getAppOpenAd(isPreloading: Boolean): TTPAppOpenAd {
        // Two calls with true return the same object, while each call with false returns a new
        // one.
        if (isPreloading) {
            var ad = appOpenPreloadingAd
            if (ad == null) {
                ad = TTPAppOpenAdImpl(mServiceMap)
                appOpenPreloadingAd = ad
            }
            return ad
        }
        return TTPAppOpenAdImpl(mServiceMap)
    }

    override fun getForwardConsent(): TTPForwardConsent {
        return mForwardConsent
    }

    override fun getServiceVersion(): String {
        // The fixed text "none" is reported instead of a version.
        return "none"
    }

    override fun getDefaultNetworkName(): String {
        return DEFAULT_NETWORK
    }

    override fun getAdPlatform(): String {
        return "admob"
    }

    override fun canCacheWithoutInternet(): Boolean {
        return false
    }

    override fun shouldCacheOnShow(): Boolean {
        return true
    }

    companion object {
        /**
         * Returned by getDefaultNetworkName, and used by TTPAdmobBaseAd whenever no network can be
         * derived from a response.
         */
        const val DEFAULT_NETWORK = "admob-unknown"
    }
}
