/*
 * Watches main-page loads and, after each finished page, probes the DOM twice to detect a blank
 * body. A navigation counter, incremented in onPageStarted, ties each delayed check to the page
 * that scheduled it, so stale checks are dropped. Load failures, 5xx responses and blank pages go
 * through recuperar, which reloads silently once and then shows a dialog. Certificate errors go
 * straight to the dialog.
 */
package com.evveno.app.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Detecta las cargas que fallan o que dejan la pantalla en blanco, reintenta
 * una vez y, si sigue fallando, ofrece reintentar o limpiar la caché.
 */
public final class RecoveryWebViewClient extends BridgeWebViewClient {

    // Espera tras onPageFinished antes de mirar si la página quedó vacía, y
    // segunda espera antes de darla por rota.
    private static final long PRIMERA_COMPROBACION_MS = 5_000L;
    /**
     * A blank page is declared broken only after 5000 + 3000 = 8000 ms following onPageFinished.
     */
    private static final long SEGUNDA_COMPROBACION_MS = 3_000L;

    // Devuelve true si el cuerpo no tiene texto ni más elementos que los no visibles.
    private static final String SONDA_VACIO =
            "(function(){try{var b=document.body;if(!b)return true;if((b.innerText||'').trim().length>0)return false;var n=b.children,i,t;for(i=0;i<n.length;i++){t=n[i].tagName;if(t!=='SCRIPT'&&t!=='STYLE'&&t!=='LINK'&&t!=='META'&&t!=='TEMPLATE'&&t!=='NOSCRIPT')return false;}return true;}catch(e){return false;}})()";

    private final Activity activity;
    /**
     * The handler is bound to the main looper, so the delayed checks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Increments on every page start. A pending check compares its captured value with this one to
     * tell whether the page has changed.
     */
    private int navegacion = 0;
    /**
     * Counts automatic reloads used since the last healthy check or user retry. recuperar allows
     * one.
     */
    private int reintentos = 0;
    /**
     * While a dialog is showing, this blocks both further automatic reloads and a second dialog.
     */
    private boolean dialogoVisible = false;

