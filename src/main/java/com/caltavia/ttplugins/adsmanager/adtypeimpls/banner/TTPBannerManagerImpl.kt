package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TTPBannerManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val bannerAdsListener: TTPBannerAdsListener
) : TTPBannerManager {

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }

    private var currentAdKey: String? = null

    // Holds next ad for preloading the next banner ad
    private var nextBanner: TTPBannerAdImpl? = null
    private var requestCycleInSeconds: Int? = null
    private var scheduledRequestJob: Job? = null
    // Local job scope.
    private val jobScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    // Used when banner is deactivated to pause the request cycle
    private var pauseMs: Long = 0L
    // Used as start time for calculating elapsed time within current cycle (used to resume after pause)
    private var cycleStartMs: Long = 0L
    // State to indicate if this manager is in requesting cycle
    private var isRequesting = false

    private var currentBanner: TTPBannerAdImpl = TTPBannerAdImpl(serviceMap)

    private var isBannerActive: Boolean = true
    // Synchronization lock for safe access on the banner
    private val currentBannerLock: Any = Any()

    // Banner listener to the current banner
    private val currentBannerAdListener = object: InternalBannerListener {
        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG, "onAdFailedToLoad:: message = $message")
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }

        override fun onAdLoaded() {
            Log.d(TAG, "onAdLoaded::")
            // No extra data is passed with the loaded event.
            bannerAdsListener.onAdLoaded(currentBanner, null)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }
    }

    init {
        // Wire to the initial banner.
        currentBanner.setListener(currentBannerAdListener)
    }

    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            // If there is a difference in the keys
            // and if requesting cycle is active,
            // will start the preloading mechanism (in which will load the new key)
            if (currentAdKey == null || currentAdKey == adKey || !isRequesting) {
                currentAdKey = adKey
                return
            }

            Log.d(TAG, "setAdKey:: adKey = $adKey, new key is different from old key, creating next banner ad")
            // Starting preloading because there is an active cycle with different key
            // unwire the old banner from its listener
            currentBanner.setListener(null)
            // A preload still pending for an earlier key is dropped.
            nextBanner?.setListener(null)
            nextBanner?.destroyBanner()
            // create a new banner ad.
            nextBanner = TTPBannerAdImpl(serviceMap)

            // Generate new request ID for next banner ad
            // will be used to identify ad when received.
            val requestId = UUID.randomUUID().toString()
            nextBanner?.setAdRequestId(requestId)
            bannerAdsListener.sendAdRequestEvent(adKey, requestId)

            // set a listener and load the new ad
            nextBanner?.setListener(object : InternalBannerListener {
                override fun onAdFailedToLoad(message: String) {
                    Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                    // On failure the next banner still replaces the current one, so the failure is
                    // reported against the swapped-in banner and the old ad is destroyed.
                    swapAds()

                    bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                }

                override fun onAdLoaded() {
                    Log.d(TAG, "nextBannerAd::onAdLoaded::")
                    // The swap must happen before notifying, so that the outer listener receives
                    // the banner that now holds the loaded ad.
                    swapAds()

                    bannerAdsListener.onAdLoaded(currentBanner, null)
                }

                override fun onILRDDataReceived(data: TTPILRDData) {
                    // ignored while preloading
                    Log.d(TAG, "nextBannerAd::onILRDDataReceived:: ignoring while preloading")
                }

            })

            nextBanner?.loadAd(adKey)
        }
    }

    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
        this.requestCycleInSeconds = interval
    }

    override fun startRequesting() {
        if (currentAdKey == null) {
            Log.e(TAG, "startRequesting:: trying to request without a key")
            return
        }
        Log.d(TAG, "startRequesting::")
        // The flag is set outside the lock, unlike the other state changes.
        isRequesting = true
        loadAd()
    }

    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "stopRequesting::")
            nextBanner?.destroyBanner()
            nextBanner = null
            currentBanner.destroyBanner()

            isRequesting = false
            // Clearing the key makes later startRequesting calls fail until setAdKey is called
            // again.
            currentAdKey = null
            // The scheduled job is cancelled under the lock; a job already waiting on the lock
            // sees the cancel and does not load.
            scheduledRequestJob?.cancel()
            scheduledRequestJob = null
            cycleStartMs = 0L
            pauseMs = 0L
        }
    }

    override fun getAdaptiveBannerSize(): Size {
        return currentBanner.getAdaptiveBannerSize()
    }

    override fun getCurrentAdView(): View? {
        return currentBanner.getAdView()
    }

    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(TAG, "notifyBannerActive:: isActive = $isActive")
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)
            // if banner should be deactivated
            if (!isActive) {
                Log.d(TAG, "notifyBannerActive:: banner deactivated, canceling scheduled request")
                // Save pause time to compute elapsed cycle
                pauseMs = System.currentTimeMillis()
                scheduledRequestJob?.cancel()
                scheduledRequestJob = null
                return
            }

            // If banner activate and there is an active request cycle
            if (isActive && isRequesting) {
                val intervalMs: Long = (requestCycleInSeconds ?: 0) * 1000L
                val elapsedMs: Long = if (pauseMs > 0L && cycleStartMs > 0L && pauseMs >= cycleStartMs) {
                    pauseMs - cycleStartMs // How long cycle lived before pause
                } else {
                    0L
                }
                // Elapsed time is only counted when the pause came after the cycle start;
                // otherwise the full interval is waited again. Example: interval 30s, cycle
                // started at 1000ms, paused at 11000ms, so 10000ms elapsed and 20000ms remain.
                // With no interval set, intervalMs is 0, so activation loads immediately.
                val remainingMs: Long = intervalMs - elapsedMs
                pauseMs = 0L // reset pause time
                if (remainingMs > 0L) {
                    Log.d(TAG, "notifyBannerActive:: banner activated and should be requesting, scheduling request with remaining time = ${remainingMs}ms")
                    scheduleLoadAd(delayMs = remainingMs)
                } else {
                    Log.d(TAG, "notifyBannerActive:: banner activated and should be requesting, cycle already elapsed during pause, requesting immediately")
                    loadAd()
                }
            }
        }
    }

    /**
     * Base loading function
     */
    internal fun loadAd() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")

            // Notify ad request will start loading
            val requestId = UUID.randomUUID().toString()
            // Prepare the banner to the new request
            currentBanner.setAdRequestId(requestId)
            // The request event is sent before loading, so the request ID is known before any
            // result comes back.
            bannerAdsListener.sendAdRequestEvent(currentAdKey, requestId)
            currentBanner.loadAd(currentAdKey)

            // Each load also schedules the next one; with a null interval the cycle stops after
            // this load.
            scheduleLoadAd()
        }
    }

    /**
     * @param delayMs override for currently set cycle
     */
    private fun scheduleLoadAd(delayMs: Long? = null) {
        // Any pending job is cancelled first so that at most one scheduled load exists at a time.
        scheduledRequestJob?.cancel()

        // While the banner is inactive no job is created; notifyBannerActive(true) restarts the
        // cycle later.
        if (!isBannerActive) {
            Log.d(TAG, "scheduleAdLoad:: banner is deactivated, will not schedule")
            return
        }

        requestCycleInSeconds?.let { seconds ->
            val delayMillis: Long = delayMs ?: (seconds * 1000L)
            // Mark the start of the current cycle; a shorter delay (after a pause) means the cycle
            // started that much earlier.
            cycleStartMs = System.currentTimeMillis() - (seconds * 1000L - delayMillis)
            Log.d(TAG, "scheduleAdLoad:: scheduling next load in ${delayMillis}ms")
            // The job runs on the IO dispatcher and calls loadAd, which schedules the next job, so
            // the cycle repeats until cancelled or the banner is deactivated.
            scheduledRequestJob = jobScope.launch {
                delay(delayMillis)
                // Checked under the lock, so a stop or pause that cancelled this job wins.
                synchronized(currentBannerLock) {
                    if (isActive) loadAd()
                }
            }
        } ?: run {
            Log.d(TAG, "scheduleAdLoad:: request cycle interval is null, will not schedule ad load")
        }
    }

    private fun swapAds() {
        synchronized(currentBannerLock) {
            nextBanner?.let {
                Log.d(TAG, "swapAds:: will destroy ad with key = ${currentBanner.getKey()} and replace with ad with key = ${nextBanner?.getKey()}")
                // The manager adopts the next banner's key so that later cycle loads use the new
                // key.
                currentAdKey = it.getKey()
                // 1- unwire current banner from listener,
                //    destroy it  and replace it with next banner ad
                currentBanner.setListener(null)
                currentBanner.destroyBanner()
                currentBanner = it
                // 2- wire new current banner to listener
                currentBanner.setListener(currentBannerAdListener)
                // The swapped-in banner gets the current active state, because it was created
                // without one.
                currentBanner.setBannerActive(isBannerActive)
            } ?: run {
                Log.d(TAG, "swapAds:: nextBanner is null, nothing to replace current banner with")
            }

            // Cleared in both branches so that a late callback from the same next banner finds
            // nothing to swap.
            nextBanner = null
        }
    }
}
