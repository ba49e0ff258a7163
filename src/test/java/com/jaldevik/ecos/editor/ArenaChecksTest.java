/*
 * Builds arena drafts in memory and runs ArenaChecks.run against a fixed ValidationContext. It
 * turns the issues into short "E code ref" or "W code ref" strings so whole result lists can be
 * compared. A complete heist draft passes with no issues. Each case then changes one thing (the
 * last test record, the region, an element or the set of other arenas) and checks which errors and
 * warnings appear and in what order.
 */
package com.jaldevik.ecos.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;

/** The arena checks that decide whether an arena may be enabled. */
class ArenaChecksTest {

    /** A server with every world loaded and snapshot taken, one player per heist, and the given test run. */
    private static final class Ctx implements ValidationContext {
        final List<Arena> arenas = new ArrayList<>();
        /**
         * The default last run carries hash h1, the same value hash returns, so the arena counts
         * as tested in its current form.
         */
        TestRecords.Entry last = run("h1");

        public boolean worldLoaded(String world) { return true; }
        public boolean snapshotExists(Arena arena) { return true; }
        public long maxRegionBlocks() { return 0; }
        public int modeMinPlayers(String mode) { return 1; }
        public int modeMaxPlayers(String mode) { return 1; }
        public int modeRounds(String mode) { return 6; }
        public int teamSize() { return 1; }
        public List<String> teams() { return List.of("red", "blue"); }
        /**
         * Only heist and war are known modes.
         */
        public boolean modeKnown(String mode) { return mode.equals("heist") || mode.equals("war"); }
        public Collection<Arena> arenas() { return arenas; }
        public TestRecords.Entry lastTest(String arenaId) { return last; }
        public String hash(Arena arena) { return "h1"; }
        public Material blockAt(String world, int x, int y, int z) { return null; }
        public int openRoofColumns(Arena arena) { return -1; }
    }

    /** A completed test run of the arena with that fingerprint. */
    private static TestRecords.Entry run(String hash) {
        return new TestRecords.Entry(true, hash, "heist", 6, 6, 1000, 2, 0, "2025-01-01T10:00", "1.0.0");
    }

    /** A complete heist arena in 0..10 x 64..70 x 0..10. */
    private static ArenaDraft heist(String id) {
        // Every element below lies inside the region 0..10 x 64..70 x 0..10, which is why the
        // unchanged draft passes.
        ArenaDraft d = new ArenaDraft(id, "world");
        d.modes.add("heist");
        d.region = new BlockBox(0, 64, 0, 10, 70, 10);
        d.waiting = new Pos(2.5, 65, 2.5, 0, 0);
        d.spectator = new Pos(5.5, 69, 5.5, 0, 90);
        d.spawns.add(new SpawnDef(new Pos(10.5, 65, 10.5, 0, 0), null));
        d.inputs.add(new InputDef(1, InputKind.PLATE, 5, 64, 5, 1, 0, 0, null, null));
        // Door 1 is linked to input 1, the pressure plate, so no link is broken.
        d.doors.add(new DoorDef(1, new BlockBox(3, 64, 3, 3, 65, 3), Material.AIR, List.of(1), true, false, false, 0));
        d.zones.add(new ZoneDef(1, ZoneRole.VAULT, new BlockBox(7, 64, 7, 8, 65, 8), null, Map.of(), 0));
        d.zones.add(new ZoneDef(2, ZoneRole.EXIT, new BlockBox(1, 64, 8, 1, 65, 9), null, Map.of(), 0));
        d.loot.add(new LootDef(1, 6, 64, 6));
        return d;
    }

    private static List<String> codes(List<ValidationIssue> issues) {
        // Each issue becomes E or W by its error flag, then its code, then its ref argument when
        // present, such as door:2.
        return issues.stream().map(i -> (i.error() ? "E " : "W ") + i.code()
                + (i.args().containsKey("ref") ? " " + i.args().get("ref") : "")).toList();
    }

    @Test
    void regionIsAnErrorWhileTestRunsAreWarnings() {
        Ctx ctx = new Ctx();
        ArenaDraft d = heist("foo");
        assertEquals(List.of(), codes(ArenaChecks.run(d.toArena(), ctx)));

        // With no record at all, never-tested is the only issue and a warning, so the arena has no
        // errors.
        ctx.last = null;
        List<ValidationIssue> issues = ArenaChecks.run(d.toArena(), ctx);
        assertEquals(List.of("W never-tested"), codes(issues));
        assertFalse(ArenaChecks.hasErrors(issues));

        // The record's hash old differs from h1, so the test counts as outdated.
        ctx.last = run("old");
        assertEquals(List.of("W test-outdated"), codes(ArenaChecks.run(d.toArena(), ctx)));

        d.region = null;
        issues = ArenaChecks.run(d.toArena(), ctx);
        assertTrue(codes(issues).contains("E region-missing"), codes(issues).toString());
        assertTrue(ArenaChecks.hasErrors(issues));
        // count with true counts errors only; region-missing is the one error here.
        assertEquals(1, ArenaChecks.count(issues, true));
    }

    @Test
    void elementsOutsideBrokenLinksAndOverlaps() {
        Ctx ctx = new Ctx();
        ArenaDraft d = heist("foo");
        // Loot at x 11 is one block past the region's x limit of 10.
        d.loot.add(new LootDef(2, 11, 64, 6));
        // Door 2 spans x 9..12, past x 10, and links to input 4, which does not exist.
        d.doors.add(new DoorDef(2, new BlockBox(9, 64, 9, 12, 65, 9), Material.AIR, List.of(1, 4),
                true, false, false, 0));
        // For this draft the outside-region errors come first, door before loot, then the broken
        // link.
        assertEquals(List.of("E element-outside door:2", "E element-outside loot:2", "E door-link-broken door:2"),
                codes(ArenaChecks.run(d.toArena(), ctx)));

        ArenaDraft near = heist("bar");
        // This region shares the single block 10 70 10 with 0..10 x 64..70 x 0..10, which is
        // enough for an overlap.
        near.region = new BlockBox(10, 70, 10, 20, 75, 20);
        ArenaDraft elsewhere = heist("baz");
        // The same region in another world does not count as an overlap.
        elsewhere.world = "other";
        // FOO, which differs from foo only in case, is not reported, so it is taken as the arena
        // being checked; only bar is reported.
        ctx.arenas.addAll(List.of(heist("FOO").toArena(), elsewhere.toArena(), near.toArena()));
        List<ValidationIssue> issues = ArenaChecks.run(heist("foo").toArena(), ctx);
        assertEquals(List.of("E region-overlap"), codes(issues));
        // The overlap issue names the other arena in its arena argument.
        assertEquals("bar", issues.get(0).args().get("arena"));
    }
}
