package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;

/** Public entrypoint into the replay engine. */
public final class ReplayModule {

    private static ReplayService service;

    private ReplayModule() {}

    /** Replay singleton for this plugin. */
    public static synchronized ReplayService service(EcosPlugin plugin) {
        // A call with a different plugin instance replaces the cached service. The old one is not
        // shut down here.
        if (service == null || service.plugin() != plugin) {
            service = new ReplayService(plugin);
        }
        return service;
    }

    /** Factory that creates one controller per game. */
    public static EchoControllerFactory controllers(EcosPlugin plugin) {
        ReplayService s = service(plugin);
        // The method reference binds to this service, so factories already handed out keep using
        // it after a replacement.
        return s::newController;
    }

    /** The service that registers the replay listeners. */
    public static EcosService listeners(EcosPlugin plugin) {
        return service(plugin);
    }
}
