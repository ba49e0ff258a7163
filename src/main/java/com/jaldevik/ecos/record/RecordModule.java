/*
 * Creates the RecordingService the plugin uses; each call returns a new RecordingServiceImpl.
 */
package com.jaldevik.ecos.record;

import com.jaldevik.ecos.EcosPlugin;

/** Fabryka {@link RecordingService}. */
public final class RecordModule {

    private RecordModule() {
    }

    public static RecordingService recordingService(final EcosPlugin plugin) {
        return new RecordingServiceImpl(plugin);
    }
}
