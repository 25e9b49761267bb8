/*
 * Loads and shows app-open ads, and reports each decision to analytics, the popup manager and the
 * registered listeners. The constructor gathers services, works out the ad key from storage or
 * configuration, subscribes to remote config, billing, consent, lifecycle and connectivity events,
 * and ends by calling handleCaching. Loading runs through handleCaching, cacheAd and the provider
 * callbacks onAdLoaded and onAdFailedToLoad, which update the shared mStatus and may schedule a
 * retry timer. Showing runs through tryToShow and showAdIfAvailable, which either show a cached ad
 * at once or raise a loading screen that closes when an ad arrives, loading fails or the show
 * timer fires.
 */
package com.caltavia.ttplugins.openads

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.Log
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.ECPMService
import com.caltavia.ttplugins.core.interfaces.OpenAds
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.android.AndroidOpenAdsListener
import com.caltavia.ttplugins.openads.unity.UnityOpenAdsListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date
import java.util.Timer

private const val OPEN_ADS = "openads"
private const val AD_TYPE = "APP_OPEN"
/**
 * Maximum age of a loaded ad in hours: 4 hours is 14,400,000 ms, checked against loadTime in
 * wasLoadTimeLessThanNHoursAgo.
 */
private const val NUM_HOURS = 4

private const val TEST_OPEN_ADS_DEVICES = "testDevices"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val APP_OPEN_FROM_BCKG_KEY = "appOpenBackFromBackground"

/**
 * Remote parameter names this service reads, also exposed as a set for lookup by other classes in
 * the module.
 */
private val mRemoteParameters = arrayOf(ADMOB_KEY, "disableAds")
internal val mRemoteParametersSet: Set<String> = HashSet(mRemoteParameters.asList())

/**
 * These status strings are sent as the popupMgrDecision field of the gameAdLocation event,
 * explaining why an ad was or was not shown.
 */
private const val DISABLED_STATUS = "disabled"
private const val NO_ADS_STATUS = "no ads purchased"
private const val FIRST_SESSION_STATUS = "first session"
private const val KEY_MISSING_STATUS = "key missing"
private const val CONSENT_STATUS = "consent will be shown"
private const val FAILED_TO_LOAD_STATUS = "failed to load"
private const val AD_NOT_AVAILABLE = "ad is not available (no fill)"
private const val INTERNAL_LOGIC_STATUS = "internal logic"
private const val SHOULD_SHOW_STATUS = "should show"
private const val DONT_SHOW_AFTER_BCKG_STATUS = "should not show after background"
private const val TIMEOUT_STATUS = "timeout"

/**
 * Delay in ms (30 s) before retrying a failed load, used only while the app is in the foreground.
 */
private const val OPENADS_CACHING_DELAY: Long = 30000
/**
 * Delay in ms (10 s) before LoadingScreenTimeout runs while the loading screen waits for an ad.
 */
private const val OPENADS_SHOW_DELAY: Long = 10000

