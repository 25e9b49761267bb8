package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TTPFormWebView
{
    protected static final String TAG = "TTPFormWebView";
    // Callback for custom action types; it receives the whole action object, including its type
    // field.
    public interface TTFormAction
    {
        void doAction(JSONObject action);
    }

    public static class TTPFormAction
    {
        public TTPFormAction(String actionName, TTFormAction action)
        {
            this.actionName = actionName;
            this.action = action;
        }
        public String actionName;
        public TTFormAction action;
    }

    // Called after close has torn the view down, with the JSON object of the close action.
    public interface TTFormDelegate
    {
        void onClosed(JSONObject action);
    }

    public interface OnReceiveWebViewErrorListener {
        void onReceiveWebViewError(int errorCode, String description, String failingUrl);
    }
    
    // Store identifier passed unchanged to TTPAppLauncher for openurl actions.
    protected String mStore;
    protected Activity mActivity;
    protected TTFormDelegate mDelegate;
    
    private WebView mWebView;
    private ViewGroup mMainLayer;
    private String mUrl;

    private OnReceiveWebViewErrorListener mOnReceiveWebViewErrorListener = null;

    // mapAction stores keys lower-cased and parseResponse looks them up lower-cased, so matching
    // ignores case. A later mapping for the same type replaces the earlier one.
    private Map<String, TTFormAction> mActionMap = new HashMap<>();

    public TTPFormWebView(String store)
    {
        mStore = store;
    }
    
    // mWebView is null until the UI-thread part of start has run, and null again after close.
    public WebSettings getSettings() { return mWebView.getSettings(); }
    public WebView getWebView() { return mWebView; }

    public void setOnReceiveWebViewErrorListener(OnReceiveWebViewErrorListener listener) {
        mOnReceiveWebViewErrorListener = listener;
    }

    // activity and url are stored at once, but the view is built later on the UI thread, so
    // getWebView may still return null when this call returns.
    public void start(final String url, final Activity activity)
    {
        mActivity = activity;
        mUrl = url;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(activity);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setAllowFileAccess(true);
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                // File URLs may be loaded, but scripts in pages loaded from them cannot reach
                // other files or other origins.
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

                mWebView.setBackgroundColor(Color.TRANSPARENT);
                mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


                // Attaching to the decor view's root lets the WebView cover the whole window.
                mMainLayer = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                if (mMainLayer != null) {
                    Log.v(TAG, "start");
                    View splashView = null;
                    // If several children carry the tag, the last one found wins.
                    for (int i = 0; i < mMainLayer.getChildCount(); i++) {
                        View child = mMainLayer.getChildAt(i);
                        Log.v(TAG, "start:: looking at child " + i + " with id " + child.getId() + ", tag - " + child.getTag());
                        if (child.getTag() != null && child.getTag().equals("psdkSplashTag")){
                            Log.v(TAG, "start:: found tagged view");
                            splashView = child;
                        }
                    }

                    if(splashView != null){
                        Log.v(TAG, "start:: adding tagged view");
                        // The WebView is added last, so it would cover the splash; bringing the
                        // splash to the front keeps it above the form.
                        mMainLayer.addView(mWebView);
                        mMainLayer.bringChildToFront(splashView);
                    }
                    else {
                        mMainLayer.addView(mWebView);
                    }
                    mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if(url.startsWith("privotec://")) {
                                String[] split = url.split("\\?");
                                String response = null;
                                if(split.length > 1){
                                    String[] paramsArr = split[1].split("&");
                                    for(String param : paramsArr){
                                        String[] paramKV = param.split("=");
                                        try{
                                            String key = URLDecoder.decode(paramKV[0], "UTF-8");
                                            if(paramKV.length > 1 && key.compareTo("response") == 0){
                                                response = URLDecoder.decode(paramKV[1], "UTF-8");
                                                break;
                                            }
                                        } catch (UnsupportedEncodingException e) {
                                            Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
                                        }
                                    }
                                }

                                // A missing response is still passed on; parseResponse logs it and
                                // returns, and the navigation is still consumed.
                                if(response == null)
                                    Log.d(TAG, "not action parameter: " + url);

                                parseResponse(response);
                            } else {
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }

                        // The registered listener is told the error code, description and failing
                        // URL before the default handling runs.
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            if(mOnReceiveWebViewErrorListener != null){
                                mOnReceiveWebViewErrorListener.onReceiveWebViewError(errorCode, description, failingUrl);
                            }
                            super.onReceivedError(view, errorCode, description, failingUrl);
                        }
                    });

                    mWebView.loadUrl(url);
                    mWebView.requestFocus();
                }
                else {
                    Log.d(TAG, "web view attempted to show, but main layer was null");
                }
            }
        });
    }

    public String getUrl() {
        return mUrl;
    }

    // Expects {"actions":[{"type":...},...]}. Actions run in array order on the calling thread,
    // which is the UI thread when called from shouldOverrideUrlLoading. Entries that are not
    // objects or have no type are skipped. Invalid JSON throws before any action runs and is only
    // logged.
    protected void parseResponse(String response){
        if(response == null){
            Log.e(TAG, "Response cannot be parsed.");
            return;
        }

        try{
            JSONArray actionsJson = new JSONObject(response).optJSONArray("actions");
            if(actionsJson != null && actionsJson.length() > 0){
                for(int i = 0 ; i < actionsJson.length() ; ++i){
                    final JSONObject actionJson = actionsJson.optJSONObject(i);
                    if(actionJson != null){
                        final String opType = actionJson.optString("type", "");

                        if(!opType.isEmpty()){
                            // close goes through runOnUiThread, which runs at once when already on
                            // the UI thread and posts otherwise; later actions in the array are
                            // still processed.
                            if(opType.toLowerCase().equals("close")){
                                closeWebView(actionJson);
                            }
                            else if(opType.toLowerCase().equals("openurl")){
                                // An empty or absent url skips the launch without logging.
                                String extUrl = actionJson.optString("url", "");
                                if(!extUrl.isEmpty())
                                    new TTPAppLauncher().OpenAppImpl(mStore, null, extUrl, mActivity);
                            }
                            else{
                                TTFormAction action = mActionMap.get(opType.toLowerCase());
                                if(action != null){
                                    action.doAction(actionJson);
                                }
                                else{
                                    Log.e(TAG, "no action mapped for type " + opType);
                                }
                            }
                        }
                    }
                }
            }
            else{
                Log.e(TAG, "response json did not contain any actions.");
            }
        }
        catch(JSONException e) {
            Log.d(TAG, "failed to parse response: " + response);
        }
    }
    // Only logs when start has never set mActivity.
    public void closeWebView(final JSONObject action)
    {
        Log.d(TAG, "closeWebView:action=" + action);
        if(mActivity != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeWebViewOnUiThread(action);
                }
            });
        } else {
            Log.e(TAG, "mActivity is null !");
        }
    }

    // Loads about:blank and clears cache and history before removing and destroying the view.
    // Setting mWebView to null makes isDisplayed false, and a repeat close then does nothing, so
    // the delegate is not called again.
    protected void closeWebViewOnUiThread(JSONObject action){
        if(mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
            mUrl = "";

            if (mDelegate != null)
                mDelegate.onClosed(action);
        }
    }

    // True from the moment the UI-thread part of start creates the view until close, whether or
    // not the page loaded.
    public boolean isDisplayed(){
        return mWebView != null;
    }

    // The type is lower-cased, so "Submit" and "submit" share one slot. parseResponse checks the
    // built-in close and openurl types first, so handlers mapped under those names are never
    // called.
    public void mapAction(String actionType, TTFormAction action){
        mActionMap.put(actionType.toLowerCase(), action);
    }

    public void setDelegate(TTFormDelegate delegate) {
        this.mDelegate = delegate;
    }
}
