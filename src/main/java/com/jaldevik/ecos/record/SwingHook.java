package com.jaldevik.ecos.record;

import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/** The port's dedicated swing listener, created by class name on Paper. */
public interface SwingHook extends Listener {
    /**
     * The fully qualified name allows the Paper class to be loaded by name only.
     */
    String PAPER = "com.jaldevik.ecos.platform.paper.record.PaperSwingListener";

    /**
     * The sink receives the player and a boolean for each swing.
     */
    void target(BiConsumer<Player, Boolean> sink);
}
