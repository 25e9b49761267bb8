package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

/** Handed in by the host's pop-up manager: decides which pop-up may show when. */
public interface PopupMgr {
    /**
     * The longer form adds where the pop-up shows and the serving network.
     */
    void onShow(TTPsourceType sourceType);

    void onShow(TTPsourceType sourceType, String location, String adNetwork);

    void onShowFailed(TTPsourceType sourceType);

    void onDidShow(TTPsourceType sourceType);

    void onClose(TTPsourceType sourceType);

    boolean shouldShow(TTPsourceType sourceType);

    String shouldShowStatus(TTPsourceType sourceType, String location);

    boolean appOpenBackFromBackground();

    boolean cacheAdsOnShow();
}
