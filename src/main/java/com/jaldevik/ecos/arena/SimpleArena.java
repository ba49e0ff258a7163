/*
 * Holds an arena's editor data as an immutable record and answers the per-mode questions of the
 * Arena interface by looking them up in maps keyed by mode name. Each numeric per-mode getter goes
 * through pick, which tries the mode's own entry, then the shared fallback entry, and otherwise
 * yields 0. kit follows the same two lookups but yields an empty string. The display name uses the
 * configured text when it is non-null and non-empty, and the id otherwise.
 */
package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.util.Msg;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

/**
 * Arena data as held by the editor, with per-mode settings keyed by mode name.
 */
public record SimpleArena(
        String id, String displayNameText, boolean enabled, Set<String> modes,
        String worldName, BlockBox region,
        Map<String, Integer> minPlayersByMode,
        Map<String, Integer> maxPlayersByMode,
        Map<String, Integer> roundsByMode,
        Map<String, Integer> roundSecondsByMode,
        Pos waiting, Pos spectator,
        List<SpawnDef> spawns, List<InputDef> inputs, List<DoorDef> doors,
        List<ZoneDef> zones, List<LootDef> loot, int lootRequired,
        Set<Material> breakable, Set<Material> placeable,
        Map<String, String> kits,
        int starsEchoes, int starsSeconds,
        String permission, Material icon, String example
) implements Arena {

    @Override public Component displayName() {
        return Msg.color(displayNameText != null && !displayNameText.isEmpty()
                ? displayNameText : id);
    }

    /**
     * A null map, or a map with neither key, gives 0; for example roundsByMode holding "heist"→3
     * and the fallback key →5 gives 3 for heist and 5 for war.
     */
    private static int pick(Map<String, Integer> map, String mode) {
        if (map == null) return 0;
        Integer v = map.get(mode);
        if (v == null) v = map.get("");           // the shared fallback key
        return v == null ? 0 : v;
    }
    @Override public int minPlayers(String mode) { return pick(minPlayersByMode, mode); }
    @Override public int maxPlayers(String mode) { return pick(maxPlayersByMode, mode); }
    @Override public int rounds(String mode) { return pick(roundsByMode, mode); }
    @Override public int roundSeconds(String mode) { return pick(roundSecondsByMode, mode); }

    /** Per-mode kit; falls back to the shared "" key, then to none. */
    @Override public String kit(String mode) {
        // A null kit map is treated like a map with no entries, so every mode gets no kit.
        if (kits == null) return "";
        String k = kits.get(mode);
        if (k == null) k = kits.get("");
        return k == null ? "" : k;
    }
}
