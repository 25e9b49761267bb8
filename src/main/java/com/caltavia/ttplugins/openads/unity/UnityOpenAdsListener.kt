package com.caltavia.ttplugins.openads.unity

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.openads.OpenAdsListener
import org.json.JSONObject

/** For a Unity game: the same events as Unity messages; Unity draws its own loading screen. */
class UnityOpenAdsListener(private val messenger: TTPUnityMessenger) : OpenAdsListener {
    /**
     * A Unity message always takes one string, so calls with no data send an empty one.
     */
    override fun showLoadingScreen() = messenger.unitySendMessage("OnOpenAdsShowLoadingScreen", "")

    override fun closeLoadingScreen(result: Boolean) = messenger.unitySendMessage("OnOpenAdsCloseLoadingScreen", result.toString())

    override fun onShown() = messenger.unitySendMessage("OnOpenAdsShown", "")

    /**
     * A null ilrdData goes out as an empty JSON object, "{}", so Unity always gets parseable JSON.
     */
    override fun onClosed(ilrdData: JSONObject?) = messenger.unitySendMessage("OnOpenAdsClosed", (ilrdData ?: JSONObject()).toString())
}
