/*
 * Stand-in for the host's WebView provider, which Robolectric lacks: there
 * ServiceWorkerController.getInstance() throws, yet Capacitor's bridge asks it for the controller
 * to route service worker requests. No service worker runs under Robolectric, so the controller
 * handed out has nothing to route. Listed under shadows= in robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
