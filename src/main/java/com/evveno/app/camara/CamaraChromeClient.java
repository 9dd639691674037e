/*
 * Decides WebView camera requests. Requests without video capture go to the Capacitor parent, and
 * requests from a foreign origin are denied. Own-origin requests are granted at once when the
 * Android permissions are already held. Otherwise the request joins a shared pending queue and one
 * Android permission dialog is launched through an activity-result launcher; its callback drains
 * the whole queue, granting or denying each request against the permissions held at that moment. A
 * SharedPreferences flag records that permission was asked before, so a later refusal with no
 * rationale leads to a single dialog offering the app's settings screen.
 */
package com.evveno.app.camara;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Concede la cámara a la WebView de Capacitor solo para el origen propio,
 * pidiendo el permiso de Android cuando hace falta y ofreciendo abrir los
 * Ajustes de la app si el permiso quedó bloqueado.
 */
public class CamaraChromeClient extends BridgeWebChromeClient {

    private static final String TAG = "NexoCamara";

    private static final String PREFS = "nexo_camara";
    /**
     * Read and then set to true just before each dialog launch, so the first launch ever sees
     * false.
     */
    private static final String PREF_YA_PEDIDO = "camara_pedida";
	/**
	 * Being static, it limits the settings dialog to once per process across all instances;
	 * nothing in this class sets it back to false.
	 */
	private static boolean ajustesOfrecidos = false;

    private final Bridge bridge;

    /**
     * Pedidos de la cámara detenidos mientras se pide el permiso; cada uno se
     * decide cuando Android responde.
     */
    private final List<PermissionRequest> pendientes = new ArrayList<>();

    /** Verdadero mientras el sistema muestra el diálogo de permiso. */
    private boolean solicitando = false;

    /**
     * Indica si el permiso ya se había pedido antes. Si está denegado y el
     * sistema no volverá a mostrar el diálogo, se ofrecerá abrir los Ajustes.
     */
    private boolean yaPedidoAntes = false;

    /**
     * Registered in the constructor with alResponderAndroid as its callback, which receives the
     * map of permission results.
     */
    private final ActivityResultLauncher<String[]> pedirPermisos;