    public RecoveryWebViewClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView vista, String url, Bitmap icono) {
        super.onPageStarted(vista, url, icono);
        navegacion++;
    }

    @Override
    public void onPageFinished(WebView vista, String url) {
        super.onPageFinished(vista, url);
        // Null URLs and internal about: and data: pages are never probed.
        if (url == null || url.startsWith("about:") || url.startsWith("data:")) {
            return;
        }
        programarComprobacion(vista, navegacion, PRIMERA_COMPROBACION_MS, true);
    }

    private void programarComprobacion(WebView vista, int navegacionInicial, long retardoMs, boolean primera) {
        handler.postDelayed(() -> {
            if (activity.isFinishing() || navegacionInicial != navegacion) {
                return; // La app ya se cerró o se navegó a otra ruta.
            }

            vista.evaluateJavascript(SONDA_VACIO, resultado -> {
                if (navegacionInicial != navegacion) {
                    return; // Llegó tarde: ya hay otra página cargada.
                }

                // evaluateJavascript returns the result as JSON text, so true arrives as "true"
                // once quotes are stripped. A null result becomes "null" and counts as not empty.
                boolean vacio = "true".equalsIgnoreCase(String.valueOf(resultado).replace("\"", ""));
                if (!vacio) {
                    // Any page with content resets the retry budget, so a later failure gets
                    // another silent reload.
                    reintentos = 0;
                    return;
                }

                // The first check that finds a blank body schedules one more check 3 s later, with
                // the same navigation value. Recovery starts only if that second check also finds
                // the page blank.
                if (primera) {
                    // Se vuelve a mirar por si la página aún estaba dibujándose.
                    programarComprobacion(vista, navegacionInicial, SEGUNDA_COMPROBACION_MS, false);
                } else {
                    recuperar(vista, "Evveno no terminó de dibujar la pantalla.");
                }
            });
        }, retardoMs);
    }

    private static boolean esFalloDeCarga(WebResourceError error) {
        if (error == null) {
            return false;
        }
        int codigo = error.getErrorCode();
        // Only connection-level codes count. For example, ERROR_FILE_NOT_FOUND or ERROR_BAD_URL on
        // the main frame are ignored here.
        return codigo == ERROR_IO
                || codigo == ERROR_TIMEOUT
                || codigo == ERROR_HOST_LOOKUP
                || codigo == ERROR_CONNECT
                || codigo == ERROR_PROXY_AUTHENTICATION
                || codigo == ERROR_REDIRECT_LOOP
                || codigo == ERROR_FAILED_SSL_HANDSHAKE;
    }

    @Override
    public void onReceivedError(WebView vista, WebResourceRequest peticion, WebResourceError error) {
        super.onReceivedError(vista, peticion, error);
        if (peticion == null || !peticion.isForMainFrame() || !esFalloDeCarga(error)) {
            return; // Los recursos menores (íconos, fuentes) no tiran la app.
        }

        recuperar(vista, "No se pudo conectar con Evveno.");
    }

    @Override
    public void onReceivedHttpError(WebView vista, WebResourceRequest peticion, WebResourceResponse respuesta) {
        super.onReceivedHttpError(vista, peticion, respuesta);
        // Only 5xx responses on the main frame trigger recovery; 4xx responses are left to the
        // page.
        if (peticion != null && peticion.isForMainFrame() && respuesta != null && respuesta.getStatusCode() >= 500) {
            recuperar(vista, "El servidor de Evveno respondió con error " + respuesta.getStatusCode() + ".");
        }
    }

    @Override
    public void onReceivedSslError(WebView vista, SslErrorHandler manejador, SslError error) {
        // Se rechaza el certificado y se ofrece reintentar.
        manejador.cancel();
        // Certificate errors skip the silent reload, do not change reintentos and never reach the
        // parent.
        mostrarDialogo(vista, "Android no pudo verificar la conexión segura con Evveno.");
    }

    private void recuperar(WebView vista, String motivo) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || dialogoVisible) {
                return;
            }
            // With reintentos at 0, the first failure reloads with a short toast and sets it to 1.
            // The next failure before a reset shows the dialog with its reason.
            if (reintentos < 1) {
                reintentos++;
                Toast.makeText(activity, "Reconectando Evveno…", Toast.LENGTH_SHORT).show();
                vista.reload();
            } else {
                mostrarDialogo(vista, motivo);
            }
        });
    }

    private void mostrarDialogo(WebView vista, String motivo) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || dialogoVisible) {
                return;
            }
            // The flag is set inside the UI-thread block, right after the check, so later blocks
            // queued on the same thread see it and return.
            dialogoVisible = true;
            try {
                new AlertDialog.Builder(activity)
                        .setTitle("Evveno no pudo cargar")
                        .setMessage(motivo + "\n\nTu sesión y la información del negocio no se borran.")
                        .setCancelable(false)
                        .setPositiveButton("Reintentar", (d, w) -> {
                            dialogoVisible = false;
                            reintentos = 0;
                            vista.reload();
                        })
                        .setNeutralButton("Limpiar caché y reintentar", (d, w) -> {
                            dialogoVisible = false;
                            reintentos = 0;
                            // clearCache(true) also deletes disk cache files. Cookies are only
                            // flushed to storage, not removed, so stored cookies are kept.
                            vista.clearCache(true);
                            CookieManager.getInstance().flush();
                            vista.reload();
                        })
                        .setNegativeButton("Cerrar", (d, w) -> dialogoVisible = false)
                        .show();
            } catch (Exception e) {
                // If building the dialog fails, the flag is reset so a later error can try again.
                dialogoVisible = false;
                Toast.makeText(activity, "Evveno no pudo cargar. Cierra y vuelve a abrir la app.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
