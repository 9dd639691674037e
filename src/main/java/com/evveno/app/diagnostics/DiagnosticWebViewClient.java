/*
 * Wraps Capacitor's bridge client so that page starts and finishes are logged. Main-frame load
 * failures, HTTP errors and certificate errors become a dialog that names the cause and the
 * device's network state. Every callback calls the parent first, except the certificate handler,
 * which cancels instead. informar shows dialogs only in debuggable builds and uses the mostrando
 * flag so that only one is open at a time. It logs the error line and then builds the dialog on
 * the UI thread. In debug builds each finished page also gets DiagnosticLog.SONDA_JS injected.
 */
package com.evveno.app.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Convierte el "No se pudo conectar" genérico en un motivo concreto, en pantalla,
 * y registra cada página que abre el teléfono en la bitácora.
 *
 * Hereda del cliente del puente para conservar el comportamiento de Capacitor.
 *
 * Los cuadros de diálogo y la sonda sólo actúan en las compilaciones de depuración.
 */
public class DiagnosticWebViewClient extends BridgeWebViewClient {

    /**
     * Serves as the context for dialogs, toasts, system services and the debuggable check. The
     * Reintentar button can only reload when this is a BridgeActivity.
     */
    private final Activity activity;
    /**
     * True from the moment informar accepts an error until a button is pressed or the fallback
     * toast is shown. While it is true, later errors are dropped before they are logged.
     */
    private boolean mostrando = false;

