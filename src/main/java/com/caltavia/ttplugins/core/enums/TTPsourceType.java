/*
 * The ad sources passed to the pop-up manager's show, close and should-show calls.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPsourceType {
    TTP_OPENADS, TTP_LOADING_SCREEN
}
