package com.caltavia.ttplugins.core.interfaces.adproviders

/** Told the reward of a shown rewarded ad, before it closes. */
fun interface TTPEarnedRewardListener {
    /**
     * A fun interface, so a Kotlin lambda can be passed wherever one is expected.
     */
    fun onUserEarnedReward(amount: Int, type: String, network: String)
}
