/*
 * Shows rewarded ads taken from the Google Mobile Ads preloader buffer for one ad unit key and
 * forwards their lifecycle to a TTPRewardedAdsListener. startPreloading has to run first so the
 * preloader holds this key. Preload callbacks then report loaded or failed state, and show polls
 * one ad off the buffer, attaches adEventCallback and displays it. A reward goes through
 * pendingReward: the SDK reward callback sets it, and it is flushed either by a posted main-thread
 * task or at dismissal. flushPendingReward clears the field before calling the listener, so
 * whichever flush runs second finds nothing.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader

class TTPPreloadingRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var key: String,
    private var rewardedAdsListener: TTPRewardedAdsListener
) : TTPAdmobBaseAd(serviceMap), TTPAdmobRvPreload {

    /**
     * Set once onAdIsReady is sent and cleared only when a preload fails with no ad left, so
     * repeated onAdPreloaded calls send onAdIsReady just once until the buffer empties through a
     * failure.
     */
    private var adIsReadySent = false

    /**
     * Replaced on each show; flushPendingReward reads it, so a reward goes to the listener passed
     * to the latest show.
     */
    private var earnedRewardListener: TTPEarnedRewardListener? = null

    // Reward earned during the current show, delivered to the listener by flushPendingReward
    @Volatile
    internal var pendingReward: RewardItem? = null

    /**
     * bufferSize is how many ads the preloader keeps ready for this key, e.g. 2 keeps up to two
     * buffered; the request is built once here with the current consentData.
     */
    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")
        RewardedAdPreloader.start(
            adUnitId = key,
            preloadConfiguration = PreloadConfiguration(
                adRequest = mRequestHandler.createAdRequestWithExtras(key, consentData),
                bufferSize = preloadNumOfAds
            ),
            preloadCallback = preloadCallbacks
        )
    }

    override fun show(rewardListener: TTPEarnedRewardListener) {
        earnedRewardListener = rewardListener
        // Cleared before showing so a reward left from an earlier show cannot reach the new
        // listener.
        pendingReward = null

        runOnMainThread {
            // Checked inside the main-thread block, just before polling; an empty buffer reports
            // onShowFailed and returns without touching the preloader.
            if (!isLoaded()) {
                Log.e(TAG, "show:: rewarded ad not available")
                rewardedAdsListener.onShowFailed(this, "rewarded ad not available", key)
                return@runOnMainThread
            }

            // pollAd takes the ad out of the buffer; a null here, with the buffer drained between
            // the check and the poll, takes the failure branch below.
            val ad = RewardedAdPreloader.pollAd(key)

            if (ad != null) {
                // Attached before show so the shown, paid, click and dismissal events of this ad
                // reach the listener.
                ad.setAdEventCallback(adEventCallback)
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
                // The network name comes from this ad's response, so getNetwork reports the
                // network that served the ad being shown.
                updateResponseInfoAndNetworkName(ad.responseInfo)
                ad.show(mAppInfo.activity, object : OnUserEarnedRewardListener {
                    override fun onUserEarnedReward(rewardItem: RewardItem) {
                        // Stored before posting, so if dismissal flushes first the reward is still
                        // delivered there and the posted flush finds null.
                        pendingReward = rewardItem
                        runOnMainThread {
                            flushPendingReward()
                        }
                    }
                })
            } else {
                Log.e(TAG, "show:: interstitial ad not available")
                rewardedAdsListener.onShowFailed(this, "rewarded ad not available", key)
            }
        }
    }

    /**
     * Preloaded ads are fetched only through startPreloading, so the keyed load is refused.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this.javaClass.simpleName}")
    }

    /**
     * True while the preloader holds at least one ad for this key.
     */
    override fun isLoaded(): Boolean {
        return RewardedAdPreloader.isAdAvailable(key)
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    override fun getNetwork(): String {
        return adNetwork
    }

    /**
     * Flush pendingReward: call listener, reset pendingReward
     */
    private fun flushPendingReward() {
        // Read into a local so the null check and the call use the same value of the volatile
        // field.
        val reward = pendingReward
        if (reward != null) {
            pendingReward = null
            earnedRewardListener?.onUserEarnedReward(reward.amount, reward.type, getNetwork())
        }
    }

    /**
     * The listener is told the ad is disabled, then every preloaded ad is destroyed through
     * destroyAll, not just the ads for this key.
     */
    override fun disable() {
        rewardedAdsListener.disableAd()
        RewardedAdPreloader.destroyAll()
    }

    private val preloadCallbacks = object : PreloadCallback {
        override fun onAdFailedToPreload(adUnitId: String, adError: LoadAdError) {
            Log.e(TAG, "onAdFailedToPreload:: $adUnitId, ${adError.message}")
            runOnMainThread {
                // A failure while other ads are still buffered is ignored; only an empty buffer
                // reports failure and not-ready, and it clears adIsReadySent so the next
                // successful preload announces readiness again.
                if (!isLoaded()) {
                    adIsReadySent = false
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    rewardedAdsListener.onFailedToLoad(
                        this@TTPPreloadingRewardedAdImpl,
                        adError.message, null,
                        true, false
                    )
                    rewardedAdsListener.onAdIsNotReady(adError.message, adNetwork)
                }
            }
        }

        override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo) {
            Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
                updateResponseInfoAndNetworkName(responseInfo)
                // onLoaded and the revenue report run for every preloaded ad, while onAdIsReady
                // below is sent once per ready period.
                rewardedAdsListener.onLoaded(this@TTPPreloadingRewardedAdImpl, adValue, key, false)
                adValue?.let { revenue ->
                    rewardedAdsListener.onAdRevenueReceived(revenue)
                }

                if (!adIsReadySent) {
                    rewardedAdsListener.onAdIsReady(adNetwork)
                    adIsReadySent = true
                }
            }
        }

        // Nothing is reported to the listener when the buffer runs out.
        override fun onAdsExhausted(adUnitId: String) {
            Log.e(TAG, "onAdsExhausted:: $adUnitId")
        }
    }

    private val adEventCallback = object : RewardedAdEventCallback {
        override fun onAdClicked() {
            runOnMainThread {
                rewardedAdsListener.onClick(this@TTPPreloadingRewardedAdImpl)
            }
        }

        override fun onAdDismissedFullScreenContent() {
            runOnMainThread {
                // RV_CACHED goes back to false on dismissal and on show failure, after being set
                // true when the ad was shown.
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.d(TAG, "onAdDismissedFullScreenContent::")
                // Flushed before onClosed so the listener gets any reward ahead of the close
                // event.
                flushPendingReward()
                rewardedAdsListener.onClosed(this@TTPPreloadingRewardedAdImpl)
            }
        }


        override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                Log.e(TAG, "onAdFailedToShowFullScreenContent::")
                rewardedAdsListener.onShowFailed(this@TTPPreloadingRewardedAdImpl, fullScreenContentError.message, key)
            }
        }

        override fun onAdImpression() {
        }

        // The paid value becomes ILRD data tagged with this key and feeds three reports: the ILRD
        // listener, the revenue-paid listener and the ROAS postback.
        override fun onAdPaid(value: AdValue) {
            runOnMainThread {
                val ilrdData = createILRDData(value)
                ilrdData.adUnitId = key
                reportOnILRD(ilrdData, key)
                rewardedAdsListener.onAdRevenuePaid(this@TTPPreloadingRewardedAdImpl, ilrdData)
                mintegralROASDataPostback(value, key)
            }
        }

        override fun onAdShowedFullScreenContent() {
            // This is called when the ad is shown
            runOnMainThread {
                Log.d(getTag(), "adWillPresentFullScreenContent for key = $key")
                rewardedAdsListener.onShown(this@TTPPreloadingRewardedAdImpl)
            }
        }
    }

    /**
     * The max* values are null for this class.
     */
    override fun maxAdUnitId(): String? = null

    override fun maxAdFormat(): String? = null

    override fun maxNetworkName(): String? = null

    companion object {
        private const val TAG = "TTPPreloadingRewardedAdImpl"
    }
}
