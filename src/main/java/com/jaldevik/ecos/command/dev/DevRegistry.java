/*
 * Builds the fixed, immutable list of dev modules, each constructed with the shared plugin;
 * DevCommands registers them in this order, so the list also sets the order of the help listing.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;

import java.util.List;

/** Builds the dev modules. */
public final class DevRegistry {

    private DevRegistry() {
    }

    public static List<DevCommand> all(EcosPlugin plugin) {
        return List.of(
                new CoreDev(plugin),
                new RecordDev(plugin),
                new BodyDev(plugin),
                new ReplayDev(plugin),
                new ArenaDev(plugin),
                new MechanismDev(plugin),
                new EditorDev(plugin),
                new GameDev(plugin),
                new ModeDev(plugin),
                new UiDev(plugin),
                new StatsDev(plugin),
                new PlatformDev(plugin)
        );
    }
}
