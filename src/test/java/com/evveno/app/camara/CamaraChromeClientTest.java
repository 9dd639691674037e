/*
 * Drives CamaraChromeClient directly with fake page permission requests and simulated answers to
 * Android's permission dialog. Each test starts a release MainActivity and takes the chrome client
 * from its WebView. pide hands a Pedido to onPermissionRequest, and responde feeds
 * onRequestPermissionsResult with the permissions of the last dialog. The tests expect requests
 * that arrive while a dialog is open to share its one answer, requests from another origin to be
 * denied, cancelled requests to be left alone, and a settings dialog to be offered once after a
 * refusal without rationale.
 */
package com.evveno.app.camara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import com.evveno.app.MainActivity;
import com.evveno.app.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CamaraChromeClientTest {

    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private MainActivity activity;
    private CamaraChromeClient cliente;

    @Before
    public void arranca() {
        activity = MainActivityTest.start(false);
        // The cast only holds because a release start installs CamaraChromeClient as the WebView's
        // chrome client.
        cliente = (CamaraChromeClient) shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    }

    @Test
    public void queuedRequestsAreGrantedByOneAndroidAnswer() {
        Pedido primero = pide("https://localhost", VIDEO);
        PermissionsRequest dialogo = shadowOf(activity).getLastRequestedPermission();
        Pedido segundo = pide("https://localhost", VIDEO);

        // The second request is queued behind the open dialog: assertSame shows that no second
        // Android dialog was requested.
        assertSame(dialogo, shadowOf(activity).getLastRequestedPermission());
        // A video-only request asks for CAMERA alone; RECORD_AUDIO is added only when audio
        // capture is requested, as the refusal test shows.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, dialogo.requestedPermissions);
        responde(true);
        assertArrayEquals(new String[] {VIDEO}, primero.concedidos);
        assertArrayEquals(new String[] {VIDEO}, segundo.concedidos);
    }

    @Test
    public void foreignOriginIsDeniedAndHeldPermissionsGrantOnlyWhatIsAllowed() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        assertTrue(pide("https://otro.example", VIDEO).denegado);
        // MIDI sysex is not granted, so the granted array holds only video and audio, in the order
        // they were requested.
        Pedido propio = pide("https://localhost", VIDEO, AUDIO, PermissionRequest.RESOURCE_MIDI_SYSEX);
        assertArrayEquals(new String[] {VIDEO, AUDIO}, propio.concedidos);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusalDeniesTheQueueExceptCancelledRequests() {
        Pedido primero = pide("https://localhost", VIDEO, AUDIO);
        Pedido cancelado = pide("https://localhost", VIDEO);
        // Cancelling the second request after it is queued leaves the dialog asking for both
        // permissions from the first request.
        cliente.onPermissionRequestCanceled(cancelado);

        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        responde(false);
        assertTrue(primero.denegado);
        // A cancelled request is neither granted nor denied, so denegado stays false.
        assertFalse(cancelado.denegado);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsAreOfferedOnceAfterALaterRefusalWithoutRationale() {
        // Expected sequence: a refusal without rationale shows no settings offer, a refusal with
        // rationale shows none either, and a refusal without rationale after that offers settings;
        // one further refusal brings no new dialog.
        pide("https://localhost", VIDEO);
        responde(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        pide("https://localhost", VIDEO);
        responde(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        pide("https://localhost", VIDEO);
        responde(false);
        AlertDialog ajustes = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so that getNextStartedActivity returns the intent the button starts and not one
        // started earlier.
        shadowOf(activity).clearNextStartedActivities();
        ajustes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent abierto = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, abierto.getAction());
        // The settings screen is opened for this app, through a package URI built from its package
        // name.
        assertEquals(Uri.fromParts("package", "com.evveno.app", null), abierto.getData());

        pide("https://localhost", VIDEO);
        responde(false);
        assertSame(ajustes, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameOriginMeansHttpsSameHostAndPort() {
        Uri local = Uri.parse("https://localhost");
        // Expected rules: the scheme must be https, scheme and host compare without case, and port
        // 443 equals no port. 8443, another host and plain http all fail, even when http is
        // compared with itself.
        assertTrue(CamaraChromeClient.mismoOrigen(Uri.parse("HTTPS://LocalHost:443"), local));
        assertFalse(CamaraChromeClient.mismoOrigen(Uri.parse("https://localhost:8443"), local));
        assertFalse(CamaraChromeClient.mismoOrigen(Uri.parse("https://otro.example"), local));
        assertFalse(CamaraChromeClient.mismoOrigen(Uri.parse("http://localhost"), Uri.parse("http://localhost")));
    }

    /**
     * Returns the Pedido so the test can read how the client decided it.
     */
    private Pedido pide(String origen, String... recursos) {
        Pedido pedido = new Pedido(Uri.parse(origen), recursos);
        cliente.onPermissionRequest(pedido);
        return pedido;
    }

    /** Android's answer to the last permission dialog, granting the camera or not. */
    private void responde(boolean concedida) {
        PermissionsRequest dialogo = shadowOf(activity).getLastRequestedPermission();
        // Java fills a new int array with zeros, and PERMISSION_GRANTED is 0, so a grant needs no
        // fill. Granting on the shadow application as well makes later permission checks agree
        // with the answer.
        int[] resultados = new int[dialogo.requestedPermissions.length];
        if (concedida) {
            shadowOf(activity.getApplication()).grantPermissions(dialogo.requestedPermissions);
        } else {
            Arrays.fill(resultados, PackageManager.PERMISSION_DENIED);
        }
        // Passes back the request code the client used, so the activity can route the answer to
        // it.
        activity.onRequestPermissionsResult(dialogo.requestCode, dialogo.requestedPermissions, resultados);
    }

    /** A page's request that records how it was decided. */
    private static final class Pedido extends PermissionRequest {
        private final Uri origen;
        private final String[] recursos;
        String[] concedidos;
        boolean denegado;

        Pedido(Uri origen, String[] recursos) {
            this.origen = origen;
            this.recursos = recursos;
        }

        @Override
        public Uri getOrigin() {
            return origen;
        }

        @Override
        public String[] getResources() {
            return recursos;
        }

        @Override
        public void grant(String[] recursosConcedidos) {
            concedidos = recursosConcedidos;
        }

        @Override
        public void deny() {
            denegado = true;
        }
    }
}
