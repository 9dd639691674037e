/*
 * Sets up the app's single Capacitor activity: it registers the native plugins, keeps the screen
 * on, accepts cookies and picks the WebView clients according to whether this is a debug build.
 * Debug builds get the diagnostic web and chrome clients, a log entry and the diagnostic button;
 * other builds get the recovery client and the camera chrome client. Downloads started in the
 * WebView are handed to the system DownloadManager along with the page's cookies, and cookies are
 * flushed to storage each time the activity pauses.
 */
package com.evveno.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.evveno.app.camara.CamaraChromeClient;
import com.evveno.app.diagnostics.DiagnosticChromeClient;
import com.evveno.app.diagnostics.DiagnosticLog;
import com.evveno.app.diagnostics.DiagnosticWebViewClient;
import com.evveno.app.diagnostics.RecoveryWebViewClient;
import com.evveno.app.printer.ThermalPrinterPlugin;
import com.evveno.app.system.SystemPlugin;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which sets up the bridge that the rest of
		// this method reads.
		registerPlugin(ThermalPrinterPlugin.class);
		registerPlugin(SystemPlugin.class);
		super.onCreate(savedInstanceState);
        // Mantiene la pantalla encendida mientras la actividad está visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CookieManager.getInstance().setAcceptCookie(true);

        // Una compilación de depuración activa el diagnóstico. La de entrega
        // usa el cliente de recuperación y el de cámara.
        if (DiagnosticWebViewClient.esCompilacionDeDepuracion(this)) {
            // Lets a desktop debugger inspect the WebView contents; this is turned on only in the
            // debug branch.
            WebView.setWebContentsDebuggingEnabled(true);
            bridge.setWebViewClient(new DiagnosticWebViewClient(bridge, this));
            WebView webView = bridge.getWebView();
			if (webView != null) {
                webView.setWebChromeClient(new DiagnosticChromeClient(bridge));
			}
            DiagnosticLog.apunta("ARRANQUE", "diagnóstico activo");
            DiagnosticLog.montaBoton(this);
        } else {
            bridge.setWebViewClient(new RecoveryWebViewClient(bridge, this));
            WebView webView = bridge.getWebView();
			if (webView != null) {
				webView.setWebChromeClient(new CamaraChromeClient(bridge));
			}
        }

		// The media setting and download handling apply to both branches, so the WebView is
		// fetched again outside the if.
		WebView webView = bridge.getWebView();
		if (webView != null) {
			// Lets pages start audio or video without a user tap.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			setupDownloads(webView);
		}
	}

	/**
	 * Gestiona las descargas iniciadas por la WebView. Se delega al
	 * DownloadManager del sistema, que guarda el archivo en la carpeta de
	 * descargas del almacenamiento externo propio de la app.
	 */
	private void setupDownloads(WebView webView) {
		// Each download is queued on its own, and any exception from parsing, header setup or
		// enqueue ends in the long failure toast instead of propagating.
		webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
			try {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// Conserva la sesión enviando las cookies de la URL descargada.
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) {
					request.addRequestHeader("Cookie", cookie);
				}
				if (userAgent != null) {
					request.addRequestHeader("User-Agent", userAgent);
				}
				// The name is derived from Content-Disposition, the URL and the MIME type, and it
				// serves as both the notification title and the saved file's name.
				String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
				request.setTitle(fileName);
				request.setMimeType(mimeType);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// Carpeta privada de la app en almacenamiento externo: no requiere
				// permisos de almacenamiento.
				request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
				DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				// getSystemService may return null; throwing here sends control to the catch, so
				// the user sees the failure toast.
				if (dm == null) {
					throw new IllegalStateException("Sin gestor de descargas");
				}
				dm.enqueue(request);
                Toast.makeText(this, "Descargando " + fileName + "…", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
                Toast.makeText(this, "No se pudo iniciar la descarga.", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes in-memory cookies to persistent storage, so the session survives if the process
		// is killed while in the background.
		CookieManager.getInstance().flush();
	}
}
