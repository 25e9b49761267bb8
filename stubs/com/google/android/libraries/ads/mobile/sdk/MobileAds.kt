/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): initialization and request configuration. */
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

object MobileAds {
    @Volatile private var initialized = false
    /** The configuration that requests get; set by initialize's config or setRequestConfiguration. */
    @Volatile var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()
        private set
    /** The app id that initialize was given. */
    @Volatile var applicationId: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, config: InitializationConfig, listener: OnAdapterInitializationCompleteListener?) {
        applicationId = config.applicationId
        config.requestConfiguration?.let { requestConfiguration = it }
        AdsStandIn.post {
            initialized = true
            // Reports an empty adapter map here. The real SDK reports each adapter's status.
            listener?.onAdapterInitializationComplete(InitializationStatus(emptyMap()))
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    /** The inspector is the SDK's own screen; the stand-in has none and reports that. */
    @JvmStatic
    fun openAdInspector(listener: OnAdInspectorClosedListener) {
        AdsStandIn.post { listener.onAdInspectorClosed(AdInspectorError("no ad inspector in the stand-in")) }
    }

    /** For tests: back to not initialized. */
    fun reset() {
        initialized = false
        applicationId = null
        requestConfiguration = RequestConfiguration.Builder().build()
    }
}
