package sg.bigo.ads.vpaid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpaidInterceptorTest {
    @Test
    fun servesIframeCreativeAndWrapperElseTheBaseClient() {
        val creative = File.createTempFile("creative", ".js").apply { writeText("var c = 1;") }
        // An empty anonymous subclass suffices; the WebView argument is null throughout, so
        // responses do not depend on a view.
        val interceptor = object : VpaidInterceptor(creative.path) {}
        val base = "https://ads.example.invalid/vpaid/"

        val iframe = interceptor.shouldInterceptRequest(null, base + "VPAID_IFRAME.html")!!
        assertEquals("text/html", iframe.mimeType)
        assertEquals("var c = 1;", interceptor.shouldInterceptRequest(null, base + "vpaid_creative.js")!!.data.bufferedReader().readText())
        assertEquals("text/javascript", interceptor.shouldInterceptRequest(null, base + "vpaid.js")!!.mimeType)
        // Other names, file URLs even for vpaid.js, and a missing creative file all give null.
        assertNull(interceptor.shouldInterceptRequest(null, base + "other.js"))
        assertNull(interceptor.shouldInterceptRequest(null, "file:///vpaid.js"))
        assertNull(object : VpaidInterceptor(creative.path + ".missing") {}.shouldInterceptRequest(null, base + "vpaid_creative.js"))
    }

    @Test
    fun queuedNativeCallsLeaveInTheOrderTheyCame() {
        val js = object : VpaidInterceptor("") {}.shouldInterceptRequest(null, "https://ads.example.invalid/vpaid.js")!!
            .data.bufferedReader().readText()
        val cx = Context.enter()
        try {
            // Interpreted mode, so Rhino runs the scripts without generating classes.
            cx.optimizationLevel = -1
            val scope = cx.initStandardObjects()
            cx.evaluateString(scope, "var calls = [], window = {}, console = {log: function() {}};" +
                "Object.defineProperty(window, 'location', {set: function(v) { calls.push(v); }});", "setup", 1, null)
            cx.evaluateString(scope, js, "vpaid.js", 1, null)
            // Four events are raised before any completion: the first is sent at once and each of
            // the three nativeCallComplete calls releases the next, so all four leave in order.
            val order = cx.evaluateString(scope, "var f = function() {}, creative = {subscribe: f, unsubscribe: f};" +
                "['handshakeVersion','initAd','startAd','stopAd','resizeAd','pauseAd','expandAd','collapseAd'].forEach(function(m) { creative[m] = f; });" +
                "var w = new VPAIDWrapper(creative, {style: {}}, {}, {});" +
                "w.onAdVideoStart(); w.onAdVideoFirstQuartile(); w.onAdVideoMidpoint(); w.onAdVideoComplete();" +
                "w.nativeCallComplete(); w.nativeCallComplete(); w.nativeCallComplete(); calls.join(',')", "run", 1, null)
            assertEquals("vpaid://onAdVideoStart,vpaid://onAdVideoFirstQuartile,vpaid://onAdVideoMidpoint,vpaid://onAdVideoComplete", order)
        } finally {
            // Context.enter binds a context to this thread; exiting in finally releases it even
            // when an assertion fails.
            Context.exit()
        }
    }
}
