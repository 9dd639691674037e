/*
 * Checks what MainActivity sets up when Robolectric launches it as a release or a debug build, and
 * how the download listener on its WebView hands a file to DownloadManager. start and flagButton
 * are public and static, so the other test classes launch the activity and reach the ⚑ button the
 * same way. A release start should install the recovery web client and the camera chrome client,
 * keep the screen on, allow media playback without a gesture and register both plugins. A debug
 * start should install the diagnostic clients and the flag button instead. Download tests call the
 * listener directly and read the queued request back through Robolectric's DownloadManager shadow.
 */
package com.evveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;

import com.evveno.app.camara.CamaraChromeClient;
import com.evveno.app.diagnostics.DiagnosticChromeClient;
import com.evveno.app.diagnostics.DiagnosticLog;
import com.evveno.app.diagnostics.DiagnosticWebViewClient;
import com.evveno.app.diagnostics.RecoveryWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as Android does, marked debuggable for a debug build. */
    public static MainActivity start(boolean debug) {
        // The flag is ORed into the application's info before buildActivity, so it is already in
        // place when setup() creates the activity; start(false) leaves the flags as they are.
        if (debug) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // bridge and its WebView exist by the time get() returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The ⚑ button, in the layer that DiagnosticLog.montaBoton lays over the content. */
    public static Button flagButton(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content frame's last child as the overlay layer and that layer's first child
        // as the button; if the layer is not the last child or its first child is not a Button,
        // the casts throw ClassCastException.
        return (Button) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void releaseBuildInstallsRecoveryAndCameraClients() {
        MainActivity activity = start(false);
        WebView webView = activity.getBridge().getWebView();

        // assertSame on the exact Class objects, so a subclass of the expected client would fail
        // the check.
        assertSame(RecoveryWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        assertSame(CamaraChromeClient.class, shadowOf(webView).getWebChromeClient().getClass());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(activity.getBridge().getPlugin("ThermalPrinter"));
        assertNotNull(activity.getBridge().getPlugin("System"));
    }

    @Test
    public void debugBuildInstallsDiagnosticsAndTheFlagButton() {
        MainActivity activity = start(true);
        WebView webView = activity.getBridge().getWebView();

        assertSame(DiagnosticWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        assertSame(DiagnosticChromeClient.class, shadowOf(webView).getWebChromeClient().getClass());
        assertEquals("\u2691", flagButton(activity).getText().toString());
        // The check only needs the start line to be somewhere in the log text after this start.
        assertTrue(DiagnosticLog.texto().contains("ARRANQUE: diagnóstico activo"));
    }

    @Test
    public void downloadIsQueuedWithCookiesAndNamed() {
        MainActivity activity = start(false);
        String url = "https://localhost/facturas/12";
        // The cookie is stored for the exact download URL, so the listener can read it back from
        // CookieManager and send it as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sesion=abc");

        // Arguments are the URL, user agent, Content-Disposition, MIME type and a content length
        // of 2048; the expected title "factura-12.pdf" is the quoted filename from the
        // disposition.
        listener(activity).onDownloadStart(url, "EvveNoTest/1.0",
                "attachment; filename=\"factura-12.pdf\"", "application/pdf", 2048);

        ShadowDownloadManager descargas = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, descargas.getRequestCount());
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(descargas.getRequest(0));
        assertTrue(pedido.getRequestHeaders().contains(Pair.create("Cookie", "sesion=abc")));
        assertTrue(pedido.getRequestHeaders().contains(Pair.create("User-Agent", "EvveNoTest/1.0")));
        assertEquals("factura-12.pdf", pedido.getTitle().toString());
        assertEquals("application/pdf", pedido.getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, pedido.getNotificationVisibility());
        File carpeta = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The destination is expected in the app-specific external Downloads folder, under the
        // same name as the title.
        assertEquals(new File(carpeta, "factura-12.pdf").getPath(), pedido.getDestination().getPath());
        assertEquals("Descargando factura-12.pdf…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDownloadShowsTheFailureToast() {
        MainActivity activity = start(false);

        // An ftp URL with a null user agent and disposition: DownloadManager.Request accepts only
        // http and https URIs, and the test expects nothing queued and the failure toast shown.
        listener(activity).onDownloadStart("ftp://localhost/factura.pdf", null, null, "application/pdf", 0);

        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("No se pudo iniciar la descarga.", ShadowToast.getTextOfLatestToast());
    }

    private static DownloadListener listener(MainActivity activity) {
        // Reads the listener MainActivity put on the bridge's WebView from its shadow, so tests
        // can start a download without loading a page.
        return shadowOf(activity.getBridge().getWebView()).getDownloadListener();
    }
}
