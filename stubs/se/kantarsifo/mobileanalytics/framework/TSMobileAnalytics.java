/*
 * Stand-in for Kantar Sifo's measurement SDK, a service that can't be had here: it sends nothing.
 * It lets the web views take cookies and logs each tag under the tag "TSMobileAnalytics".
 */
package se.kantarsifo.mobileanalytics.framework;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The Builder keeps only the cp id and application name and drops its other settings, and
 * createInstance ignores the context and stores the built object for getInstance, which returns
 * null until createInstance has run.
 */
public class TSMobileAnalytics {

    private static final String TAG = "TSMobileAnalytics";
    private static TSMobileAnalytics instance;

    private final String cpId;
    private final String applicationName;

    private TSMobileAnalytics(Builder builder) {
        cpId = builder.cpId;
        applicationName = builder.applicationName;
    }

    public static void createInstance(Context context, TSMobileAnalytics analytics) {
        instance = analytics;
    }

    public static TSMobileAnalytics getInstance() {
        return instance;
    }

    public void activateCookies(WebView webView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    public void sendTag(String tag) {
        Log.i(TAG, "sendTag " + tag + " cpid=" + cpId + " app=" + applicationName);
    }

    public static class Builder {

        private String cpId;
        private String applicationName;

        public Builder setCpId(String cpId) {
            this.cpId = cpId;
            return this;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setPanelistTrackingOnly(boolean panelistTrackingOnly) {
            return this;
        }

        public Builder setLogPrintsActivated(boolean logPrintsActivated) {
            return this;
        }

        public Builder setIsWebViewBased(boolean isWebViewBased) {
            return this;
        }

        public TSMobileAnalytics build() {
            return new TSMobileAnalytics(this);
        }
    }
}
