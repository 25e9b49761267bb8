/*
 * Drives TTPFormWebView through its WebViewClient. A page URL is loaded into a displayed web view.
 * Navigations to the form scheme carry a URL-encoded JSON response, and its actions are handled by
 * type: mapped custom actions, openurl starts an external view intent, and close calls the
 * delegate and detaches the view. Ordinary https navigations are left for the web view to load.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.caltavia.ttplugins.core.common.TTPFormWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class FormWebViewTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Wraps the actions in a response object, URL-encodes it into the response query parameter and
     * sends it as a navigation; returns whether the client intercepted it.
     */
    private fun respond(form: TTPFormWebView, vararg actions: JSONObject): Boolean {
        val response = JSONObject().put("actions", org.json.JSONArray(actions.toList())).toString()
        val client = shadowOf(form.webView).webViewClient
        return client.shouldOverrideUrlLoading(form.webView, "privotec://form?response=" + URLEncoder.encode(response, "UTF-8"))
    }

    @Test
    fun responsesRunMappedActionsOpenUrlsAndClose() {
        val form = TTPFormWebView("google")
        form.start("https://example.invalid/form.html", activity)
        assertTrue(form.isDisplayed)
        val web: WebView = form.webView
        assertEquals("https://example.invalid/form.html", shadowOf(web).lastLoadedUrl)
        // File pages may not reach other files or other origins.
        assertFalse(web.settings.allowFileAccessFromFileURLs || web.settings.allowUniversalAccessFromFileURLs)
        // An ordinary https navigation returns false, so the web view loads it itself.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.invalid/next"))

        var mapped: JSONObject? = null
        // The action is mapped as Reward but triggered by type reward, so the name match ignores
        // case here.
        form.mapAction("Reward", TTPFormWebView.TTFormAction { mapped = it })
        var closedWith: JSONObject? = null
        form.setDelegate { closedWith = it }
        var error: String? = null
        form.setOnReceiveWebViewErrorListener { code, description, _ -> error = "$code $description" }

        // Both actions in one response run in order, and the form navigation is intercepted.
        assertTrue(respond(form, JSONObject().put("type", "reward").put("amount", 5),
            JSONObject().put("type", "openurl").put("url", "https://example.invalid/store")))
        assertEquals(5, mapped!!.getInt("amount"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.invalid/store", opened.dataString)

        // Load errors are passed to the listener with their code and description.
        shadowOf(web).webViewClient.onReceivedError(web, -2, "host lookup", "https://example.invalid")
        assertEquals("-2 host lookup", error)

        respond(form, JSONObject().put("type", "close").put("why", "done"))
        assertEquals("done", closedWith!!.getString("why"))
        assertFalse(form.isDisplayed)
        // Close also removes the web view from its parent.
        assertNull(web.parent)
    }
}
