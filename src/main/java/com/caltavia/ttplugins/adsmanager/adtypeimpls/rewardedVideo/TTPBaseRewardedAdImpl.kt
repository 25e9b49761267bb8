/*
 * Loads and shows AdMob rewarded ads through an abstract base that subclasses complete with ad
 * unit keys and load reporting. The suspending loadAd asks for the next key, requests an ad, and
 * waits for the load callback; on failure it calls itself again with the next key until
 * isLastAdUnit returns true. A successful load goes through configureAd, which stores the ad and
 * attaches an event callback bound to that key. show arms a reward latch, then presents the stored
 * ad; the earned reward is held in pendingReward and delivered once, either by the reward
 * listener's main-thread post or at dismissal, whichever runs first. Dismissal or a failed show
 * clears rewardedAd, so isLoaded stays false until the next successful load.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shared base class for all AdMob-backed rewarded video implementations. Subclasses supply
 * `currentAdUnitKey`, `nextAdUnitKey`, reporting callbacks, and
 * optionally override `isLastAdUnit()` / `onPaidEvent()` to customise behaviour.
 */
abstract class TTPBaseRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
) : TTPAdmobBaseAd(serviceMap), TTPAdmobRvLoad {

    /**
     * Set only by configureAd after a successful load and cleared by dismissAd; isLoaded reads it,
     * and show does nothing when it is null because of the safe call.
     */
    protected var rewardedAd: RewardedAd? = null

    protected var showingCallback: ShowingCallback? = null

    private var earnedRewardListener: TTPEarnedRewardListener? = null
    private var shownNetwork: String? = null
    /**
     * Marked volatile because the reward listener writes it outside runOnMainThread, while
     * flushPendingReward reads and clears it inside main-thread blocks.
     */
    @Volatile private var pendingReward: RewardItem? = null

    // --- Reporting ---

    protected fun sendAdRequest(key: String, adRequestId: String) {
        rewardedAdsListener.sendAdRequest(key, adRequestId)
    }

    /**
     * Keys come from getNextAdUnitKey in the suspending overload instead, so this overload only
     * throws.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${javaClass.simpleName}")
    }

    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)

    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)

    protected open fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    open fun reportAdFailedToShow(key: String, error: String) {
        rewardedAdsListener.onShowFailed(this, error, key)
    }

    // --- Load Ad ---

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean =
        suspendCoroutine { cont ->
            val key = getNextAdUnitKey() ?: run {
                // With no key left, the load ends as false and no ad request is sent.
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Load)
                cont.resume(false)
                return@suspendCoroutine
            }
            
            Log.d(tag, "loadAd: key=$key")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            // One id per attempt ties sendAdRequest to the matching loaded or failed report; each
            // retry re-enters loadAd and so gets a fresh id.
            val adRequestId = UUID.randomUUID().toString()
            sendAdRequest(key, adRequestId)

            runOnMainThread {
                RewardedAd.load(
                    mRequestHandler.createAdRequestWithExtras(key, consentData),
                    object : AdLoadCallback<RewardedAd> {
                        override fun onAdFailedToLoad(adError : LoadAdError) {
                            runOnMainThread {
                                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                                Log.d(tag, "onAdFailedToLoad: $adError")
                                updateResponseInfoAndNetworkName(adError.responseInfo)
                                // The default isLastAdUnit returns true, so the base class never
                                // retries. If a subclass returns false, a new loadAd runs in a
                                // launched coroutine and this continuation resumes with its
                                // result. For example, with three keys where the first two fail,
                                // the outer call returns only when the third attempt finishes.
                                val last = isLastAdUnit()
                                reportAdFailedToLoad(key, adError.message, last, adRequestId)
                                if (last) {
                                    cont.resume(false)
                                } else {
                                    launchOnMainThread {
                                        cont.resume(loadAd(callbackAdLoadedSuccessfully))
                                    }
                                }
                            }
                        }

                        override fun onAdLoaded(ad: RewardedAd) {
                            runOnMainThread {
                                sendAdLoadedBreadcrumb(ad.responseInfo, "REWARDED_VIDEO")
                                // configureAd runs first so that isLoaded is already true inside
                                // the success callback, and so that network has been refreshed
                                // before reportAdLoaded reads it.
                                configureAd(ad, key)
                                callbackAdLoadedSuccessfully()
                                reportAdLoaded(key, network, adRequestId)
                                cont.resume(true)
                            }
                        }
                    }
                )
            }
        }

    // --- Configure (called by loadAd()) ---

    protected fun configureAd(ad: RewardedAd, key: String) {
        // The callback keeps this load's key, so paid events are tagged with the unit that served
        // the ad even if getCurrentAdUnitKey later returns another key.
        ad.adEventCallback = createAdEventCallback(key)
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        updateResponseInfoAndNetworkName(ad.responseInfo)
        rewardedAd = ad
    }

    // --- Show Callback ---

    open fun onWillPresent() {
        showingCallback?.onShow(network)
    }

    // --- Event Callback ---

    private fun createAdEventCallback(key: String) = object : RewardedAdEventCallback {
        override fun onAdShowedFullScreenContent() {
            runOnMainThread {
                Log.d(tag, "adWillPresentFullScreenContent for key = ${getCurrentAdUnitKey()}")
                rewardedAdsListener.onShown(this@TTPBaseRewardedAdImpl)
                onWillPresent()
            }
        }

        override fun onAdClicked() {
            runOnMainThread {
                rewardedAdsListener.onClick(this@TTPBaseRewardedAdImpl)
            }
        }

        override fun onAdDismissedFullScreenContent() {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                // The flush happens before dismissAd and onClosed, so a reward whose main-thread
                // post has not yet run reaches the listener before closure is reported. Because
                // the flush clears pendingReward, the later post finds nothing and the reward is
                // paid only once.
                flushPendingReward()
                dismissAd()
                rewardedAdsListener.onClosed(this@TTPBaseRewardedAdImpl)
            }
        }

        override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                // No reward is flushed here; any leftover pendingReward is cleared by
                // armRewardLatch on the next show.
                dismissAd()
                reportAdFailedToShow(getCurrentAdUnitKey(), fullScreenContentError.message)
            }
        }

        override fun onAdImpression() {
        }

        override fun onAdMetadataChanged() {
            super.onAdMetadataChanged()
        }

        override fun onAdPaid(value: AdValue) {
            runOnMainThread {
                val ilrdData = createILRDData(value)
                // adUnitId uses the key captured at load time, while reportOnILRD is given the key
                // that is current when payment arrives.
                ilrdData.adUnitId = key
                reportOnILRD(ilrdData, getCurrentAdUnitKey())
                rewardedAdsListener.onAdRevenuePaid(this@TTPBaseRewardedAdImpl, ilrdData)
                mintegralROASDataPostback(value, key)
                onPaidEvent(value, key)
            }
        }

    }

    // --- Show + Reward Callback ---

    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback:ShowingCallback) {
        // This callback must be stored before presenting, because onWillPresent and dismissAd
        // notify it.
        this.showingCallback = showingCallback
        // Re-arm the reward latch for every show.
        val adMobListener = armRewardLatch(rewardListener, network)
        runOnMainThread {
            rewardedAd?.show(mAppInfo.activity, adMobListener)
        }
    }

    /**
     * Records the listener and the network at show time and drops any reward left from an earlier
     * show. The returned listener stores the reward and then posts a flush; whichever of that post
     * and dismissal runs first delivers the reward.
     */
    protected fun armRewardLatch(
        rewardListener: TTPEarnedRewardListener,
        network: String
    ): OnUserEarnedRewardListener {
        earnedRewardListener = rewardListener
        this.shownNetwork = network
        pendingReward = null
        return OnUserEarnedRewardListener { rewardItem ->
            pendingReward = rewardItem
            runOnMainThread {
                flushPendingReward()
            }
        }
    }

    private fun flushPendingReward() {
        val reward = pendingReward ?: return
        pendingReward = null
        // shownNetwork is the value captured at show time; when it is null, the current network is
        // used instead.
        earnedRewardListener?.onUserEarnedReward(reward.amount, reward.type, shownNetwork ?: network)
    }

    // --- Lifecycle ---

    open fun dismissAd() {
        // The ad is cleared before the callback is notified, so isLoaded already returns false
        // inside onDismiss.
        rewardedAd = null
        showingCallback?.onDismiss()
    }

    override fun isLoaded(): Boolean = rewardedAd != null

    override fun disable() {
        rewardedAdsListener.disableAd()
    }

    override fun getNetwork(): String = adNetwork

    open fun onPaidEvent(adValue : AdValue, key : String) {}
    /**
     * Subclasses that cycle through several ad units return false until their last key, which
     * enables the retry in loadAd.
     */
    open fun isLastAdUnit() = true
    abstract fun getCurrentAdUnitKey(): String
    abstract fun getNextAdUnitKey(): String?
    override fun maxAdUnitId() = null
    override fun maxAdFormat() = null
    override fun maxNetworkName() = null
}
