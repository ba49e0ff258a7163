package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneRole;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The "what next" assistant: scripted steps plus an automatically computed status for each.
 *
 * <p>Steps are never ticked by hand — the state is derived from the arena data. The only
 * manual state is the set of skipped steps passed in by the caller.
 */
public final class Assistant {
    private Assistant() {}

    /** The scenario, in the order the builder walks it. */
    public enum Step {
        REGION, WAITING, SPAWNS, DOORS, OBJECTIVE, SPECTATOR, TEST;

        public int number() { return ordinal() + 1; }

        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum Status { DONE, TODO, SKIPPED, NOT_NEEDED }

    /** How many spawn points are placed out of how many are wanted. */
    public record Progress(int count, int needed) {
    }

    /** A step that is meaningless for the selected modes drops out entirely. */
    public static boolean applies(Step step, Arena arena) {
        Set<String> modes = arena.modes();
        return switch (step) {
            case DOORS -> modes.contains("heist");
            case OBJECTIVE -> modes.contains("heist") || modes.contains("trial");
            default -> true;
        };
    }

    public static boolean done(Step step, Arena arena, ValidationContext ctx) {
        return switch (step) {
            // Needs a region within the size cap. A cap of zero or less turns the limit off.
            case REGION -> !ArenaDraft.isMissing(arena.region())
                    && (ctx.maxRegionBlocks() <= 0 || arena.region().volume() <= ctx.maxRegionBlocks());
            case WAITING -> arena.waiting() != null;
            case SPAWNS -> spawnsDone(arena, ctx);
            case DOORS -> {
                // Done once any door is linked to an existing input
                Set<Integer> inputIds = new HashSet<>();
                for (InputDef i : arena.inputs()) inputIds.add(i.id());
                boolean linked = false;
                for (DoorDef d : arena.doors()) {
                    // A link to an input id that no longer exists does not count.
                    for (Integer link : d.inputs()) {
                        if (inputIds.contains(link)) linked = true;
                    }
                }
                yield linked;
            }
            case OBJECTIVE -> {
                // Heist needs vault, exit and at least one loot point. Trial needs finish. With
                // both modes, &= requires both.
                boolean ok = true;
                if (arena.modes().contains("heist")) {
                    ok = ArenaChecks.hasZone(arena.zones(), ZoneRole.VAULT)
                            && ArenaChecks.hasZone(arena.zones(), ZoneRole.EXIT)
                            && !arena.loot().isEmpty();
                }
                if (arena.modes().contains("trial")) {
                    ok &= ArenaChecks.hasZone(arena.zones(), ZoneRole.FINISH);
                }
                yield ok;
            }
            case SPECTATOR -> arena.spectator() != null;
            case TEST -> {
                TestRecords.Entry last = ctx.lastTest(arena.id());
                // Completed is not enough: the run must carry the current fingerprint. Any
                // settings or snapshot-size change makes it outdated.
                yield last != null && last.completed() && last.hash().equals(ctx.hash(arena));
            }
        };
    }

    /** Progress toward the spawn step: spawns placed versus spawns needed. */
    public static Progress spawnProgress(Arena arena, ValidationContext ctx) {
        int needed = 0;
        for (String mode : arena.modes()) {
            if (mode.equals("war")) {
                // For war, the need is team size × number of teams, e.g. 2 × 2 = 4. Other modes
                // need their max players, at least 1. The largest need across modes wins.
                needed = Math.max(needed, ctx.teamSize() * ctx.teams().size());
            } else {
                needed = Math.max(needed, Math.max(1, ArenaChecks.maxPlayers(arena, mode, ctx)));
            }
        }
        return new Progress(arena.spawns().size(), Math.max(1, needed));
    }

    private static boolean spawnsDone(Arena arena, ValidationContext ctx) {
        int total = arena.spawns().size();
        for (String mode : arena.modes()) {
            if (mode.equals("war")) {
                for (String team : ctx.teams()) {
                    int c = 0;
                    for (SpawnDef s : arena.spawns()) {
                        // Team names match case-insensitively.
                        if (team.equalsIgnoreCase(s.team())) c++;
                    }
                    // Each team needs at least team-size spawns of its own. Spawns of other teams
                    // do not help.
                    if (c < Math.max(1, ctx.teamSize())) return false;
                }
            } else if (total < Math.max(1, ArenaChecks.maxPlayers(arena, mode, ctx))) {
                return false;
            }
        }
        // At least one spawn is required, even without any modes
        return total > 0;
    }

    /**
     * NOT_NEEDED outranks DONE, and DONE outranks SKIPPED, so a skipped step that gets done shows
     * as DONE.
     */
    public static Status status(Step step, Arena arena, ValidationContext ctx, Set<Step> skipped) {
        if (!applies(step, arena)) return Status.NOT_NEEDED;
        if (done(step, arena, ctx)) return Status.DONE;
        return skipped.contains(step) ? Status.SKIPPED : Status.TODO;
    }

    /** The first step that still needs work — the one the builder should see. */
    public static Step current(Arena arena, ValidationContext ctx, Set<Step> skipped) {
        for (Step s : Step.values()) {
            if (status(s, arena, ctx, skipped) == Status.TODO) return s;
        }
        // Null when every step is done, skipped or not needed.
        return null;
    }

    /** Share of applicable steps that are done, for the progress bar. */
    public static float progress(Arena arena, ValidationContext ctx) {
        // Skipped steps count as not done here, since skips are not consulted.
        int total = 0;
        int done = 0;
        for (Step s : Step.values()) {
            if (!applies(s, arena)) continue;
            total++;
            if (done(s, arena, ctx)) done++;
        }
        return total == 0 ? 1f : (float) done / total;
    }
}
