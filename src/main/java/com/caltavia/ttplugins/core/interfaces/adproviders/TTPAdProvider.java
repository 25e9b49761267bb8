package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator;

/** The core's ad provider: mediation start, the app-open provider and the floor-adjusted parts. */
public interface TTPAdProvider {
    interface DynamicAdUnitsCallback {
        /** Null when the algorithm gave none. */
        void onAdUnits(TTPDynamicModeAdUnitConfiguration adUnits);
    }

    boolean isMediationInitiated();

    /** Runs callback once mediation is initiated (at once if it is). */
    void register(Runnable callback);

    TTPAppOpenProvider getAppOpenProvider();

    TTPAdHistoryCollector getCollector();

    /**
     * Each next() on the result runs the algorithm over the current history, so repeated calls
     * step through the ad units.
     */
    TTPFloorAdjustedCoordinator makeIterator(TTPFloorAdjustedConfiguration config);

    /** Null when the algorithm file is missing. */
    TTPDynamicModeCoordinator makeDynamicCoordinator(TTPFloorAdjustedConfiguration config);

    void fetchDynamicAdUnits(TTPAdType adType, String algorithmPath, DynamicAdUnitsCallback callback);
}
