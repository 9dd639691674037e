/*
 * Keeps a bounded, process-wide list of timestamped event lines in memory, which the other
 * diagnostics classes append to. The list is shown as text in a dialog opened from a floating
 * button. apunta and texto are synchronized on the class, so callbacks from different threads
 * never interleave their changes to the deque. SONDA_JS, once evaluated in a page, sends page
 * errors and page state through console.error, so they come back through a chrome client's console
 * hook.
 */
package com.evveno.app.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Bitácora de diagnóstico de la app.
 *
 * Guarda en memoria los últimos eventos de la web —las páginas que se abren,
 * los errores de carga y la consola de JavaScript— y los muestra en un cuadro
 * que se copia al portapapeles con un toque.
 *
 * La bitácora no se manda a ningún sitio sola: hay que pulsar Copiar.
 */
public final class DiagnosticLog {

    // Tope para que un fallo que se repite no se coma la memoria del teléfono.
    private static final int MAXIMO = 200;
    /**
     * The oldest entries sit at the head. apunta removes from the head and appends at the tail, so
     * at most MAXIMO lines survive.
     */
    private static final Deque<String> LINEAS = new ArrayDeque<>();
    /**
     * Zero means nothing has been logged yet. The first apunta call sets this value, so times are
     * relative to the first event, not to app start.
     */
    private static long inicio = 0L;

    private DiagnosticLog() {}

    public static synchronized void apunta(String tipo, String detalle) {
        if (inicio == 0L) {
            inicio = System.currentTimeMillis();
        }
        // This is elapsed milliseconds since the first entry. The first line always shows 0, and a
        // line logged 1234 ms later reads "[ 1234 ms] TIPO: detalle".
        long milisegundos = System.currentTimeMillis() - inicio;
        // The oldest line is removed before the new one is added, so the size never exceeds 200.
        // The 201st call drops the first line and then appends.
        if (LINEAS.size() >= MAXIMO) {
            LINEAS.removeFirst();
        }
        LINEAS.addLast(String.format("[%5d ms] %s: %s", milisegundos, tipo, detalle));
    }

    /**
     * Returns a snapshot of the lines joined with newlines, or a placeholder when the list is
     * empty, so the dialog never shows a blank message.
     */
    public static synchronized String texto() {
        if (LINEAS.isEmpty()) {
            return "(sin eventos registrados)";
        }
        return String.join("\n", LINEAS);
    }

    /**
     * Sonda diagnóstica que se inyecta en la página cargada.
     *
     * Registra con console.error para que cada evento llegue a onConsoleMessage
     * y acabe en la bitácora.
     */
    public static final String SONDA_JS =
            "(function(){"
            + "  if (window.__nexoSonda) return; window.__nexoSonda = 1;"
            + "  var m = function(t, d){ try { console.error('[NEXO ' + t + '] ' + d); } catch(e){} };"
            // Errores que la web lanza ella sola, sin estar pidiendo nada.
            + "  window.addEventListener('error', function(e){"
            + "    m('JS', (e.message||'?') + ' @ ' + (e.filename||'?') + ':' + (e.lineno||0));"
            + "  }, true);"
            + "  window.addEventListener('unhandledrejection', function(e){"
            + "    m('PROMESA', String((e.reason && (e.reason.stack || e.reason.message)) || e.reason));"
            + "  });"
            // Estado de la página en el momento de inyectar la sonda.
            + "  m('RUTA', location.href);"
            + "  m('TITULO', document.title);"
            + "  m('CUERPO', (document.body ? document.body.innerText : '').slice(0,300));"
            + "})();";

    /**
     * Pinta el botón flotante diminuto. Se añade encima del contenido de la
     * actividad, así que no depende de la web.
     */
    public static void montaBoton(final Activity actividad) {
        // The button sits inside a full-size FrameLayout that is laid over the activity's existing
        // content. Tapping it opens the log dialog.
        Button boton = new Button(actividad);
        boton.setText("\u2691");
        boton.setTextSize(16);
        boton.setAllCaps(false);
        boton.setTextColor(Color.WHITE);
        boton.setBackgroundColor(Color.parseColor("#CC0F172A"));
        boton.setPadding(0, 0, 0, 0);
        boton.setOnClickListener(v -> muestra(actividad));

        // Sizes convert dp to pixels using screen density. At density 2.0 the button is 88 px
        // square, the margin is 16 px, and the top margin is 96 px (six margins).
        int tamano = (int) (44 * actividad.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams parametros =
                new FrameLayout.LayoutParams(tamano, tamano, Gravity.TOP | Gravity.END);
        int margen = (int) (8 * actividad.getResources().getDisplayMetrics().density);
        parametros.setMargins(margen, margen * 6, margen, margen);

        FrameLayout raiz = new FrameLayout(actividad);
        raiz.addView(boton, parametros);
        // Each call adds another overlay layer on top of the content view.
        actividad.addContentView(raiz, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void muestra(Activity actividad) {
        // The text is captured once, so the dialog and the copied clip show the same snapshot even
        // if new events arrive while the dialog is open.
        final String texto = texto();
        try {
            new AlertDialog.Builder(actividad)
                    .setTitle("Diagnóstico EvveNo")
                    .setMessage(texto)
                    .setPositiveButton("Copiar", (d, w) -> {
                        ClipboardManager portapapeles =
                                (ClipboardManager) actividad.getSystemService(Context.CLIPBOARD_SERVICE);
                        // If there is no clipboard service, the Copy button just closes the dialog
                        // and shows no toast.
                        if (portapapeles != null) {
                            portapapeles.setPrimaryClip(ClipData.newPlainText("Diagnóstico EvveNo", texto));
                            Toast.makeText(actividad, "Copiado. Pégalo en WhatsApp para enviarlo.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cerrar", null)
                    .show();
        } catch (Exception exception) {
            // Si el cuadro no se puede montar, al menos se lee.
            Toast.makeText(actividad, texto, Toast.LENGTH_LONG).show();
        }
    }
}
