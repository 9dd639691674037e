/*
 * Tests the release build's RecoveryWebViewClient: a blank-page probe that runs after a page
 * finishes, a silent reload on the first failure, and a non-cancelable dialog on later ones. Tests
 * call page events and errors directly, move the main looper's clock forward with espera, and
 * answer the probe through the last JavaScript callback the WebView shadow recorded. The expected
 * timing is a first probe 5000 ms after a page finishes and, after a "true" (blank) answer, a
 * second one 3000 ms later.
 */
package com.evveno.app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evveno.app.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecoveryWebViewClientTest {

    private static final String PAGINA = "https://localhost/caja";

    private WebView webView;
    private RecoveryWebViewClient cliente;

    @Before
    public void arranca() {
        webView = MainActivityTest.start(false).getBridge().getWebView();
        cliente = (RecoveryWebViewClient) shadowOf(webView).getWebViewClient();
    }

    @Test
    public void blankPageReloadsOnceThenShowsTheDialog() {
        carga(PAGINA);
        // 4999 ms after the finish nothing has been evaluated; one more millisecond reaches 5000,
        // and the probe runs and answers blank.
        espera(4_999);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        sonda(1, "true");
        sonda(3_000, "true");
        // Two blank answers in a row reload once and show the reconnect toast, with no dialog.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("Reconectando Evveno…", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        carga(PAGINA);
        sonda(5_000, "true");
        sonda(3_000, "true");
        // On the next load the same two blank answers show the dialog instead, and the reload
        // count stays at 1: the silent reload is used up.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Evveno no pudo cargar", shadowOf(dialogo).getTitle().toString());
        assertTrue(shadowOf(dialogo).getMessage().toString().startsWith("Evveno no terminó de dibujar la pantalla."));
        assertFalse(shadowOf(dialogo).isCancelable());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void onlyMainFrameConnectionFailuresAndServerErrorsRecover() {
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(WebViewClient.ERROR_BAD_URL));
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(WebViewClient.ERROR_FILE_NOT_FOUND));
        cliente.onReceivedError(webView, PageFailures.request(PAGINA + "/logo.png", false), PageFailures.error(WebViewClient.ERROR_TIMEOUT));
        cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA, true), PageFailures.response(404));
        cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA + "/api", false), PageFailures.response(500));
        // A bad URL, file not found, a sub-resource timeout, a 404 and a sub-resource 500 count
        // neither as a reload nor as a dialog.
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        int[] cuentan = {WebViewClient.ERROR_IO, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_PROXY_AUTHENTICATION,
                WebViewClient.ERROR_REDIRECT_LOOP, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE};
        for (int i = 0; i < cuentan.length; i++) {
            cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(cuentan[i]));
            // The first failure reloads silently; each later one shows the dialog, closed here.
            assertEquals(1, shadowOf(webView).getReloadInvocations());
            // getShownDialogs counts dialogs even after they are closed: at i = 0 the silent
            // reload leaves it at 0, and each later error adds one dialog, so the size equals i.
            assertEquals(i, ShadowDialog.getShownDialogs().size());
            if (i > 0) {
                pulsa(AlertDialog.BUTTON_NEGATIVE);
            }
        }
        cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA, true), PageFailures.response(503));
        // A main-frame 503 is expected to show the server-error message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("El servidor de Evveno respondió con error 503."));
    }

    @Test
    public void pageWithContentRenewsTheSilentReload() {
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(WebViewClient.ERROR_CONNECT));
        carga(PAGINA);
        // A "false" answer means the page has content, which renews the silent reload, so the next
        // connect error reloads again (2) instead of showing a dialog.
        sonda(5_000, "false");
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(WebViewClient.ERROR_CONNECT));

        assertEquals(2, shadowOf(webView).getReloadInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void probesOfAnOlderNavigationAndInternalPagesAreIgnored() {
        // about: and data: pages are never probed.
        carga("about:blank");
        carga("data:text/html,hola");
        carga(PAGINA);
        // A new navigation before the probe's delay ends cancels that probe, so 8000 ms pass with
        // nothing evaluated.
        cliente.onPageStarted(webView, PAGINA + "/otra", null);
        espera(8_000);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        carga(PAGINA);
        sonda(5_000, "true");
        espera(3_000);
        cliente.onPageStarted(webView, PAGINA + "/otra", null);
        // The probe was run for the earlier navigation; its blank answer arrives after /otra
        // started and must not reload.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void dialogButtonsRetryAndOnlyOneDialogShows() {
        PageFailures.Handler manejador = new PageFailures.Handler();
        SslError error = PageFailures.sslError(SslError.SSL_UNTRUSTED, PAGINA);

        cliente.onReceivedSslError(webView, manejador, error);
        // A repeated certificate error cancels its load again but adds no second dialog.
        cliente.onReceivedSslError(webView, manejador, error);
        assertTrue(manejador.cancelled);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Android no pudo verificar la conexión segura con Evveno."));
        pulsa(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button clears the cache, disk files included, and reloads.
        assertTrue(shadowOf(webView).wasClearCacheCalled() && shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        cliente.onReceivedSslError(webView, manejador, error);
        // The positive button reloads once more, bringing the count to 2.
        pulsa(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        // Reintentar renews the silent reload.
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true), PageFailures.error(WebViewClient.ERROR_IO));
        assertEquals(3, shadowOf(webView).getReloadInvocations());
        // The I/O error reloads silently (3) and shows no new dialog, so two dialogs have been
        // shown in all.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private void carga(String url) {
        cliente.onPageStarted(webView, url, null);
        cliente.onPageFinished(webView, url);
    }

    private static void espera(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the delay pass and answers the blank-body probe that it runs. */
    private void sonda(long ms, String resultado) {
        espera(ms);
        // Answers the probe that the delay let run, through the callback of the last
        // evaluateJavascript call.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(resultado);
    }

    private static void pulsa(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        // Clicks a button on the latest dialog, then idles the main looper so the click's posted
        // work runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
