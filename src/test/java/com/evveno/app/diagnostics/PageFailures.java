/*
 * Builds the arguments a WebView hands its client when a load fails: requests, network errors,
 * certificate errors with a handler that records cancel, and HTTP responses. DiagnosticsTest and
 * RecoveryWebViewClientTest share it within this package.
 */
package com.evveno.app.diagnostics;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

/** What a WebView hands its client when a load fails. */
final class PageFailures {

    private PageFailures() {
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary: every request is a GET that is not a
        // redirect, has no gesture and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            // The description is "net::" plus the number, so a message naming ERROR_HOST_LOOKUP
            // has to come from the error code and not from this text.
            @Override public CharSequence getDescription() { return "net::" + code; }
        };
    }

    static SslError sslError(int primary, String url) {
        // The certificate is issued to localhost by "CA", with empty validity dates.
        return new SslError(primary, new SslCertificate("localhost", "CA", "", ""), url);
    }

    /** A certificate error's handler that records whether the client cancelled the load. */
    static final class Handler extends SslErrorHandler {
        /**
         * Stays false unless cancel is called; proceed is not overridden.
         */
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    static WebResourceResponse response(int status) {
        // The reason phrase "Motivo" is what tests look for after the status; there are no headers
        // and no body.
        return new WebResourceResponse("text/html", "utf-8", status, "Motivo", null, null);
    }
}
