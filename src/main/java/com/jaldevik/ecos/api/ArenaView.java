/*
 * Exposes an arena's id, display name, enabled flag, mode ids and world name.
 */
package com.jaldevik.ecos.api;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** Read-only snapshot of a registered arena definition. */
public interface ArenaView {

    String id();

    Component displayName();

    boolean enabled();

    Set<String> modes();

    String worldName();
}
