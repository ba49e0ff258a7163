package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Read only queries over the running games and the arena registry.
 *
 * <p>Everything here is computed from live state.</p>
 */
public final class GameInfo {

    /** Preferred order when picking an arena's main mode. */
    public static final List<String> MODES = List.of("heist", "war");

    /**
     * The shipped maps in display order.
     * Anything not listed sorts after them by id (see {@link #arenaOrder}).
     */
    public static final List<String> EXAMPLE_ORDER = List.of("tutorial", "bank", "pit");

    private GameInfo() {}

    /**
     * What one arena card shows, computed from live state. The editor lock is
     * checked first, then the enabled flag, then the running game.
     */
    public enum ArenaStatus {
        /** Enabled and nothing happening. */
        FREE,
        /** A lobby of this map waits for joiners. */
        WAITING,
        /** Countdown or start vote open. */
        STARTING,
        /** A round is running. */
        PLAYING,
        /** Results are on screen, then the round resets. */
        ENDING,
        /** Waiting lobby at its player cap. */
        FULL,
        /** Disabled or missing arena. */
        DISABLED,
        /** A builder is editing the arena. */
        EDITING
    }

    /** The plain text of a component. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * The player facing name of a mode, localized and with a safe raw id fallback.
     *
     * @param sender whose locale wins
     * @param modeId the mode id, shown instead of a missing key
     * @return the display name
     */
    public static String modeName(com.jaldevik.ecos.EcosPlugin plugin,
                                  org.bukkit.command.CommandSender sender, String modeId) {
        if (modeId == null) return "";
        // The key is lowercased, but the fallback shows the id in its original case.
        String key = "menu.mode-name." + modeId.toLowerCase(Locale.ROOT);
        return plugin.msg().has(key) ? plugin.msg().raw(sender, key) : modeId;
    }

    /** The display name of an arena, falling back to its id. */
    public static String arenaName(Arena arena) {
        if (arena == null) return "";
        String name = plain(arena.displayName());
        return name.isBlank() ? arena.id() : name;
    }

    /** Players occupying a seat: everyone who has not left and is not spectating. */
    public static int players(Game game) {
        int result = 0;
        for (Participant participant : game.participants()) {
            ParticipantState state = participant.state();
            // Counts seats regardless of whether the player is online.
            if (state != ParticipantState.LEFT && state != ParticipantState.SPECTATING) result++;
        }
        return result;
    }

    /** The participants who are online right now. */
    public static List<Participant> online(Game game) {
        List<Participant> result = new ArrayList<>();
        for (Participant participant : game.participants()) {
            // Participants who are offline or have no player object are left out without being
            // LEFT.
            if (participant.state() == ParticipantState.LEFT) continue;
            var player = participant.player();
            if (player != null && player.isOnline()) result.add(participant);
        }
        return result;
    }

    /** Players inside a live game, optionally of one mode only. */
    public static int playing(com.jaldevik.ecos.EcosPlugin plugin, String modeId) {
        int result = 0;
        for (Game game : plugin.games().games()) {
            // Mode matching is case-insensitive here; a null mode counts every game.
            if (modeId != null && !modeId.equalsIgnoreCase(game.modeId())) continue;
            result += players(game);
        }
        return result;
    }

    /** The arena's max for the mode, falling back to the config value. */
    public static int maxPlayers(com.jaldevik.ecos.EcosPlugin plugin, Arena arena, String modeId) {
        int fromArena = arena == null ? 0 : arena.maxPlayers(modeId);
        // Only a positive arena value wins; 0 or less falls back to config, default 4.
        return fromArena > 0 ? fromArena : plugin.getConfig().getInt("modes." + modeId + ".max-players", 4);
    }

    public static int minPlayers(com.jaldevik.ecos.EcosPlugin plugin, Arena arena, String modeId) {
        int fromArena = arena == null ? 0 : arena.minPlayers(modeId);
        // Same rule as maxPlayers, config default 1.
        return fromArena > 0 ? fromArena : plugin.getConfig().getInt("modes." + modeId + ".min-players", 1);
    }

    public static int rounds(com.jaldevik.ecos.EcosPlugin plugin, Arena arena, String modeId) {
        int fromArena = arena == null ? 0 : arena.rounds(modeId);
        // Same rule, config default 5.
        return fromArena > 0 ? fromArena : plugin.getConfig().getInt("modes." + modeId + ".rounds", 5);
    }

    public static int roundSeconds(com.jaldevik.ecos.EcosPlugin plugin, Arena arena, String modeId) {
        int fromArena = arena == null ? 0 : arena.roundSeconds(modeId);
        // Same rule, config default 40 seconds.
        return fromArena > 0 ? fromArena : plugin.getConfig().getInt("modes." + modeId + ".round-seconds", 40);
    }

    /** The first of {@link #MODES} the arena supports, else any of its modes; heist when it has none. */
    public static String mainMode(Arena arena) {
        // Heist is returned even though such an arena does not list it.
        if (arena == null || arena.modes().isEmpty()) return "heist";
        for (String mode : MODES) {
            if (arena.modes().contains(mode)) return mode;
        }
        // Whichever mode the arena's mode collection yields first.
        return arena.modes().iterator().next();
    }

