package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Base class for modes. Owns the per-game state map (keyed by game id), exposes helpers used by
 * every mode (round settings from config, audience builders, stars) and handles cleanup when a
 * game ends.
 */
public abstract class AbstractMode<S extends ModeGameState> implements GameModeRules {

    protected final ModeRegistryImpl registry;
    protected final EcosPlugin plugin;
    private final String id;
    /**
     * One state per game id. An entry lives from the first state() or resetState() call until
     * onGameEnd() or shutdown() removes it.
     */
    private final Map<UUID, S> states = new HashMap<>();

    protected AbstractMode(ModeRegistryImpl registry, String id) {
        this.registry = registry;
        this.plugin = registry.plugin();
        this.id = id;
    }

    @Override
    public final String id() {
        return id;
    }

    // ------------------------------------------------------------------
    // State management
    // ------------------------------------------------------------------

    /** Creates the fresh state object for a game. */
    protected abstract S newState(Game game);

    /** Disposes a game's state; {@code game} is null on shutdown. */
    protected abstract void cleanup(Game game, S state);

    /** Returns the existing state for the game, creating one if needed. */
    public S state(Game game) {
        // Creates the state lazily. newState() must not add to or remove from this map, because
        // HashMap.computeIfAbsent throws if the mapping function changes the map.
        return states.computeIfAbsent(game.id(), id -> newState(game));
    }

    /** Existing state or null; never creates one. */
    public S peek(Game game) {
        return game == null ? null : states.get(game.id());
    }

    /** Replaces the game's state with a fresh one. */
    protected S resetState(Game game) {
        S state = newState(game);
        // Overwrites any previous state for the game, and cleanup() is not called for the one
        // replaced.
        states.put(game.id(), state);
        return state;
    }

    /** The number of live game states. */
    public int games() {
        return states.size();
    }

