/*
 * Rewarded ad fetched on request by the suspending loadAd, which returns a Boolean, then shown
 * with reward and showing callbacks.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener

interface TTPAdmobRvLoad : TTPAdmobRvBase {
    suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean
    fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback)
}
