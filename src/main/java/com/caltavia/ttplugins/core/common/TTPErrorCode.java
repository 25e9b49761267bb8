/*
 * Error codes for the error center's recordErrorCode, which logs their names.
 */
package com.caltavia.ttplugins.core.common;

public enum TTPErrorCode {
    Monetization_Inter_Load,
    Monetization_Inter_Show,
    Monetization_Inter_Waterfall_Empty,
    Monetization_RV_Load,
    Monetization_RV_Waterfall_Empty,
    Firebase_Error_Installation_Id
}
