package com.galvatix.wowme;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;

/**
 * Refuses requests to known ad hosts and YouTube ad paths before the WebView
 * contacts the network.
 *
 * Extends Capacitor's own BridgeWebViewClient so the bridge's normal behavior
 * is kept and only the block step is inserted in front of it.
 */
public class AdBlockClient extends BridgeWebViewClient {

    // Ad / tracking hosts; subdomains match too.
    private static final String[] HOSTS = {
        "doubleclick.net",
        "googlesyndication.com",
        "googleadservices.com",
        "googletagservices.com",
        "imasdk.googleapis.com",
        "adservice.google.com",
        "pagead2.googlesyndication.com"
    };

    // Ad-specific path prefixes, matched only on youtube hosts.
    private static final String[] PATHS = {
        "/pagead/",
        "/api/stats/ads",
        "/get_midroll_"
    };

    public AdBlockClient(Bridge bridge) {
        super(bridge);
    }

    /**
     * A null URI or one without a host is never treated as an ad. The host is lowercased, so
     * matching ignores case.
     */
    static boolean isAd(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        for (String ad : HOSTS) {
            // Matches the exact host or a dot-separated subdomain, so "ads.doubleclick.net"
            // matches but "notdoubleclick.net" does not.
            if (host.equals(ad) || host.endsWith("." + ad)) return true;
        }
        // A plain suffix test, so hosts such as "m.youtube.com" also have their paths checked.
        if (host.endsWith("youtube.com") || host.endsWith("youtube-nocookie.com")) {
            String path = uri.getEncodedPath();
            // A missing path becomes empty, which matches no prefix.
            if (path == null) path = "";
            for (String p : PATHS) {
                if (path.startsWith(p)) return true;
            }
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (isAd(request.getUrl())) {
            // An empty 204 No Content response stands in for the blocked request.
            return new WebResourceResponse(
                "text/plain", "utf-8", 204, "No Content", null,
                new ByteArrayInputStream(new byte[0])
            );
        }
        // Requests that are not ads go through the bridge's normal handling.
        return super.shouldInterceptRequest(view, request);
    }
}