class TTPOpenAdsImpl : TTPService, OpenAds, PrivacySettings.Listener, RemoteConfig.Listener,
    TTPNoAdsItemPurchased, OpenAdsListener, TTPAppOpenListener {

    /**
     * Time in ms when the last ad loaded; it starts at 0, so no ad counts as fresh until
     * onAdLoaded sets it.
     */
    private var loadTime: Long = 0

    //Keep track of the current ad network
    private var mAdNetwork: String? = null

    //the listener that communicate back to us when we close ad
    private val mListeners: MutableList<OpenAdsListener>

    //for testing
    private val mTestDevices: MutableList<String>
    /**
     * Internal so lifecycle code in this module can set it; while true, caching and showing are
     * skipped and dismissAds only sets mShouldCacheNewAd.
     */
    internal var mApplicationInBG = false
    internal var mOnStartCalled = false

    //wait for ilrd data
    private var mIlrdData = JSONObject()
    /**
     * Consent known at construction or restored from storage, used by getConsent while
     * PrivacySettings still reports UNKNOWN.
     */
    private var mCachedConsentMode: ConsentType = ConsentType.UNKNOWN
    /**
     * Starts true in the constructor and is recomputed by changeEnabledStatus only when a cached
     * key exists or remote config arrives.
     */
    private var mEnabled = false
    /**
     * Starts false, and handleCaching and the loading-screen branch of showAdIfAvailable both
     * require it, so nothing loads until connectivity is reported.
     */
    internal var mConnected = false
    /**
     * Set when an ad closes while the app is in the background, so that caching can resume once
     * the app returns.
     */
    internal var mShouldCacheNewAd = false

    internal val mAppInfo: TTPAppInfo
    private val mPopupMgr: PopupMgr?
    private val mEcpm: ECPMService?
    internal val mAnalytics: Analytics?
    private val mLocalStorage: TTPLocalStorage
    private val mAppsFlyer: AppsFlyer?
    private val mSessionMgr: TTPSessionMgr
    private val healthManager: TTPIHealthEventsManager?
    private val mPrivacySettings: PrivacySettings?
    private val mAdProvider: TTPAdProvider
    private val mAppOpenProvider: TTPAppOpenProvider

    //ad
    private var mKey: String? = null
    /**
     * Set on every constructor path before the constructor returns; guarded by synchronized blocks
     * where provider callbacks change it.
     */
    private lateinit var mStatus: AdStatus

    /**
     * Pending load-retry timer; at most one is kept because onAdFailedToLoad cancels the previous
     * one before scheduling another.
     */
    private var mTimerCaching: Timer? = null
    private val externalListener: OpenAdsListener?

    private var isShowingAd = false
    private var mNoAdsPurchased = false
    /**
     * Once true, no ad is shown automatically, including from onAdLoaded; set by closeAndNotify,
     * dismissAds and stopShowingLoadingScreen, and cleared only by tryToShow.
     */
    private var mTimeOutPassed = false
    /**
     * True while an enabled remote config has not yet reported; caching is blocked then unless a
     * key cached from an earlier run exists.
     */
    private var mWaitForRemote = false
    /**
     * Non-null only while a loading screen waits; stopShowingLoadingScreen treats it as the sign
     * that there is a screen to close.
     */
    private var mTimerShowing: Timer? = null
    /**
     * True when the key came from local storage; lets handleCaching load before remote config
     * arrives.
     */
    private var mCachedKeyExists = false
    private var mLandscape = false

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("6.3.1.124.1")
    }

    /**
     * Listener callback reached through mListeners in showAdIfAvailable; forwards the loading
     * screen to the popup manager as its own source type.
     */
    override fun showLoadingScreen() {
        if (mPopupMgr != null) {
            mPopupMgr.onShow(TTPsourceType.TTP_LOADING_SCREEN)
        }
    }

    /**
     * Logs the flags that can block a show, then records the reason in a gameAdLocation event
     * together with whether an ad is cached.
     */
    private fun sendWillNotShowEvent(reason: String?) {
        val params: JSONObject = JSONObject()
        params.put("noAdsPurchased", mNoAdsPurchased)
        params.put("timeoutPassed", mTimeOutPassed)
        val shouldShow: Boolean = popupMgrShouldShow()
        params.put("popUpMgrDidntAllow", !shouldShow)
        params.put("notConnected", !mConnected)
        params.put("enabled", mEnabled)
        if (mAnalytics != null) {
            mAnalytics.logEvent(2L, "openAdsWillNotShow", params, false)
        }
        sendGameAdLocation(reason, mStatus == AdStatus.Cached)
    }

    fun onLoaded() {
    }

    fun onShowFailed() {
        if (mPopupMgr != null) {
            mPopupMgr.onShowFailed(TTPsourceType.TTP_OPENADS)
        }
    }

    /**
     * Reports the impression to the popup manager with the network from the last onAdLoaded, or
     * "admob-unknown" if none has been recorded.
     */
    override fun onShown() {
        if (mPopupMgr != null) mPopupMgr.onShow(
            TTPsourceType.TTP_OPENADS,
            "NA",
            mAdNetwork ?: "admob-unknown"
        )
    }

    override fun onClosed(ilrdData: JSONObject?) {}

    /**
     * Example: disableAllAds false with key "abc" enables the service; key "disable", an empty key
     * or disableAllAds true disables it.
     */
    private fun changeEnabledStatus(disableAllAds: Boolean) {
        mEnabled = !disableAllAds && !mKey.isNullOrEmpty() && mKey != "disable"
        Log.v(TAG, "changeEnabledStatus:: $mEnabled")
    }

    /**
     * Sets Caching only when the provider holds no loaded ad, so a ready ad keeps its Cached
     * status while another load runs; passes consent as true when there is no PrivacySettings
     * service.
     */
    private fun cacheAd(callerParams: JSONObject?) {
        if (mAnalytics != null) {
            mAnalytics.logEvent(2L, "cacheAdCalled", callerParams, false)
        }
        Log.d(TAG, "cacheAd")
        if (mKey.isNullOrEmpty()) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }
        TTPBreadCrumbs.writeBreadCrumb("cachingAd: AppOpen")

        // don't put it in CachingStatus if it's already cached
        if (!mAppOpenProvider.loaded()) {
            mStatus = AdStatus.Caching
        }
        mAppOpenProvider.loadAd(
            mKey,
            mLandscape,
            mPrivacySettings?.gotConsent(getConsent()) ?: true
        )
    }

    /**
     * Keeps Cached if the provider still holds a loaded ad, closes any loading screen with the
     * failure reason, and schedules one retry after 30 s unless the app is in the background.
     */
    override fun onAdFailedToLoad(adNetwork: String?, loadAdError: String?) {
        Log.d(TAG, "onAppOpenAdFailedToLoad: $loadAdError")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: AppOpen")
        synchronized(this) {
            if (!mAppOpenProvider.loaded()) {
                mStatus = AdStatus.NotCached
            }
        }
        stopShowingLoadingScreen(FAILED_TO_LOAD_STATUS)
        if (!mApplicationInBG) {
            if (mTimerCaching != null) {
                mTimerCaching!!.cancel()
            }
            mTimerCaching = null

            //Retry scheduling
            mTimerCaching = Timer()
            mTimerCaching!!.schedule(CachingRetryTimeout(this), OPENADS_CACHING_DELAY)
        }
    }

    /**
     * Records the load time for the 4-hour freshness check and shows the ad at once if a loading
     * screen is still waiting, i.e. the timeout has not passed.
     */
    override fun onAdLoaded(adNetwork: String?) {
        Log.d(TAG, ": onAppOpenAdLoaded:adNetwork=$adNetwork")
        TTPBreadCrumbs.writeBreadCrumb("adCached: AppOpen")
        loadTime = Date().time

        mAdNetwork = adNetwork

        synchronized(this) { mStatus = AdStatus.Cached }

        if (!isShowingAd && !mTimeOutPassed) {
            showAdIfAvailable()
        }
    }

    /**
     * The loading screen is closed before isShowingAd is set, because stopShowingLoadingScreen
     * only notifies listeners while no ad is showing.
     */
    override fun onAdShown(adNetwork: String?) {
        Log.d(TAG, "onAdShowedFullScreenContent:adNetwork=$adNetwork")
        stopShowingLoadingScreen()
        isShowingAd = true
        sendUiInteractionEvent("Location Manager Pop Ups - Impression")
        Log.d(TAG, "local log - adShow , params - ${mAppOpenProvider.adShowEventParameters}")
        Log.v(TAG, "local log - custom_ad_impression params - ${mAppOpenProvider.createFirebaseAdImpressionEvent()}")
        externalListener?.onShown()
        if (mPopupMgr != null) mPopupMgr.onDidShow(TTPsourceType.TTP_OPENADS)
    }

    override fun onAdClicked(adNetwork: String?) {
        Log.d(TAG, "onAdClicked: adNetwork=$adNetwork")
    }

    /**
     * A failed show is handled like a close, so listeners are released and a new load is tried.
     */
    override fun onAdFailedToShow(adError: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=$adError")
        dismissAds()
    }

    override fun onAdClosed(adNetwork: String?) {
        Log.d(TAG, "onAdDismissedFullScreenContent: adNetwork=$adNetwork")
        dismissAds()
    }

    /**
     * Persists the new consent string so a later launch can restore it while consent is still
     * UNKNOWN, then retries loading, which may have waited on consent.
     */
    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate: ")
        mLocalStorage.setString("openAdsCachedConsent", mPrivacySettings?.consentStr)
        handleCaching("onConsentUpdate")
    }

    /**
     * Keeps the latest revenue data so dismissAds can attach it to the close callbacks.
     */
    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d(TAG, "onPaidEvent: ")
        if (ilrdParams != null) mIlrdData = ilrdParams
    }

    override fun closeLoadingScreen(result: Boolean) {
        if (result) {
            if (mPopupMgr != null) {
                mPopupMgr.onClose(
                    TTPsourceType.TTP_LOADING_SCREEN
                )
            }
        }
    }

    /**
     * Purchasing no-ads only sets the flag, which blocks later loads and shows; clearing it
     * triggers a new load attempt.
     */
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
        if (!value) {
            handleCaching("noAdsPurchased")
        } else {
            Log.v(TAG, "disabling OpenAds service due to noAds purchase")
        }
    }

    /**
     * True only on a resume, outside the first session, when the popup manager allows app-open ads
     * after background.
     */
    private fun shouldShowAdAfterBackground(sessionState: TTPSessionMgr.SessionState): Boolean {
        return sessionState == TTPSessionMgr.SessionState.RESUME && appOpenBackFromBackground()
                && !mSessionMgr.isFirstSession
    }

    /**
     * Entry point for session events. A new session shows an ad unless it is the first session; a
     * resume shows one only if shouldShowAdAfterBackground allows it. Anything else logs
     * first-session or not-after-background and closes. The timeout flag is reset here so this
     * show attempt may raise a loading screen.
     */
    internal fun tryToShow(sessionState: TTPSessionMgr.SessionState) {
        val firstSession = mSessionMgr.isFirstSession
        val newSession = TTPSessionMgr.isNewSession(sessionState) && !firstSession
        val shouldShowAdAfterBackground = shouldShowAdAfterBackground(sessionState)
        Log.d(
            TAG,
            "tryToShow: isFirstSession - " + firstSession + ", isNewSession - " + newSession
                    + ", appOpenBackFromBackground - " + appOpenBackFromBackground()
                    + ", shouldShowAdAfterBackground - " + shouldShowAdAfterBackground
        )
        if (!newSession && !shouldShowAdAfterBackground) {
            forceSendGameAdLocationEvent(
                if (TTPSessionMgr.isNewSession(sessionState) && mSessionMgr.isFirstSession) FIRST_SESSION_STATUS
                else DONT_SHOW_AFTER_BCKG_STATUS
            )
            closeAndNotify()
            return
        }
        mTimeOutPassed = false
        if (!isShowingAd) {
            showAdIfAvailable()
        }
    }

    /**
     * The popup manager decision is read before the gates so it can be logged whichever branch is
     * taken. The gates run in order: disabled, no-ads, missing key, then show now or wait for a
     * load.
     */
    private fun showAdIfAvailable() {
        Log.d(
            TAG,
            "showAdIfAvailable:" + "isShowingAd=" + isShowingAd + ", isAdAvailable=" + isAdAvailable()
        )
        val decision: String = if (mPopupMgr != null) mPopupMgr.shouldShowStatus(
            TTPsourceType.TTP_OPENADS,
            ""
        ).toString() else SHOULD_SHOW_STATUS
        if (!mEnabled) {
            Log.v(TAG, "showAdIfAvailable: will not show: enabled=$mEnabled")
            sendWillNotShowEvent(DISABLED_STATUS)
            closeAndNotify()
            return
        }
        if (mNoAdsPurchased) {
            sendWillNotShowEvent(NO_ADS_STATUS)
            Log.d(TAG, "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
            closeAndNotify()
            return
        }
        // Check if key was loaded
        if (mKey.isNullOrEmpty()) {
            sendWillNotShowEvent(KEY_MISSING_STATUS)
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            closeAndNotify()
            return
        }

        // Show ad if available
        if (canShowAd()) {
            Log.d(TAG, "showAdIfAvailable:Will show ad.")
            sendGameAdLocation(decision, mStatus == AdStatus.Cached)
            // show() and onShown() must run on the UI thread; the extra thread only posts them to
            // the activity's UI thread.
            val mainUIThread: Thread = object : Thread() {
                override fun run() {
                    mAppInfo.getActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            mAppOpenProvider.show()
                            onShown()
                        }
                    })
                }
            }
            mainUIThread.start()
        } else {
            // With no fresh cached ad, a load is requested; the loading screen below then waits
            // for onAdLoaded or the timeout.
            if (!isAdAvailable()) {
                sendWillNotShowEvent(AD_NOT_AVAILABLE)
                Log.d(TAG, "showAdIfAvailable:Can not show ad. Try cache a new one.")

                handleCaching("showAdIfAvailable")
            }
            // A loading screen is raised only when a load can succeed and the popup manager allows
            // it; each listener, including this one, is told to show it.
            if (mConnected && popupMgrShouldShow() && !mTimeOutPassed) {
                startTimerShowingOpenAds()
                for (i in mListeners.indices) {
                    val iOpenAdsListener: OpenAdsListener = mListeners[i]
                    iOpenAdsListener.showLoadingScreen()
                }
            } else {
                // A plain "should show" decision means the popup manager allowed it and this
                // service's own checks refused, so INTERNAL_LOGIC_STATUS is logged; any other
                // decision is logged as returned.
                sendWillNotShowEvent(if (decision == SHOULD_SHOW_STATUS) INTERNAL_LOGIC_STATUS else decision)
                closeAndNotify()
            }
        }
    }

    private fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")
        if (mAnalytics != null) mAnalytics.logEvent(
            2L,
            "openAdsLoadAd",
            null,
            true
        )
        // Schedules LoadingScreenTimeout after 10 s; the timer field also marks that a loading
        // screen is up.
        mTimerShowing = Timer()
        mTimerShowing!!.schedule(LoadingScreenTimeout(this), OPENADS_SHOW_DELAY)
    }

    /**
     * Does nothing unless the show timer is pending. The reason event is sent first, the timeout
     * flag is set so no ad pops up later, and listeners close the screen only if no ad is on
     * screen.
     */
    internal fun stopShowingLoadingScreen(reason: String? = null) {
        Log.d(TAG, "stopShowingLoadingScreen:")
        if (mTimerShowing != null) {
            //send this before onClose as its assumes showing ad will come after.
            if (reason != null) {
                forceSendGameAdLocationEvent(reason)
            }
            mTimeOutPassed = true
            if (mTimerShowing != null) mTimerShowing!!.cancel()
            mTimerShowing = null
            if (!isShowingAd) {
                val sendUIEvent = true
                for (i in mListeners.indices) {
                    val iOpenAdsListener: OpenAdsListener = mListeners[i]
                    iOpenAdsListener.closeLoadingScreen(sendUIEvent)
                }
            }
        }
    }

    /**
     * Marks the attempt finished so a later onAdLoaded will not show an ad, and sends every
     * listener onClosed with no revenue data; the call on this service is a no-op.
     */
    private fun closeAndNotify() {
        Log.d(TAG, "closeAndNotify: ")
        mTimeOutPassed = true
        if (mListeners != null) {
            for (i in mListeners.indices) {
                val iOpenAdsListener: OpenAdsListener = mListeners[i]
                iOpenAdsListener.onClosed(null)
            }
        } else {
            Log.e(TAG, "mListeners null.")
        }
    }

    /**
     * Shared end of a shown ad. It resets showing state, keeps Cached if another ad is already
     * loaded, sends a copy of the revenue data with onClosed, clears that data and starts the next
     * load, or defers it while in the background.
     */
    private fun dismissAds() {
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this) {
            // only set Status to NotCached if no ad is loaded
            if (!mAppOpenProvider.loaded()) {
                mStatus = AdStatus.NotCached
            }
        }

        // generate event and give events to listeners
        val params: JSONObject = JSONObject()
        try {
            val it = mIlrdData.keys()
            while (it.hasNext()) {
                val key = it.next()
                params.put(key, mIlrdData[key])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_OPENADS)
        }
        for (i in mListeners.indices) {
            val iOpenAdsListener = mListeners[i]
            iOpenAdsListener.onClosed(params)
        }
        mIlrdData = JSONObject()
        if (mApplicationInBG) {
            mShouldCacheNewAd = true
        } else {
            handleCaching("dismissAds")
        }
    }

    private fun forceSendGameAdLocationEvent(reason: String?) {
        sendGameAdLocation(reason, mStatus == AdStatus.Cached)
    }

    /**
     * Logs gameAdLocation with fixed ad type and location plus the decision, whether an ad was
     * cached and the connection state.
     */
    private fun sendGameAdLocation(popupMgrDecision: String?, cached: Boolean) {
        val params: JSONObject = JSONObject()
        try {
            params.put("adType", AD_TYPE)
            params.put(
                "location",
                "NA"
            )
            params.put("popupMgrDecision", popupMgrDecision)
            params.put("cached", cached)
            params.put("internetConnection", mConnected)
            if (mAnalytics != null) mAnalytics.logEvent(
                2L,
                "gameAdLocation",
                params,
                false,
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun sendUiInteractionEvent(actionName: String) {
        val params: JSONObject = JSONObject()
        try {
            params.put("UIAction", actionName)
            params.put("UILocation", "NA")
            params.put("UIName", "openAds")
            params.put("UIType", "Popup")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (mAnalytics != null) mAnalytics.logEvent(
            1L,
            "uiInteraction",
            params,
            false,
            true
        )
    }

    /**
     * All five must hold: nothing showing, fresh cached ad, popup manager allows, loading wait not
     * timed out, app in the foreground.
     */
    private fun canShowAd(): Boolean {
        return (!isShowingAd && isAdAvailable() && popupMgrShouldShow()
                && !mTimeOutPassed && !mApplicationInBG)
    }

    /**
     * Requires the provider to hold an ad, the ad to be under 4 hours old, and this service's
     * status to agree that it is Cached.
     */
    private fun isAdAvailable(): Boolean {
        return mAppOpenProvider.loaded() && wasLoadTimeLessThanNHoursAgo(NUM_HOURS) && mStatus == AdStatus.Cached
    }

    /**
     * Example: loaded 3 h ago gives 10,800,000 < 14,400,000 and is fresh; 5 h ago is stale;
     * loadTime 0 is always stale.
     */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /**
     * Without a popup manager, ads are never shown after returning from background.
     */
    private fun appOpenBackFromBackground(): Boolean {
        return if (mPopupMgr != null) mPopupMgr.appOpenBackFromBackground() else false
    }

    /**
     * A blank remote key clears the stored key and the cached-key flag but keeps the current mKey;
     * a non-blank key replaces and persists it. The disable flag and preload settings are
     * persisted for the next launch. With null parameters, only the wait flag is cleared before
     * loading is retried.
     */
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:parameters=$parameters")
        if (parameters != null) {
            val key = parameters.optString(ADMOB_KEY)
            if (key.isNullOrBlank()) {
                mCachedKeyExists = false
                mLocalStorage.delete("openAdsCachedKey")
            } else {
                mKey = key
                healthManager?.setAppOpenKey(key)
                mLocalStorage.setString("openAdsCachedKey", mKey)
            }
            val disableAllAds = parameters.optBoolean("disableAds", false)
            mLocalStorage.setBoolean("TTPOpenAdsDisableAllAds", disableAllAds)
            changeEnabledStatus(disableAllAds)
            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
                closeAndNotify()
            }
            val preload = parameters.optBoolean("admobAppOpenPreload", false)
            mLocalStorage.setBoolean("admobAppOpenPreload", preload)
            if (preload) {
                // The preload count defaults to 3 when the remote value is missing; when preload
                // is off, the count is set to 0.
                val preloadNumOfAds = parameters.optInt("admobAppOpenPreloadNumOfAds", 3)
                mLocalStorage.setInt("admobAppOpenPreloadNumOfAds", preloadNumOfAds)
                mAppOpenProvider.setPreloadNumberOfAds(preloadNumOfAds)
            } else {
                mAppOpenProvider.setPreloadNumberOfAds(0)
            }
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        mWaitForRemote = false
        handleCaching("onRemoteConfigReady")
    }

    /**
     * Single gate for loading, called from init, mediation init, consent, remote config, purchase,
     * dismiss and show paths. The caller name is logged to analytics. It stops if consent is
     * unknown or a load is already running, then loads only when every condition below holds.
     */
    internal fun handleCaching(caller: String?) {
        val callerParams: JSONObject = JSONObject()
        callerParams.put("caller", caller)
        if (mAnalytics != null) {
            mAnalytics.logEvent(2L, "handleCachingCalled", callerParams, false)
        }
        Log.d(TAG, "handleCaching")

        if (!isConsentReady()) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }
        if (mStatus == AdStatus.Caching) {
            // already in the process of caching an ad
            Log.d(TAG, "handleCaching - caching already.")
            return
        }

        // don't cache if app in bg, not connected, or service not enabled
        if (!isAdAvailable() && !mApplicationInBG && mConnected && mEnabled
            && (!mWaitForRemote || mCachedKeyExists) && !mNoAdsPurchased && mediationWasInit()
        ) {
            cacheAd(callerParams)
        } else {
            Log.w(
                TAG, "handleCaching:: will not cache:\n"
                        + " mApplicationInBG=" + mApplicationInBG + "\n"
                        + "mConnected=" + mConnected + "\n"
                        + "mEnabled=" + mEnabled + "\n"
                        + "mWaitForRemote=" + mWaitForRemote + "\n"
                        + "mCachedKeyExists=" + mCachedKeyExists + "\n"
                        + "mNoAdsPurchased=" + mNoAdsPurchased
            )
        }
    }

    private fun mediationWasInit(): Boolean {
        return mAdProvider.isMediationInitiated
    }

    /**
     * Prefers live consent from PrivacySettings and falls back to the cached value while live
     * consent is UNKNOWN. With no PrivacySettings service it returns null, which isConsentReady
     * treats as ready.
     */
    private fun getConsent(): ConsentType? {
        return if (mPrivacySettings?.consent != ConsentType.UNKNOWN) {
            mPrivacySettings?.consent
        } else {
            mCachedConsentMode
        }
    }

    private fun isConsentReady(): Boolean {
        return getConsent() != ConsentType.UNKNOWN
    }

    /**
     * Without a popup manager, showing is always allowed.
     */
    private fun popupMgrShouldShow(): Boolean {
        return if (mPopupMgr != null) mPopupMgr.shouldShow(TTPsourceType.TTP_OPENADS) else true
    }

    companion object {
        private const val TAG = "TTPOpenAdsImpl"
    }

    /**
     * Setup order matters: services first; then an early return when the ad platform is MAX, with
     * no listeners or subscriptions registered; then subscriptions, consent, listeners, key
     * choice, preload, orientation, connectivity, and finally one handleCaching call.
     */
    constructor(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) {
        mListeners = ArrayList()
        mTestDevices = ArrayList()
        Log.d(TAG, "OpenAds starts.")
        mEnabled = true


        // Retrieve mAppInfo from serviceMap
        mAppInfo = serviceMap.getService(
            TTPAppInfo::class.java
        )

        // Handle dependencies with other services.
        mPopupMgr = serviceMap.getService(PopupMgr::class.java)
        mEcpm = serviceMap.getService(ECPMService::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        healthManager = serviceMap.getService(TTPIHealthEventsManager::class.java)
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mAdProvider = serviceMap.getService(TTPAdProvider::class.java)
        // The app-open provider comes from the ad provider, so mAdProvider must be fetched first.
        mAppOpenProvider = mAdProvider.appOpenProvider


        // Avoid enabling this service if the ad platform is already AppLovin MAX.
        val adsManager =
            serviceMap.getService(TTPAdsManager::class.java)
        if (adsManager != null) {
            val adNetwork: String? = adsManager.adPlatform
            if (adNetwork != null
                && adNetwork.equals("max", ignoreCase = true)
            ) {
                // On MAX the service stays disabled with no key and an empty listener list, and it
                // never registers for provider, lifecycle or remote config callbacks.
                mEnabled = false
                mKey = null
                mStatus = AdStatus.NotCached
                externalListener = null
                return
            }
        }

        // now that we have loaded enabled parameter, we can subscribe
        mAppOpenProvider.setListener(this)
        // Loading waits for mediation initialization, so a load is retried once the ad provider
        // reports it.
        mAdProvider.register {
            handleCaching("mediationInit")
        }

        serviceMap.getService(TTPAppLifeCycleMgr::class.java)
            .register(AppLifeCycleListener(this))

        //If the game has IAP, we should register to know when a no-ads purchase was made...
        val iBilling: Billing? = serviceMap.getService(Billing::class.java)
        if (iBilling != null) {
            iBilling.registerNoAdsItemPurchasedListener(this)
            // Reads the current purchase state so a no-ads buyer is blocked before any callback
            // arrives.
            mNoAdsPurchased = iBilling.isNoAdsItemPurchased
        }


        // use default key until remote configuration loads
        val iRemoteConfig: RemoteConfig? = serviceMap.getService(
            RemoteConfig::class.java
        )
        if (iRemoteConfig != null && iRemoteConfig.isEnabled()) {
            // Only an enabled remote config makes loading wait for its callback.
            mWaitForRemote = true
            iRemoteConfig.addListener(this)
        }

        // handle consent related stuff
        if (mPrivacySettings != null) {
            // If live consent is unknown, consent saved by an earlier run is restored; otherwise
            // the live value is saved for later runs.
            mCachedConsentMode = mPrivacySettings.consent

            //If consent is not available, try to extract it from storage
            if (mCachedConsentMode == ConsentType.UNKNOWN) {
                val loadedSettings: String? = mLocalStorage.getString("openAdsCachedConsent")
                if (!TextUtils.isEmpty(loadedSettings)) {
                    mCachedConsentMode = ConsentType.fromString(
                        loadedSettings
                    )!!
                }
            } else {
                //Consent is available, save it to storage
                mLocalStorage.setString(
                    "openAdsCachedConsent",
                    mCachedConsentMode.toString()
                )
            }
            mPrivacySettings.addListener(this)
            // A consent form about to be shown closes any waiting loading screen and logs the
            // consent reason.
            mPrivacySettings.addConsentFormListener {
                Log.d(TAG, "onConsentFormWillBeShown: ")
                stopShowingLoadingScreen(CONSENT_STATUS)
            }
        }


        //get listener ready
        val iUnityMessenger: TTPUnityMessenger? = serviceMap.getService(
            TTPUnityMessenger::class.java
        )
        if (iUnityMessenger != null) {
            // Unity builds report to the Unity messenger, other builds to the activity; the
            // external listener is added before this service, so it is notified first.
            externalListener = UnityOpenAdsListener(iUnityMessenger)
        } else {
            val activity = mAppInfo.activity
            externalListener = AndroidOpenAdsListener(activity)
        }

        // sign up the listener
        mListeners.add(externalListener!!)
        mListeners.add(this)

        //get ad keys from config
        var appOpenAdMobKey: String = serviceMap.getService(
            TTPConfiguration::class.java
        ).getConfiguration(OPEN_ADS).optString(ADMOB_KEY)
        appOpenAdMobKey = serviceMap.getService(
            TTPConfiguration::class.java
        ).getConfiguration("additionalConfig").optString(ADMOB_KEY, appOpenAdMobKey)

        //check if there's a cached key
        val cachedKey: String? = mLocalStorage.getString("openAdsCachedKey")
        val preloadAppOpen: Boolean = mLocalStorage.getBoolean("admobAppOpenPreload", false)
        val preloadNumOfAds: Int = mLocalStorage.getInt("admobAppOpenPreloadNumOfAds", 3)

        // A key stored by an earlier remote config wins over the configuration key and allows
        // loading before remote config arrives; the stored disable flag is applied with it.
        if (cachedKey != null) {
            Log.v(TAG, "using cached key = $cachedKey")
            mKey = cachedKey
            mCachedKeyExists = true//If cached key exists, then it will be used
            changeEnabledStatus(mLocalStorage.getBoolean("TTPOpenAdsDisableAllAds", false))
        } else {
            mKey = appOpenAdMobKey
        }
        if (healthManager != null) {
            // The health manager gets an empty string when no key is set.
            healthManager.setAppOpenKey(if (mKey != null) mKey!! else "")
        }
        Log.v(TAG, "initOpenAdsService:key=$mKey")
        if (preloadAppOpen) {
            mAppOpenProvider.setPreloadNumberOfAds(preloadNumOfAds)
        }
        // Landscape only when the orientation is exactly "landscape"; a null globalConfig gives
        // false.
        mLandscape = globalConfig?.optString("orientation", "") == "landscape";

        //for test devices
        val devices: JSONArray? = globalConfig?.optJSONArray(TEST_OPEN_ADS_DEVICES)
        // Collects the test device ids from the global config, skipping null entries.
        if (devices != null) {
            for (i in 0 until devices.length()) {
                val device: String? = devices.optString(
                    i,
                    null
                )
                if (device != null) {
                    mTestDevices.add(device)
                }
            }
        }
        // Status is set before the first handleCaching so its Caching check has a value.
        mStatus = AdStatus.NotCached
        val appContext = mAppInfo.activity
        // Connectivity broadcasts are handled by a ConnectivityReceiver given this service,
        // registered on the activity.
        appContext.registerReceiver(
            ConnectivityReceiver(this),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
        // A first load attempt; it goes ahead only if consent, connection, key and mediation
        // conditions already hold, and otherwise later events retry it.
        handleCaching("init")
    }
}
