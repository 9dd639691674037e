/*
 * Starts the app in Robolectric the way Android launches it: MainActivity through the activity
 * controller, as the release build, or with -Dvariant=debug as a debug build (marked debuggable).
 * It prints what the bridge loads and what MainActivity set up. Not a test: Surefire runs it only
 * when named, with the start command in README.md.
 */
package com.evveno.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        boolean debug = "debug".equals(System.getProperty("variant"));
        MainActivity activity = MainActivityTest.start(debug);
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("build:          " + (debug ? "debug" : "release"));
        System.out.println("loads:          " + webView.getLastLoadedUrl());
        System.out.println("plugins:        " + plugins.keySet());
        System.out.println("web client:     " + webView.getWebViewClient().getClass().getName());
        System.out.println("chrome client:  " + webView.getWebChromeClient().getClass().getName());
        System.out.println("screen kept on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    }
}
