/*
 * Runs the shared ArenaChecks against a BukkitValidationContext built from the plugin. A runtime
 * failure inside the checks is logged and turned into a single error issue, so the arena is
 * reported as not ready rather than the failure reaching the caller. validateLight uses the light
 * context, which skips world block lookups and the roof scan, and on failure retries the full
 * validation. hash pairs ArenaHash with the same snapshot stamp that the context uses.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class ArenaValidatorImpl implements ArenaValidator {
    private final EcosPlugin plugin;

    public ArenaValidatorImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<ValidationIssue> validate(Arena arena) {
        try {
            return ArenaChecks.run(arena, new BukkitValidationContext(plugin));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Validation of arena " + (arena == null ? "null" : arena.id()) + " failed", e);
            // The substitute issue is marked as an error and has no arguments, so callers that
            // count errors see at least one.
            return List.of(new ValidationIssue("region-missing", true, Map.of()));
        }
    }

    /**
     * Validation with the world-dependent checks skipped.
     */
    public List<ValidationIssue> validateLight(Arena arena) {
        try {
            return ArenaChecks.run(arena, new BukkitValidationContext(plugin, true));
        } catch (RuntimeException e) {
            // Fall back to the full validation.
            return validate(arena);
        }
    }

    public static String hash(EcosPlugin plugin, Arena arena) {
        return ArenaHash.of(arena, BukkitValidationContext.snapshotStamp(plugin, arena));
    }
}
