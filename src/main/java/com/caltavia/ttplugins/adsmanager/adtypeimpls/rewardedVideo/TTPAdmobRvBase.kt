/*
 * Base for the rewarded ad kinds: a TTPAd that can also be disabled.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd

interface TTPAdmobRvBase : TTPAd {
    fun disable()
}
