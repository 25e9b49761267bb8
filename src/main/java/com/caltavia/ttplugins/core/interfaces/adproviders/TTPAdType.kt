package com.caltavia.ttplugins.core.interfaces.adproviders

/** The ad types of the floor-adjusted history; value is the type's number in the database. */
enum class TTPAdType(val value: Int) {
    /**
     * These numbers are stored in the history rows and used to query them. Changing one leaves the
     * existing rows of that type out of its history.
     */
    INTERSTITIALS(1),
    REWARDED_ADS(2)
}
