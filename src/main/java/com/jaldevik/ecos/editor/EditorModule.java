package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;

import java.io.File;

/** Builds the editor services. */
public final class EditorModule {

    private EditorModule() {}

    /** Builds the editor service. */
    public static EditorService editor(EcosPlugin plugin) {
        return new EditorServiceImpl(plugin);
    }

    /** Builds the arena validator. */
    public static ArenaValidator validator(EcosPlugin plugin) {
        return new ArenaValidatorImpl(plugin);
    }

    // One shared test-record instance, tied to the plugin that created it.
    private static TestRecords records;
    private static EcosPlugin recordsOwner;

    /** The shared test records, loaded from {@code editor/tests.yml} in the plugin's data folder. Reloaded when asked for by a
     * different plugin instance.*/
    static synchronized TestRecords testRecords(EcosPlugin plugin) {
        // Another plugin instance, such as one created after a reload, gets fresh records read
        // from its own data folder; the previous instance's records are dropped.
        if (records == null || recordsOwner != plugin) {
            records = new TestRecords(new File(new File(plugin.getDataFolder(), "editor"), "tests.yml"), plugin.getLogger());
            records.load();
            recordsOwner = plugin;
        }
        return records;
    }
}