    @Override
    public void onGameEnd(Game game) {
        // Removing the state before cleanup means a second onGameEnd for the same game returns at
        // once. A failed cleanup also cannot leave the entry behind.
        ModeGameState state = states.remove(game.id());
        if (state == null) {
            return;
        }
        try {
            // The cast is unchecked but holds, since only newState() results are stored. Failures
            // are logged rather than thrown, so ending the game goes on.
            cleanup(game, (S) state);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Mode " + id + ": cleanup of the game on "
                    + safeArena(game) + " failed: " + e);
        }
    }

    /** Cleans up every remaining state and clears the map. */
    public void shutdown() {
        // Each cleanup runs in its own try, so one failure does not skip the rest. cleanup() must
        // not touch this map while it is being iterated.
        for (ModeGameState state : states.values()) {
            try {
                cleanup(null, (S) state);
            } catch (RuntimeException e) {
                plugin.getLogger().warning(
                        "Mode " + id + ": cleanup on shutdown failed: " + e);
            }
        }
        // Cleared after the loop, not during it, so the iteration above stays valid.
        states.clear();
    }

    // ------------------------------------------------------------------
    // Timing helpers
    // ------------------------------------------------------------------

    /** {@code modes.<id>.<key>} from config, or the given fallback. */
    protected int cfg(String key, int fallback) {
        return plugin.getConfig().getInt("modes." + id + "." + key, fallback);
    }

    protected boolean cfg(String key, boolean fallback) {
        return plugin.getConfig().getBoolean("modes." + id + "." + key, fallback);
    }

    /** Arena’s per-mode round count with config fallback, clamped to {@code limits.max-rounds}. */
    public int baseRounds(Arena arena, int fallbackRounds) {
        // An arena value above zero wins. Zero, negative or a null arena falls back to config,
        // then to the given default.
        int rounds = arena == null ? 0 : arena.rounds(id);
        if (rounds <= 0) {
            rounds = cfg("rounds", fallbackRounds);
        }
        int max = Math.max(1, plugin.getConfig().getInt("limits.max-rounds", 9));
        // Clamped to [1, max]. A max of zero or below counts as 1. For example, with the arena
        // unset, config 12 and the default max 9, the result is 9.
        return Math.max(1, Math.min(max, rounds));
    }

    /** Arena’s per-mode round length with config fallback, clamped to the global limits. */
    public int seconds(Arena arena, int fallbackSeconds) {
        int seconds = arena == null ? 0 : arena.roundSeconds(id);
        if (seconds <= 0) {
            seconds = cfg("round-seconds", fallbackSeconds);
        }
        int min = Math.max(1, plugin.getConfig().getInt("limits.min-round-seconds", 15));
        // A max below min is raised to min. With min 30 and max 20 every round lasts 30 seconds;
        // with the defaults, 200 becomes 120 and 5 becomes 15.
        int max = Math.max(min, plugin.getConfig().getInt("limits.max-round-seconds", 120));
        return Math.max(min, Math.min(max, seconds));
    }

    // ------------------------------------------------------------------
    // Paradox counts
    // ------------------------------------------------------------------

    public void countParadox(Game game, UUID player) {
        if (player == null) {
            return;
        }
        S state = state(game);
        // The first paradox stores 1, and later ones add 1.
        state.paradoxes.merge(player, 1, Integer::sum);
    }

    /** Records the highest echo count seen so far. */
    protected void trackEchoes(Game game, S state) {
        try {
            // A null echo source counts as 0 live echoes.
            int live = game.echoes() == null ? 0 : game.echoes().echoes().size();
            if (live > state.maxEchoes) {
                state.maxEchoes = live;
            }
        } catch (RuntimeException ignored) {
            // Echoes unavailable; the previous maximum is kept.
        }
    }

    // ------------------------------------------------------------------
    // Audience / target helpers
    // ------------------------------------------------------------------

    /** Participants still in the match (left/spectating excluded). */
    protected static List<Participant> members(Game game) {
        List<Participant> result = new ArrayList<>();
        for (Participant participant : game.participants()) {
            ParticipantState state = participant.state();
            if (state != ParticipantState.LEFT && state != ParticipantState.SPECTATING) {
                result.add(participant);
            }
        }
        return result;
    }

    /** Online players of the given participants. */
    protected static List<Player> online(Collection<? extends Participant> participants) {
        List<Player> result = new ArrayList<>();
        for (Participant participant : participants) {
            Player player = participant.player();
            if (player != null && player.isOnline()) {
                result.add(player);
            }
        }
        return result;
    }

    protected static List<Player> audience(Game game) {
        return online(game.participants());
    }

    /** Whether the participant is playing and online. */
    protected static boolean playing(Participant participant) {
        return participant.state() == ParticipantState.PLAYING
                && participant.player() != null
                && participant.player().isOnline();
    }

    protected static boolean inside(BlockBox box, Location location) {
        // Tests a point 0.1 above the location's Y rather than Y itself, the same lift as the
        // bounding-box overload.
        return box != null && location != null
                && box.contains(location.getX(), location.getY() + 0.1, location.getZ());
    }

    protected static boolean inside(BlockBox box, BoundingBox entityBox) {
        return box != null && entityBox != null
                && box.contains(entityBox.getCenterX(), entityBox.getMinY() + 0.1,
                entityBox.getCenterZ());
    }

    // ------------------------------------------------------------------
    // Message helpers
    // ------------------------------------------------------------------

    protected String arenaName(Game game) {
        try {
            // Falls back to the arena id when the display name can't be serialized, and to "?"
            // when even that fails.
            return PlainTextComponentSerializer.plainText().serialize(game.arena().displayName());
        } catch (RuntimeException ignored) {
            return safeArena(game);
        }
    }

    protected static String safeArena(Game game) {
        try {
            return game.arena().id();
        } catch (RuntimeException ignored) {
            return "?";
        }
    }

    protected String modeName(CommandSender receiver) {
        return plugin.msg().raw(receiver, "mode." + id);
    }

    /** {@code average} filled stars out of three, with the configured icons. */
    protected String stars(CommandSender receiver, int average) {
        String on = plugin.msg().raw(receiver, "result.star-on");
        String off = plugin.msg().raw(receiver, "result.star-off");
        StringBuilder result = new StringBuilder();
        // Always three icons. An average of 0 or less gives three off, 3 or more gives three on,
        // and 2 gives on, on, off.
        for (int i = 0; i < 3; i++) {
            result.append(i < average ? on : off);
        }
        return result.toString();
    }

}