    public DiagnosticWebViewClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    /** True en las compilaciones depurables. */
    public static boolean esCompilacionDeDepuracion(Context contexto) {
        // Reads FLAG_DEBUGGABLE from the application info, so the answer reflects how the app was
        // built.
        return (contexto.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onPageStarted(WebView vista, String url, Bitmap icono) {
        super.onPageStarted(vista, url, icono);
        DiagnosticLog.apunta("ABRE", url);
    }

    @Override
    public void onPageFinished(WebView vista, String url) {
        super.onPageFinished(vista, url);
        // Logging happens in every build; only the probe injection is limited to debug builds.
        DiagnosticLog.apunta("TERMINA", url);
        if (esCompilacionDeDepuracion(activity)) {
            // The null callback discards the script's return value. The probe reports back only
            // through console.error, which a chrome client's onConsoleMessage can log.
            vista.evaluateJavascript(DiagnosticLog.SONDA_JS, null);
        }
    }

    @Override
    public void onReceivedError(WebView vista, WebResourceRequest peticion, WebResourceError error) {
        super.onReceivedError(vista, peticion, error);

        // Sólo importa lo que ha fallado en la página principal; los fallos de
        // subrecursos (una imagen que no carga, etc.) no deben tirar la pantalla.
        if (!peticion.isForMainFrame()) {
            return;
        }

        // For ERROR_HOST_LOOKUP the text starts "Motivo: ERROR_HOST_LOOKUP — …", followed by the
        // numeric code, the platform description and the URL.
        int codigo = error.getErrorCode();
        informar("No se pudo conectar",
                "Motivo: " + nombreDeError(codigo) + "\nCódigo: " + codigo + "\nDetalle: "
                        + error.getDescription() + "\n\nURL: " + peticion.getUrl());
    }

    @Override
    public void onReceivedHttpError(WebView vista, WebResourceRequest peticion, WebResourceResponse respuesta) {
        super.onReceivedHttpError(vista, peticion, respuesta);
        // Uses the same main-frame filter as load errors, so a 404 on an image produces no dialog.
        if (!peticion.isForMainFrame()) {
            return;
        }
        // A 404 with reason "Not Found" gives "HTTP 404 Not Found" plus the route hint. A null or
        // empty reason leaves just a trailing space after the code.
        int estado = respuesta.getStatusCode();
        informar("El servidor respondió con error",
                "HTTP " + estado + " " + textoDeEstado(respuesta.getReasonPhrase()) + "\n"
                        + pistaHttp(estado) + "\n\nURL: " + peticion.getUrl());
    }

    @Override
    public void onReceivedSslError(WebView vista, SslErrorHandler manejador, SslError error) {
        // Se rechaza siempre: la conexión no sigue con un certificado no válido.
        manejador.cancel();
        // The parent is never called here, so its certificate handling does not run. The cancel
        // happens in every build, but the dialog appears only in debug builds.
        informar("Certificado no válido",
                "Motivo: " + nombreDeErrorSsl(error.getPrimaryError()) + "\n\nURL: " + error.getUrl()
                        + "\n\nLa conexión se cortó a propósito: seguir sin validar el certificado expondría la sesión.");
    }

    // Sólo actúa en las compilaciones de depuración y con un único cuadro a la vez.
    private void informar(String titulo, String mensaje) {
        // The isFinishing check avoids attaching a dialog to an activity that is closing.
        if (!esCompilacionDeDepuracion(activity) || mostrando || activity.isFinishing()) {
            return;
        }
        // The flag is set before posting to the UI thread, so a second error that arrives before
        // the dialog appears is already rejected.
        mostrando = true;

        // The network state is queried at the moment of the error and added only to the dialog
        // text, not to the log line.
        String mensajeCompleto =
                mensaje + "\n\nRed del dispositivo: " + estadoDeRed();

        // Newlines become " | " so the log keeps one line per error, for example "Motivo: … |
        // Código: … | Detalle: …".
        DiagnosticLog.apunta("ERROR/" + titulo, mensaje.replace("\n", " | "));

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(() -> {
            try {
                // The dialog cannot be cancelled, so it closes only through its three buttons, and
                // each one clears mostrando. Back presses or outside taps cannot leave the flag
                // stuck.
                new AlertDialog.Builder(activity)
                        .setTitle(titulo)
                        .setMessage(mensajeCompleto)
                        .setCancelable(false)
                        .setPositiveButton("Copiar", (d, w) -> {
                            copiar(mensajeCompleto);
                            mostrando = false;
                        })
                        .setNeutralButton("Reintentar", (d, w) -> {
                            mostrando = false;
                            // The reload happens only when the host is a BridgeActivity whose
                            // bridge has a WebView. Otherwise Reintentar just closes the dialog.
                            if (activity instanceof BridgeActivity) {
                                WebView vista = ((BridgeActivity) activity)
                                        .getBridge().getWebView();
                                if (vista != null) {
                                    vista.reload();
                                }
                            }
                        })
                        .setNegativeButton("Cerrar", (d, w) -> mostrando = false)
                        .show();
            } catch (Exception exception) {
                // Si no se puede montar el cuadro, al menos queda un toast: la
                // bitácora sigue estando accesible con el botón ⚑.
                Toast.makeText(activity, titulo + ": " + mensajeCompleto, Toast.LENGTH_LONG).show();
                mostrando = false;
            }
        });
    }

    /**
     * Copies the text under the label "Diagnóstico EvveNo" and confirms with a long toast. Does
     * nothing when there is no clipboard service.
     */
    private void copiar(String texto) {
        ClipboardManager portapapeles =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (portapapeles == null) {
            return;
        }
        portapapeles.setPrimaryClip(ClipData.newPlainText("Diagnóstico EvveNo", texto));
        Toast.makeText(activity, "Copiado. Pégalo en WhatsApp para enviarlo.", Toast.LENGTH_LONG).show();
    }

    private String estadoDeRed() {
        ConnectivityManager gestor =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (gestor == null) {
            return "no se pudo consultar";
        }

        // A null active network means there is no default network. This case is written in
        // capitals so it stands out in the dialog.
        Network red = gestor.getActiveNetwork();
        if (red == null) {
            return "SIN RED ACTIVA (ni wifi ni datos)";
        }

        NetworkCapabilities caps = gestor.getNetworkCapabilities(red);
        if (caps == null) {
            return "hay red activa, sin detalles disponibles";
        }

        StringBuilder estado = new StringBuilder();
        // Transports are checked in the order Wi-Fi, cellular, ethernet, so a network that reports
        // several is named by the first match.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            estado.append("Wi-Fi");
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            estado.append("datos móviles");
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            estado.append("ethernet");
        } else {
            estado.append("otro medio");
        }

        // "captive portal" es lo que se ve en aeropuertos y hoteles: hay red,
        // pero no es internet, y Android te lleva a una página de login.
        estado.append(" · ")
                .append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ? "con salida a internet" : "SIN salida a internet");
        // INTERNET means the network claims internet access, and VALIDATED means the system
        // confirmed it. So "con salida a internet · NO verificada" together points at a captive
        // portal.
        estado.append(" · ")
                .append(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ? "verificada" : "NO verificada (típico de un portal cautivo)");
        return estado.toString();
    }