    public CamaraChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.pedirPermisos = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::alResponderAndroid
        );
    }

    @Override
    public void onPermissionRequest(PermissionRequest peticion) {
        // A request for the microphone only, with no video capture, passes through to the parent
        // unchanged.
        if (!contiene(peticion.getResources(), PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            super.onPermissionRequest(peticion);
            return;
        }

        Uri origen = peticion.getOrigin();
        if (!esOrigenPropio(origen)) {
            // Un origen ajeno nunca recibe la cámara.
            registrar("Cámara denegada a un origen ajeno: " + origen, null);
            peticion.deny();
            return;
        }

        // Grants only video capture, plus audio when it was requested, not every resource named in
        // the request.
        if (tienePermisos(peticion)) {
            peticion.grant(recursosConcedibles(peticion));
            return;
        }

        // Sin permiso: se deja el pedido pendiente y se solicita una sola vez.
        // Si ya había uno en curso, este aguarda en la misma cola.
        synchronized (pendientes) {
            // The check and the set happen under the same lock, so only the first request of a
            // burst launches a dialog. For example, if three requests arrive with no dialog open,
            // the first sets solicitando and continues, and the other two only queue up and are
            // resolved by the same callback.
            pendientes.add(peticion);
            if (solicitando) {
                return;
            }
            solicitando = true;
        }

        // Recordar si ya se había pedido permite ofrecer los Ajustes en lugar
        // de un diálogo que el sistema ya no mostrará.
        SharedPreferences prefs = bridge.getActivity()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The stored value is read before being overwritten with true, so yaPedidoAntes is false
        // on the first request ever and true on every later one.
        yaPedidoAntes = prefs.getBoolean(PREF_YA_PEDIDO, false);
        prefs.edit().putBoolean(PREF_YA_PEDIDO, true).apply();

        List<String> permisos = new ArrayList<>();
        permisos.add(Manifest.permission.CAMERA);
        // The permission list comes from this request alone; requests queued behind it are
        // resolved against whatever this dialog ends up granting.
        if (contiene(peticion.getResources(), PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permisos.add(Manifest.permission.RECORD_AUDIO);
        }

        try {
            pedirPermisos.launch(permisos.toArray(new String[0]));
        } catch (RuntimeException e) {
            // Si Android no puede iniciar la solicitud, los pedidos se resuelven
            // con los permisos actuales.
            registrar("No se pudo pedir el permiso de cámara", e);
            // A null map is acceptable because the callback never reads it and checks the live
            // permission state instead.
            alResponderAndroid(null);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest peticion) {
        // La página canceló el pedido: se quita de la cola.
        synchronized (pendientes) {
            // Removing a request keeps it out of the next batch; if it was already copied into a
            // batch, the catch in alResponderAndroid covers it.
            pendientes.remove(peticion);
        }
        super.onPermissionRequestCanceled(peticion);
    }

    private void alResponderAndroid(@Nullable Map<String, Boolean> respuestas) {
        List<PermissionRequest> lote;
        synchronized (pendientes) {
            // The queue is copied and cleared, and solicitando is reset, all under the lock, so
            // requests arriving while the loop runs start a fresh dialog instead of joining a
            // batch that is already being resolved.
            lote = new ArrayList<>(pendientes);
            pendientes.clear();
            solicitando = false;
        }

        // This reads the actual permission state rather than the result map.
        boolean camaraConcedida = concedido(Manifest.permission.CAMERA);

        for (PermissionRequest pedido : lote) {
            try {
                if (tienePermisos(pedido)) {
                    pedido.grant(recursosConcedibles(pedido));
                } else {
                    pedido.deny();
                }
            } catch (IllegalStateException ya) {
                // La página canceló el pedido mientras se mostraba el diálogo.
            }
        }

        if (!camaraConcedida) {
            ofrecerAjustesSiBloqueado();
        }
    }

    private void ofrecerAjustesSiBloqueado() {
        Activity actividad = bridge.getActivity();
        // Nothing is shown without a live activity or once the dialog has already been offered.
        if (actividad == null || actividad.isFinishing() || ajustesOfrecidos) return;

        // Solo si antes se había pedido y ahora no se muestra nada (negado con
        // "no volver a preguntar"). Primera vez, o con razón que explicar, no
        // conviene saltar a los Ajustes.
        if (!yaPedidoAntes
            || ActivityCompat.shouldShowRequestPermissionRationale(actividad, Manifest.permission.CAMERA)) {
            return;
        }
        // Example: on the first refusal yaPedidoAntes is false, so it returns. On a later refusal
        // made with "don't ask again", yaPedidoAntes is true and no rationale is due, so the flag
        // is set and the dialog appears.
        ajustesOfrecidos = true;
        mostrarDialogoAjustes(actividad);
    }

    /** Ofrece abrir los Ajustes de la app para reactivar el permiso. */
    protected void mostrarDialogoAjustes(Activity actividad) {
        // Posted to the UI thread, where dialogs must be built and shown.
        actividad.runOnUiThread(() -> new AlertDialog.Builder(actividad)
            .setTitle("Cámara desactivada para EvveNo")
            .setMessage("Para leer códigos de barras con la cámara, activa el permiso de Cámara en los Ajustes de la app. Mientras tanto puedes escribir el código o usar un lector USB o Bluetooth.")
            .setPositiveButton("Abrir ajustes", (d, w) -> {
                try {
                    Intent ajustes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", actividad.getPackageName(), null));
                    ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actividad.startActivity(ajustes);
                } catch (RuntimeException e) {
                    registrar("No se pudieron abrir los ajustes de la app", e);
                }
            })
            .setNegativeButton("Ahora no", (d, w) -> d.dismiss())
            .show());
    }

    protected void registrar(String mensaje, @Nullable Throwable e) {
        if (e == null) {
            Log.w(TAG, mensaje);
        } else {
            Log.e(TAG, mensaje, e);
        }
    }

    /**
     * Autoriza únicamente el origen propio: la URL del servidor configurada en
     * el puente o el origen local de Capacitor. Un origen ajeno se deniega.
     */
    boolean esOrigenPropio(Uri origen) {
        if (origen == null) return false;

        String urlServidor = bridge.getServerUrl();
		if (urlServidor != null && mismoOrigen(origen, Uri.parse(urlServidor)))
			return true;

        // Built without a port, so for HTTPS the comparison treats it as 443.
        Uri origenLocal = Uri.parse(bridge.getScheme() + "://" + bridge.getHost());

		return mismoOrigen(origen, origenLocal);
	}

	/**
	 * Compara esquema, anfitrión y puerto; solo se acepta HTTPS, donde un
	 * puerto faltante es 443.
	 */
	static boolean mismoOrigen(Uri a, Uri b) {
		if (a == null || b == null) return false;

		// Lowercasing makes the comparison case-insensitive, and a null part becomes "".
		String esquemaA = minusculas(a.getScheme()), esquemaB = minusculas(b.getScheme());
		String hostA = minusculas(a.getHost()), hostB = minusculas(b.getHost());

		// An empty scheme or host on a is rejected here; an empty part on b then fails the
		// equality test.
		if (esquemaA.isEmpty() || hostA.isEmpty())
			return false;
        if (!esquemaA.equals(esquemaB) || !hostA.equals(hostB))
			return false;

		if ("https".equals(esquemaA))
			return puerto(a) == puerto(b);

		return false;
	}

	private static int puerto(Uri uri) {
		int valor = uri.getPort();
        return valor == -1 ? 443 : valor;
	}

	private static String minusculas(String texto) {
		if (texto == null) return "";
        return texto.toLowerCase(Locale.ROOT);
    }

    private boolean concedido(String permiso) {
        AppCompatActivity actividad = bridge.getActivity();
        // Returns false when there is no activity to check against.
        return actividad != null
            && ContextCompat.checkSelfPermission(actividad, permiso)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean tienePermisos(PermissionRequest peticion) {
        if (!concedido(Manifest.permission.CAMERA)) return false;
        // Audio permission is required only when the request also asks for audio capture.
        return !contiene(peticion.getResources(), PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            || concedido(Manifest.permission.RECORD_AUDIO);
    }

    private static String[] recursosConcedibles(PermissionRequest peticion) {
        List<String> recursos = new ArrayList<>();
        recursos.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        if (contiene(peticion.getResources(), PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            recursos.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }
        return recursos.toArray(new String[0]);
    }

    private static boolean contiene(@Nullable String[] lista, String buscado) {
        // A null resource array counts as not containing the resource.
        if (lista == null) return false;
        for (String recurso : lista) {
            if (buscado.equals(recurso)) return true;
        }
        return false;
    }
}
