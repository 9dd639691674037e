/*
 * Exercises the debug build's diagnostic WebView and chrome clients together with the
 * DiagnosticLog they write to. Each test clears the static log by reflection, starts a debug
 * MainActivity and feeds failures built by PageFailures straight into the client callbacks. The
 * tests check dialog titles, messages and buttons, that only main-frame failures show a dialog and
 * only one at a time, the log's line format and its 200-line cap, and that the flag button shows
 * the log and copies it to the clipboard.
 */
package com.evveno.app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evveno.app.MainActivity;
import com.evveno.app.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private static final String PAGINA = "https://localhost/caja";

    private MainActivity activity;
    private WebView webView;
    private DiagnosticWebViewClient cliente;

    @Before
    public void arranca() {
        // The log lives as long as the process, and one process runs every test.
        ReflectionHelpers.<Collection<?>>getStaticField(DiagnosticLog.class, "LINEAS").clear();
        activity = MainActivityTest.start(true);
        webView = activity.getBridge().getWebView();
        cliente = (DiagnosticWebViewClient) shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadErrorNamesItsCauseAndTheFlagButtonCopiesTheLog() {
        cliente.onPageStarted(webView, PAGINA, null);
        cliente.onPageFinished(webView, PAGINA);
        // Finishing a page is expected to run SONDA_JS in it.
        assertEquals(DiagnosticLog.SONDA_JS, shadowOf(webView).getLastEvaluatedJavascript());
        cliente.onReceivedError(webView, PageFailures.request(PAGINA, true),
                PageFailures.error(WebViewClient.ERROR_HOST_LOOKUP));

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No se pudo conectar", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Motivo: ERROR_HOST_LOOKUP"));
        assertTrue(shadowOf(error).getMessage().toString().contains("\n\nRed del dispositivo: "));
        // Not cancelable, so only its buttons close the dialog.
        assertFalse(shadowOf(error).isCancelable());
        // The neutral button is expected to reload the WebView once.
        pulsa(error, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        String bitacora = DiagnosticLog.texto();
        // Every line but the last ends in a newline, since texto joins the lines with "\n".
        assertTrue(bitacora.contains("ABRE: " + PAGINA + "\n"));
        assertTrue(bitacora.contains("TERMINA: " + PAGINA + "\n"));
        assertTrue(bitacora.contains("ERROR/No se pudo conectar: Motivo: ERROR_HOST_LOOKUP"));

        MainActivityTest.flagButton(activity).performClick();
        AlertDialog registro = ShadowAlertDialog.getLatestAlertDialog();
        // The message equals the text captured before the click, so opening the log adds no line
        // before it is shown.
        assertEquals(bitacora, shadowOf(registro).getMessage().toString());
        pulsa(registro, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager portapapeles = activity.getSystemService(ClipboardManager.class);
        assertEquals(bitacora, portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copiado. Pégalo en WhatsApp para enviarlo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logKeepsTheLast200LinesAndAPlaceholderWhenEmpty() {
        // Cleared again so that the placeholder case starts from an empty log.
        ReflectionHelpers.<Collection<?>>getStaticField(DiagnosticLog.class, "LINEAS").clear();
        assertEquals("(sin eventos registrados)", DiagnosticLog.texto());

        // Writes 201 lines, 0 to 200; with a cap of 200 the oldest, "linea 0", is dropped and
        // "linea 1" becomes the first.
        for (int i = 0; i <= 200; i++) {
            DiagnosticLog.apunta("T", "linea " + i);
        }
        String[] lineas = DiagnosticLog.texto().split("\n");
        assertEquals(200, lineas.length);
        // Format: elapsed milliseconds padded by up to four spaces inside brackets, then the tag,
        // a colon and the text.
        assertTrue(lineas[0], lineas[0].matches("\\[ {0,4}\\d+ ms\\] T: linea 1"));
        assertTrue(lineas[199].endsWith("] T: linea 200"));
    }

    @Test
    public void onlyMainFrameErrorsShowADialogAndOnlyOneAtATime() {
        cliente.onReceivedError(webView, PageFailures.request(PAGINA + "/logo.png", false),
                PageFailures.error(WebViewClient.ERROR_CONNECT));
        cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA + "/logo.png", false), PageFailures.response(404));
        // Errors on sub-resources, here a logo image, show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA, true), PageFailures.response(500));
        AlertDialog primero = ShadowAlertDialog.getLatestAlertDialog();
        cliente.onReceivedError(webView, PageFailures.request(PAGINA + "/segundo", true),
                PageFailures.error(WebViewClient.ERROR_TIMEOUT));
        assertSame(primero, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(DiagnosticLog.texto().contains("/segundo"));
    }

    @Test
    public void certificateErrorIsCancelledAndReported() {
        PageFailures.Handler manejador = new PageFailures.Handler();

        // Robolectric's SslError constant SSL_EXPIRED, reported for the page's URL.
        cliente.onReceivedSslError(webView, manejador, PageFailures.sslError(SslError.SSL_EXPIRED, PAGINA));

        // The client is expected to cancel the load and not proceed.
        assertTrue(manejador.cancelled);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Certificado no válido", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Motivo: el certificado ha caducado"));
    }

    @Test
    public void httpErrorsGiveTheHintForTheirStatus() {
        int[] estados = {401, 403, 404, 503};
        // 401 and 403 share one hint; the message starts "HTTP", the status, the reason phrase
        // "Motivo" set by PageFailures.response, then the hint on a new line.
        String[] pistas = {"El servidor rechazó la petición.", "El servidor rechazó la petición.",
                "La ruta no existe en el servidor.", "El fallo es del servidor, no del teléfono."};
        for (int i = 0; i < estados.length; i++) {
            cliente.onReceivedHttpError(webView, PageFailures.request(PAGINA, true), PageFailures.response(estados[i]));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            String mensaje = shadowOf(error).getMessage().toString();
            assertTrue(mensaje, mensaje.startsWith("HTTP " + estados[i] + " Motivo\n" + pistas[i]));
            // Each dialog is closed so the next status can show its own, since only one shows at a
            // time.
            pulsa(error, AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void chromeClientLogsConsoleTitleAndFinishedLoad() {
        DiagnosticChromeClient chrome = (DiagnosticChromeClient) shadowOf(webView).getWebChromeClient();
        String fuente = "https://localhost/" + "a".repeat(70) + "/app.js";

        chrome.onConsoleMessage(new ConsoleMessage("fallo", fuente, 12, ConsoleMessage.MessageLevel.ERROR));
        // A null title is logged as "(vacío)".
        chrome.onReceivedTitle(webView, null);
        chrome.onProgressChanged(webView, 80);
        // 80% is not logged; only 100% writes a CARGA line, checked to appear exactly once.
        chrome.onProgressChanged(webView, 100);

        String bitacora = DiagnosticLog.texto();
        assertTrue(bitacora.contains("CONSOLA/ERROR: fallo  (…" + fuente.substring(fuente.length() - 60) + ":12)\n"));
        assertTrue(bitacora.contains("TITULO: (vacío)\n"));
        assertTrue(bitacora.endsWith("CARGA: 100% — https://localhost"));
        assertEquals(bitacora.indexOf("CARGA:"), bitacora.lastIndexOf("CARGA:"));
    }

    private static void pulsa(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        // Idling the main looper runs the work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