    /**
     * The arena card's status line state. The editing lock is checked before
     * the enabled flag, so a disabled arena can still show a builder, and
     * both before the live game.
     *
     * @param plugin System access.
     * @param arena  The arena to classify.
     * @param modeId The mode the menu is filtering on, used for the FULL check.
     * @return The status the card paints.
     */
    public static ArenaStatus status(com.jaldevik.ecos.EcosPlugin plugin, Arena arena, String modeId) {
        if (arena == null) return ArenaStatus.DISABLED;
        // A null editor counts as nobody editing.
        if (plugin.editor() != null && plugin.editor().isBeingEdited(arena.id())) {
            return ArenaStatus.EDITING;
        }
        if (!arena.enabled()) return ArenaStatus.DISABLED;
        Game game = plugin.games().gameOf(arena.id());
        if (game == null) return ArenaStatus.FREE;
        GameState state = game.state();
        return switch (state) {
            // Without a menu filter the cap of the game's own mode is used.
            case WAITING -> players(game) >= maxPlayers(plugin, arena, modeId == null ? game.modeId() : modeId)
                    ? ArenaStatus.FULL : ArenaStatus.WAITING;
            case STARTING -> ArenaStatus.STARTING;
            case RESULTS, RESETTING, ABORTED -> ArenaStatus.ENDING;
            // Every other state, including any added later, shows as PLAYING.
            default -> ArenaStatus.PLAYING;
        };
    }

    /** Arenas of a mode (all when {@code null}), sorted by {@link #arenaOrder()}. */
    public static List<Arena> arenasOf(com.jaldevik.ecos.EcosPlugin plugin, String modeId) {
        List<Arena> result = new ArrayList<>();
        for (Arena arena : plugin.arenas().all()) {
            // Case-sensitive membership, unlike the case-insensitive match in playing().
            if (modeId != null && !arena.modes().contains(modeId)) continue;
            result.add(arena);
        }
        result.sort(arenaOrder());
        return result;
    }

    /** The shared map order: shipped maps first in display order, then by id. */
    public static Comparator<Arena> arenaOrder() {
        return Comparator
                .comparingInt((Arena arena) -> {
                    // The example name takes precedence over the id; unlisted maps get position 3
                    // and then sort by id, e.g. alpha, pit, tutorial orders as tutorial, pit,
                    // alpha.
                    int position = EXAMPLE_ORDER.indexOf(arena.example() != null ? arena.example() : arena.id());
                    return position < 0 ? EXAMPLE_ORDER.size() : position;
                })
                .thenComparing(Arena::id);
    }

    /** The playable arena after {@code currentId} in map order, wrapping. */
    public static Arena nextArena(com.jaldevik.ecos.EcosPlugin plugin, String currentId, String modeId) {
        // The playable list is copied before sorting.
        List<Arena> ordered = new ArrayList<>(plugin.arenas().playable(modeId));
        ordered.sort(arenaOrder());
        List<String> ids = new ArrayList<>();
        for (Arena arena : ordered) ids.add(arena.id());
        String next = nextId(ids, currentId);
        return next == null ? null : plugin.arenas().get(next);
    }

    /**
     * The id after {@code currentId} in the given order, wrapping around.
     *
     * @param ids       The arena ids in order.
     * @param currentId The arena now shown, or {@code null}.
     * @return The next id, or {@code null} when nothing else is playable.
     */
    public static String nextId(List<String> ids, String currentId) {
        if (ids.isEmpty()) return null;
        // For [a, b, c]: current c gives index 2 and floorMod(3, 3) = 0, so a; a current not in
        // the list gives index -1, so a as well.
        int index = currentId == null ? -1 : ids.indexOf(currentId);
        for (int step = 1; step <= ids.size(); step++) {
            String candidate = ids.get(Math.floorMod(index + step, ids.size()));
            // Skipping the current id makes a list holding only it return null after one full
            // pass.
            if (!candidate.equals(currentId)) return candidate;
        }
        return null;
    }

    /** True while an echo plays, is frozen or waits. */
    public static boolean alive(Echo echo) {
        // Every other status counts as not alive.
        EchoStatus status = echo.status();
        return status == EchoStatus.PLAYING || status == EchoStatus.FROZEN
                || status == EchoStatus.WAITING;
    }

    public static int echoesAlive(java.util.Collection<Echo> echoes) {
        int result = 0;
        for (Echo echo : echoes) if (alive(echo)) result++;
        return result;
    }

    /** One player's echoes, optionally only the alive ones. */
    public static int echoesOf(java.util.Collection<Echo> echoes, java.util.UUID owner, boolean aliveOnly) {
        int result = 0;
        for (Echo echo : echoes) {
            // owner must not be null; echoes with a null owner never match.
            if (!owner.equals(echo.owner())) continue;
            if (aliveOnly && !alive(echo)) continue;
            result++;
        }
        return result;
    }

    public static int echoesOfTeam(java.util.Collection<Echo> echoes, String team) {
        int result = 0;
        for (Echo echo : echoes) {
            // A null team always gives 0; team names match case-insensitively.
            if (team != null && team.equalsIgnoreCase(echo.team()) && alive(echo)) result++;
        }
        return result;
    }

    /** Participants of a team that are still playing. */
    public static int aliveOfTeam(Game game, String team) {
        int result = 0;
        for (Participant participant : game.participants()) {
            // Only PLAYING counts, unlike players(), which also counts other non-LEFT,
            // non-SPECTATING states.
            if (team != null && team.equalsIgnoreCase(participant.team())
                    && participant.state() == ParticipantState.PLAYING) result++;
        }
        return result;
    }

    /** How many of the arena doors are open right now; 0 when they cannot be read. */
    public static int doorsOpen(Game game) {
        int open = 0;
        // Any failure returns 0, even if some doors were already counted.
        try {
            for (DoorDef door : game.arena().doors()) {
                if (game.mechanisms().doorOpen(door.id())) open++;
            }
            return open;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
