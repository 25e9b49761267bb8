/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.common;

public enum AgeRestrictedTreatment { UNSPECIFIED, CHILD }
