/*
 * Empty abstract class with no members; it can only serve as a supertype.
 */
package com.caltavia.ttplugins.banners.control;

public abstract class BannerActionSwitchMap {
}
