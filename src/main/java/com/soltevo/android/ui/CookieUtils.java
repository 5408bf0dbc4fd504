/*
 * Thin static wrappers around the process-wide WebView CookieManager singleton, fetching the
 * instance on each call; only reading cookies is gated, by AppConfig.premiumUnlocked.
 */
package com.soltevo.android.ui;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.soltevo.android.config.AppConfig;

public class CookieUtils {
    public static String getCookie2(String url) {
        // When the flag is off this returns null, which is also what CookieManager.getCookie gives
        // when no cookies exist, so callers cannot tell the two cases apart.
        if (AppConfig.premiumUnlocked) {
            CookieManager cookieManager = CookieManager.getInstance();
            return cookieManager.getCookie(url);
        } else {
            return null;
        }
    }

    public static void setAcceptCookies(boolean accept) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(accept);
    }

    public static void setThirdPartyCookies(WebView webview, boolean accept) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webview, accept);
    }

    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means the removal runs asynchronously and nothing is told when it
        // completes.
        cookieManager.removeAllCookies(null);
    }

    public static void clearSessionCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
    }
}
