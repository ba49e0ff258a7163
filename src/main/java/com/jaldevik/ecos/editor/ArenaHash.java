/*
 * Reduces an arena's settings plus a caller-supplied snapshot stamp to a short hex fingerprint. It
 * writes the fields into one string with separators and hashes that string with SHA-256. Modes and
 * material sets go through TreeSet, so their iteration order does not change the result. Spawn,
 * input, door, zone and loot lists are written in list order, so reordering them changes the
 * fingerprint. Kits, display name and star settings are never read, so editing them leaves the
 * fingerprint unchanged.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;

/**
 * Fingerprint over the arena's settings plus a snapshot stamp. A test run is only current
 * while the fingerprint it was recorded with still matches.
 */
public final class ArenaHash {
    private ArenaHash() {}

    public static String of(Arena arena, String snapshotStamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(arena.worldName()).append('|')
                .append(arena.region()).append('|')
                .append(new TreeSet<>(arena.modes() == null ? List.of() : arena.modes())).append('|');

        // Sorted again so the per-mode entries come out alphabetically, whatever order the arena's
        // set iterates in.
        Set<String> modes = new TreeSet<>(arena.modes() == null ? List.of() : arena.modes());
        for (String mode : modes) {
            sb.append(mode).append(':')
                    .append(arena.minPlayers(mode)).append(',')
                    .append(arena.maxPlayers(mode)).append(',')
                    .append(arena.rounds(mode)).append(',')
                    .append(arena.roundSeconds(mode)).append(';');
        }
        // Spawns, inputs and doors enter through their own string forms, so any field those forms
        // include affects the fingerprint.
        for (SpawnDef s : arena.spawns()) sb.append(s).append(';');
        for (InputDef i : arena.inputs()) sb.append(i).append(';');
        for (DoorDef d : arena.doors()) sb.append(d).append(';');
        // Only role, box, team and round of each zone are written, with no separator between them.
        for (ZoneDef z : arena.zones()) sb.append(z.role()).append(z.box()).append(z.team()).append(z.round()).append(';');
        // Only the loot coordinates count, so changing any other loot field keeps the same
        // fingerprint.
        for (LootDef l : arena.loot()) sb.append(l.x()).append(',').append(l.y()).append(',').append(l.z()).append(';');

        sb.append(new TreeSet<>(names(arena.breakable()))).append(new TreeSet<>(names(arena.placeable())));
        // A null stamp is written the same way as an absent one.
        sb.append('|').append(arena.lootRequired()).append('|').append(snapshotStamp == null ? "" : snapshotStamp);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] sum = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 hex characters, that is 64 of the 256 digest bits.
            return HexFormat.of().formatHex(sum).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 the fingerprint is the string's hashCode in hex, at most 8
            // characters, so it never equals a 16-character digest fingerprint.
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    /**
     * A null set counts as empty; names are sorted by the caller, not here.
     */
    private static List<String> names(Set<Material> materials) {
        if (materials == null) return List.of();
        return materials.stream().map(Enum::name).toList();
    }
}
