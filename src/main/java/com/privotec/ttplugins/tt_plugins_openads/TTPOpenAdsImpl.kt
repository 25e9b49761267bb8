package com.privotec.ttplugins.tt_plugins_openads

private const val TAG = "TTPOpenAdsImpl"

private const val OPEN_ADS = "openads"
private const val AD_TYPE = "APP_OPEN"
private const val NUM_HOURS = 4

private const val TEST_OPEN_ADS_DEVICES = "testDevices"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val APP_OPEN_FROM_BCKG_KEY = "appOpenBackFromBackground"

private val mRemoteParameters = arrayOf(ADMOB_KEY, "disableAds")
/**
 * Set copy of the remote parameter names for membership checks; edit the array above, since this
 * set is built from it once at load.
 */
internal val mRemoteParametersSet: Set<String> = HashSet(mRemoteParameters.asList())

/**
 * Human-readable status texts; keep each distinct so one reason can't be mistaken for another.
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
 * Declared Long so they pass without conversion where a Long delay is expected.
 */
private const val OPENADS_CACHING_DELAY: Long = 30000
private const val OPENADS_SHOW_DELAY: Long = 10000
