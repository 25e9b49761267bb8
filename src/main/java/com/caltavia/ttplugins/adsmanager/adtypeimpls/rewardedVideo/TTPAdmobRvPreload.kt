/*
 * Rewarded ad served from a preloaded buffer: start preloading some number of ads, then show one.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

interface TTPAdmobRvPreload : TTPAdmobRvBase {
    fun startPreloading(preloadNumOfAds: Int)
    fun show(rewardListener: TTPEarnedRewardListener)
}