    /**
     * A null or empty reason phrase becomes an empty string, so the word "null" is never printed.
     */
    private static String textoDeEstado(String texto) {
        return texto == null || texto.isEmpty() ? "" : texto;
    }

    /**
     * Hints cover 401/403, 404 and every code from 500 up. Other codes, such as 400 or redirects,
     * get an empty line.
     */
    private static String pistaHttp(int estado) {
        if (estado == 401 || estado == 403) {
            return "El servidor rechazó la petición. Suele ser una protección de despliegue activa sobre el dominio, o un cortafuegos que bloquea al navegador embebido.";
        }
        if (estado == 404) {
            return "La ruta no existe en el servidor.";
        }
        if (estado >= 500) {
            return "El fallo es del servidor, no del teléfono.";
        }
        return "";
    }

    /**
     * Codes not listed fall to the default, which sends the reader to the Detalle line with the
     * platform's description.
     */
    private static String nombreDeError(int codigo) {
        switch (codigo) {
            case WebViewClient.ERROR_HOST_LOOKUP:             return "ERROR_HOST_LOOKUP — el DNS no resolvió el dominio";
            case WebViewClient.ERROR_CONNECT:                 return "ERROR_CONNECT — el servidor rechazó la conexión";
            case WebViewClient.ERROR_TIMEOUT:                 return "ERROR_TIMEOUT — el servidor no respondió a tiempo";
            case WebViewClient.ERROR_IO:                      return "ERROR_IO — la conexión se cortó a mitad";
            case WebViewClient.ERROR_AUTHENTICATION:          return "ERROR_AUTHENTICATION — el servidor pide autenticación";
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:    return "ERROR_PROXY_AUTHENTICATION — el proxy de la red pide credenciales";
            case WebViewClient.ERROR_REDIRECT_LOOP:           return "ERROR_REDIRECT_LOOP — el servidor redirige en bucle";
            case WebViewClient.ERROR_BAD_URL:                 return "ERROR_BAD_URL — la URL está mal formada";
            case WebViewClient.ERROR_FILE_NOT_FOUND:          return "ERROR_FILE_NOT_FOUND — no existe";
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:       return "ERROR_TOO_MANY_REQUESTS — demasiadas peticiones";
            case WebViewClient.ERROR_UNSAFE_RESOURCE:         return "ERROR_UNSAFE_RESOURCE — el recurso se marcó como inseguro";
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:      return "ERROR_UNSUPPORTED_SCHEME — la URL no empieza por http/https";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:    return "ERROR_FAILED_SSL_HANDSHAKE — no se pudo negociar el cifrado";
            default:                                          return "sin constante propia — mira la línea 'Detalle'";
        }
    }

    /**
     * Only the primary error is named. Values not listed give the generic text.
     */
    private static String nombreDeErrorSsl(int codigo) {
        switch (codigo) {
            case SslError.SSL_NOTYETVALID:  return "el certificado aún no es válido";
            case SslError.SSL_EXPIRED:      return "el certificado ha caducado";
            case SslError.SSL_IDMISMATCH:   return "el certificado es de otro dominio";
            case SslError.SSL_UNTRUSTED:    return "la autoridad del certificado no es de confianza";
            case SslError.SSL_DATE_INVALID: return "la fecha del certificado no es válida (revisa la hora del teléfono)";
            default:                        return "certificado no válido";
        }
    }
}
