package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.EcosPlugin;

/** Wires the module - the only coupling point the broader plugin sees. */
public final class ArenaModule {

    private ArenaModule() {}

    // lazily rebuilt whenever a different plugin instance asks for it
    private static ArenaIo io;
    private static EcosPlugin ioPlugin;

    /**
     * One shared ArenaIo per plugin instance; a different instance, for example after a reload,
     * gets a new one.
     */
    private static synchronized ArenaIo io(EcosPlugin plugin) {
        if (io == null || ioPlugin != plugin) {
            io = new ArenaIo(plugin);
            ioPlugin = plugin;
        }
        return io;
    }

    public static ArenaRegistry registry(EcosPlugin plugin) {
        // This is assigned outside the lock. The next snapshots() or porter() call builds a new
        // ArenaIo, so services created later use a different thread than earlier ones.
        io = null;                                  // the next lookup creates a fresh I/O thread
        return new ArenaRegistryImpl(plugin);
    }
    public static SnapshotService snapshots(EcosPlugin plugin) { return new SnapshotServiceImpl(plugin, io(plugin)); }
    public static ArenaPorter porter(EcosPlugin plugin) { return new ArenaPorterImpl(plugin, io(plugin)); }
    public static ExampleInstaller examples(EcosPlugin plugin) { return new ExampleInstallerImpl(plugin); }
}
