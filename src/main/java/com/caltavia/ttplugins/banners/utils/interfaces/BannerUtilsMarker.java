/*
 * Marker interface with no methods; it only tags implementing types.
 */
package com.caltavia.ttplugins.banners.utils.interfaces;

public interface BannerUtilsMarker {}
