package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Starts, at the end of the app's start, the services that run whenever the app runs: the link to
 * a paired watch when a watch companion app is installed (Aplicacion.startWearableServices).
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void startServices() {
        Aplicacion.instance.startWearableServices();
    }
}
