/*
 * Checks that the arena file format loses nothing. An arena with every kind of part is written
 * with ArenaYaml, turned into YAML text, parsed back, read, and must equal the original. It then
 * goes once more through ArenaDraft, as an editor save does, and must still come out equal.
 */
package com.jaldevik.ecos.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.editor.ArenaDraft;

/** The arena file: what is written reads back the same, per-mode settings included, also through an editor save. */
class ArenaYamlTest {

    @Test
    void perModeSettingsSurviveWriteReadAndAnEditorSave() throws Exception {
        // In the per-mode maps the empty-string key holds the value for every mode, and a mode's
        // own key overrides it; the reads after the round trip check both cases.
        SimpleArena arena = new SimpleArena("bank", "<gold>The Bank", true, Set.of("heist", "war"), "world",
                new BlockBox(0, 64, 0, 20, 74, 20),
                Map.of("", 1, "war", 2), Map.of("heist", 3, "war", 6), Map.of("", 5, "war", 3), Map.of("heist", 90),
                new Pos(2.5, 65, 2.5, 90, 0), null,
                List.of(new SpawnDef(new Pos(3.5, 65, 3.5, 0, 0), null),
                        new SpawnDef(new Pos(4.5, 65, 4.5, 180, 0), "red")),
                List.of(new InputDef(1, InputKind.LOCK, 5, 64, 5, 1, 40, 2,
                        new InputDef.KeyDef("blue", 6, 65, 6), null)),
                List.of(new DoorDef(1, new BlockBox(8, 64, 8, 8, 66, 10), Material.GLASS, List.of(1),
                        false, true, true, 1)),
                List.of(new ZoneDef(1, ZoneRole.HINT, new BlockBox(1, 64, 1, 2, 65, 2), null, Map.of("en", "Jump"), 2),
                        new ZoneDef(2, ZoneRole.BASE, new BlockBox(3, 64, 3, 4, 65, 4), "red", Map.of(), 0)),
                List.of(new LootDef(1, 9, 64, 9)), 1, Set.of(Material.GLASS), Set.of(),
                Map.of("", "heist-basic", "war", "duel-basic"), 3, 120, "ecos.arena.vip", Material.GOLD_INGOT, null);

        SimpleArena back = roundTrip(arena);
        assertEquals(arena, back);
        // heist has no rounds entry of its own, so it takes the empty-key default 5, while war's
        // own 3 wins over that default.
        assertEquals(5, back.rounds("heist"));
        assertEquals(3, back.rounds("war"));
        assertEquals(1, back.minPlayers("heist"));
        // war has no round-seconds entry and that map has no empty-key default, so the result is
        // 0.
        assertEquals(0, back.roundSeconds("war"));
        assertEquals("duel-basic", back.kit("war"));
        assertEquals(arena, roundTrip(ArenaDraft.from(back).toArena()));
    }

    private static SimpleArena roundTrip(Arena arena) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // Saving to a string and loading into a new YamlConfiguration makes the read go through
        // real YAML text rather than the in-memory sections.
        yaml.loadFromString(ArenaYaml.write(arena).saveToString());
        // Any error the reader reports fails the test at once.
        return ArenaYaml.read(arena.id(), yaml, error -> { throw new AssertionError(error); });
    }
}
