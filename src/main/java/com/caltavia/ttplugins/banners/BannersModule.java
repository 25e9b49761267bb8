/*
 * Empty final class with no members and no behaviour of its own.
 */
package com.caltavia.ttplugins.banners;

public final class BannersModule {}
