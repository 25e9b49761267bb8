package sg.bigo.ads.web;

import android.webkit.WebViewClient;

/**
 * Stand-in for the Bigo Ads SDK's base web view client (the SDK is not served here): the plain
 * WebViewClient, so requests it does not intercept take the platform's default path.
 */
public class BaseWebViewClient extends WebViewClient {
}
