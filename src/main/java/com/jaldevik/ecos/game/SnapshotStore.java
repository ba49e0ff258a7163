package com.jaldevik.ecos.game;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Keeps the players' recovery snapshots, in memory and as files in a folder:
 * captures them before a game, gives them back afterwards, and restores copies
 * still waiting on disk when a player logs in.
 */
final class SnapshotStore {

    private final File folder;
    private final Logger logger;
    /** Result of a pending restore. */
    enum Pending { NONE, RESTORED, TOO_OLD, CORRUPT, FAILED }

    /**
     * One copy per player; an entry here means the copy is part of the running session.
     */
    private final Map<UUID, PlayerSnapshot> memory = new ConcurrentHashMap<>();

    SnapshotStore(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    File folder() {
        return folder;
    }

    /** True when there is a copy to give back, in memory or as a file. */
    boolean has(UUID uuid) {
        // A file alone is enough, for example one left from a previous run.
        return memory.containsKey(uuid) || PlayerSnapshot.fileFor(folder, uuid).isFile();
    }

    /**
     * Captures and saves the player's inventory before a game. True only when
     * the copy was written; otherwise the player should not be let in.
     */
    boolean capture(Player player) {
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can't create " + folder);
            }
            // A file without a matching in-memory copy is an older snapshot that was
            // never given back; it must not be overwritten.
            File file = PlayerSnapshot.fileFor(folder, player.getUniqueId());
            // A file that is already in memory comes from this session and may be replaced.
            if (file.isFile() && !memory.containsKey(player.getUniqueId())) {
                throw new IOException("an older copy is still waiting in " + file.getName());
            }
            PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
            snapshot.save(file);
            // The copy goes into memory only after the file is written, so memory never holds a
            // copy that is not on disk.
            memory.put(player.getUniqueId(), snapshot);
            return true;
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not save the inventory of " + player.getName()
                    + " before a game; the player was not let in", e);
            return false;
        }
    }

    /**
     * Gives the copy back. Without {@code teleportTo} the player is moved to the
     * saved point (or {@code fallback}); otherwise the snapshot is restored without
     * teleporting and the player is then sent to {@code teleportTo}.
     *
     * @return false when the copy could not be given back; the file then stays
     *         for another attempt.
     */
    boolean restore(Player player, Location fallback, Location teleportTo) {
        UUID uuid = player.getUniqueId();
        PlayerSnapshot snapshot = memory.get(uuid);
        File file = PlayerSnapshot.fileFor(folder, uuid);
        try {
            // The in-memory copy is preferred; the file is read only when memory has none.
            if (snapshot == null) snapshot = PlayerSnapshot.load(file, logger);
        } catch (PlayerSnapshot.CorruptSnapshotException e) {
            logger.severe("Inventory copy of " + player.getName() + " could not be read: " + e.getMessage());
            // The unreadable file is left in place here. Only restorePending moves such files
            // aside.
            return false;
        }
        if (snapshot == null) {
            // No copy: nothing to give back.
            return false;
        }
        try {
            if (teleportTo == null) {
                snapshot.restore(player, fallback, true);
            } else {
                snapshot.restore(player, fallback, false);
                player.teleport(teleportTo);
            }
            // Persist the restored player data right away, before the copy is deleted.
            try {
                // Player data is written before the file is deleted, so a crash in between leaves
                // the file to restore again rather than losing both.
                player.saveData();
            } catch (RuntimeException ignored) {
                // The player data is saved again by the server later.
            }
            memory.remove(uuid);
            // A file that can't be deleted is applied again by restorePending at the next login.
            if (file.isFile() && !file.delete()) {
                logger.warning("Could not delete " + file);
            }
            return true;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Could not give back the inventory of " + player.getName()
                    + "; it stays in " + file + " and is given back on the next join", e);
            // The in-memory copy is kept too, so a later restore can retry without reading the
            // file.
            return false;
        }
    }

    /**
     * Gives back a copy that is only on disk (not in memory), e.g. at login.
     * A file older than {@code maxDays} days is not applied (0 = no limit);
     * an unreadable file is moved aside with {@link PlayerSnapshot#quarantine}.
     *
     * @return the result ({@link Pending}).
     */
    Pending restorePending(Player player, Location fallback, Location teleportTo, int maxDays) {
        UUID uuid = player.getUniqueId();
        File file = PlayerSnapshot.fileFor(folder, uuid);
        // While memory holds a copy, the live session's restore is responsible for it.
        if (!memory.containsKey(uuid) && file.isFile()) {
            long ageMs = System.currentTimeMillis() - file.lastModified();
            // Age is measured from the file's modification time. 24L makes the product a long; for
            // example, 7 days is 604,800,000 ms. A too-old file is left in place.
            if (maxDays > 0 && ageMs > maxDays * 24L * 3600L * 1000L) {
                logger.warning("Inventory copy " + file.getName() + " of " + player.getName() + " is older than "
                        + maxDays + " days (shared.shutdown-restore-max-days) and was not applied. "
                        + "Raise that value and rejoin, or delete the file if the player already has their items.");
                return Pending.TOO_OLD;
            }
            PlayerSnapshot snapshot;
            try {
                snapshot = PlayerSnapshot.load(file, logger);
            } catch (PlayerSnapshot.CorruptSnapshotException e) {
                // Move the unreadable file aside so an admin can check it and it is
                // not tried again on every login.
                try {
                    File moved = PlayerSnapshot.quarantine(file);
                    logger.severe("Inventory copy of " + player.getName() + " could not be read ("
                            + e.getMessage() + "); moved to " + moved.getName()
                            + " for an admin to check.");
                } catch (IOException move) {
                    logger.severe("Inventory copy of " + player.getName() + " could not be read nor moved: "
                            + move.getMessage());
                }
                return Pending.CORRUPT;
            }
            // Null means the file disappeared between the check and the load.
            if (snapshot == null) return Pending.NONE;
            // Putting the copy into memory lets restore use it without reading the file again.
            memory.put(uuid, snapshot);
            if (restore(player, fallback, teleportTo)) return Pending.RESTORED;
            // The copy is not part of a running session; the file stays for the next login.
            memory.remove(uuid);
            return Pending.FAILED;
        }
        return Pending.NONE;
    }

    /** Drops the in-memory copy of a player. */
    void forget(UUID uuid) {
        // Only the memory entry is dropped; the file stays and counts for has and restorePending.
        memory.remove(uuid);
    }
}
