package sg.bigo.ads.vpaid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpaidInterceptorTest {
    @Test
    fun servesIframeCreativeAndWrapperElseTheBaseClient() {
        val creative = File.createTempFile("creative", ".js").apply { writeText("var c = 1;") }
        val interceptor = object : VpaidInterceptor(creative.path) {}
        val base = "https://ads.example.invalid/vpaid/"

        val iframe = interceptor.shouldInterceptRequest(null, base + "VPAID_IFRAME.html")!!
        assertEquals("text/html", iframe.mimeType)
        assertEquals("var c = 1;", interceptor.shouldInterceptRequest(null, base + "vpaid_creative.js")!!.data.bufferedReader().readText())
        assertEquals("text/javascript", interceptor.shouldInterceptRequest(null, base + "vpaid.js")!!.mimeType)
        assertNull(interceptor.shouldInterceptRequest(null, base + "other.js"))
        assertNull(interceptor.shouldInterceptRequest(null, "file:///vpaid.js"))
        assertNull(object : VpaidInterceptor(creative.path + ".missing") {}.shouldInterceptRequest(null, base + "vpaid_creative.js"))
    }
}
