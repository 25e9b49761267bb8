/*
 * Builds the loading screen on the UI thread and keeps it in loadingScreen; closeLoadingScreen and
 * onClosed both remove it, ignoring the result flag and the ILRD data, while onShown leaves it up.
 */
package com.caltavia.ttplugins.openads.android

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.caltavia.ttplugins.openads.OpenAdsListener
import org.json.JSONObject

/** For an Android game: a plain loading screen over the activity while the ad loads. */
class AndroidOpenAdsListener(private val activity: Activity) : OpenAdsListener {
    /**
     * Read and written only inside runOnUiThread blocks, so the check and the update happen on one
     * thread.
     */
    private var loadingScreen: FrameLayout? = null

    override fun showLoadingScreen() {
        activity.runOnUiThread {
            // A second show while a screen is up adds nothing, so one removal always clears it.
            if (loadingScreen != null) return@runOnUiThread
            val screen = FrameLayout(activity).apply {
                // Translucent black, with alpha 0xCC out of 0xFF; being clickable, the screen
                // takes the taps instead of the game underneath.
                setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
                isClickable = true
                addView(ProgressBar(activity), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            activity.addContentView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            loadingScreen = screen
        }
    }

    override fun closeLoadingScreen(result: Boolean) = removeLoadingScreen()

    override fun onShown() {}

    override fun onClosed(ilrdData: JSONObject?) = removeLoadingScreen()

    private fun removeLoadingScreen() {
        activity.runOnUiThread {
            // Removed from whatever parent addContentView gave it; with no screen up this does
            // nothing, so repeated closes are allowed.
            loadingScreen?.let { (it.parent as? ViewGroup)?.removeView(it) }
            loadingScreen = null
        }
    }
}
