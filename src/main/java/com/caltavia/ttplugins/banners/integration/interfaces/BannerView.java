/*
 * Contract for a banner that exposes its Android View and its Size, and can be shown and
 * destroyed.
 */
package com.caltavia.ttplugins.banners.integration.interfaces;

import android.util.Size;
import android.view.View;

public interface BannerView {

    View getView();

    Size getSize();

    void show();

    void destroy();
}
