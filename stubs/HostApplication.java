/*
 * Stand-in for the device's installed WebView package, which Robolectric lacks: Capacitor's bridge
 * reads its version before it loads the app. This application, named in robolectric.properties,
 * installs one as each run starts; otherwise it is the plain Application the manifest implies.
 */
package stubs;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.7049.38";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
