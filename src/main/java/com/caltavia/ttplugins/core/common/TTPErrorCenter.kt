package com.caltavia.ttplugins.core.common

import android.util.Log

/** Records the suite's error codes, one log line each. */
class TTPErrorCenter private constructor() {

    fun recordErrorCode(errorCode: TTPErrorCode) {
        Log.e(TAG, "recordErrorCode: $errorCode")
    }

    companion object {
        const val TAG = "TTPErrorCenter"
        /**
         * One instance, created when the companion is first loaded.
         */
        private val INSTANCE = TTPErrorCenter()

        fun sharedInstance(): TTPErrorCenter = INSTANCE
    }
}
