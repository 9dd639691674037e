/*
 * Extends the camera chrome client so that every console message, received page title and
 * completed load is also written to DiagnosticLog. Each override still hands the event to the
 * parent class.
 */
package com.evveno.app.diagnostics;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.evveno.app.camara.CamaraChromeClient;

/**
 * Añade el registro de la consola, el título y el fin de carga por encima de
 * CamaraChromeClient, y copia cada mensaje de la web a la bitácora.
 */
public class DiagnosticChromeClient extends CamaraChromeClient {

    public DiagnosticChromeClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage mensaje) {
        String nivel = mensaje.messageLevel() == null ? "LOG" : mensaje.messageLevel().name();
        String origen = mensaje.sourceId() == null ? "" : mensaje.sourceId();
        // Long source ids keep only their last 60 characters, behind an ellipsis, so a log line
        // stays short.
        if (origen.length() > 60) {
            origen = "…" + origen.substring(origen.length() - 60);
        }
        // The location suffix is added only when a source id exists, giving for example "
        // (app.js:12)".
        DiagnosticLog.apunta("CONSOLA/" + nivel, mensaje.message()
                + (origen.isEmpty() ? "" : "  (" + origen + ":" + mensaje.lineNumber() + ")"));
        // The result comes from the parent, so logging never changes how the message is handled.
        return super.onConsoleMessage(mensaje);
    }

    @Override
    public void onReceivedTitle(WebView vista, String titulo) {
        super.onReceivedTitle(vista, titulo);
        DiagnosticLog.apunta("TITULO", titulo == null ? "(vacío)" : titulo);
    }

    @Override
    public void onProgressChanged(WebView vista, int progreso) {
        super.onProgressChanged(vista, progreso);
        // Only the final value of 100 is logged, not the progress steps before it.
        if (progreso == 100) {
            DiagnosticLog.apunta("CARGA", "100% — " + vista.getUrl());
        }
    }
}
