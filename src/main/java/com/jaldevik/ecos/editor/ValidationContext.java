/*
 * Gives the arena checks a narrow view of the server, so they can ask about worlds, mode settings,
 * other arenas, test runs and blocks without touching the server themselves.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;

import java.util.Collection;
import java.util.List;

import org.bukkit.Material;

/** What the arena checks ask of the server: worlds, config defaults, other arenas and test runs. */
public interface ValidationContext {

    boolean worldLoaded(String world);

    /**
     * Whether a saved snapshot exists for the arena.
     */
    boolean snapshotExists(Arena arena);

    /** The region size limit in blocks; 0 or less means no limit. */
    long maxRegionBlocks();

    /**
     * Player limits and round count for the named mode; modeKnown tells whether the mode exists at
     * all.
     */
    int modeMinPlayers(String mode);

    int modeMaxPlayers(String mode);

    int modeRounds(String mode);

    /** Spawns each war team needs, at least 1. */
    int teamSize();

    /** The war teams, lowercase, never empty. */
    List<String> teams();

    boolean modeKnown(String mode);

    /** Every registered arena, for the overlap check. */
    Collection<Arena> arenas();

    /** The last test run of the arena, or null. */
    TestRecords.Entry lastTest(String arenaId);

    /** The fingerprint a test run is recorded with. */
    String hash(Arena arena);

    /** The block type there, or null when it cannot be read now; the check is then skipped. */
    Material blockAt(String world, int x, int y, int z);

    /** Columns of the region open to the sky, or -1 when the scan did not run. */
    int openRoofColumns(Arena arena);
}
