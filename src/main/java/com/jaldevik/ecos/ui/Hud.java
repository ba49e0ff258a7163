package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mode.AbstractMode;
import com.jaldevik.ecos.mode.ModeRegistryImpl;
import com.jaldevik.ecos.mode.heist.HeistGame;
import com.jaldevik.ecos.mode.heist.HeistMode;
import com.jaldevik.ecos.mode.war.WarGame;
import com.jaldevik.ecos.mode.war.WarMode;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Per-player HUD state: the sidebar scoreboard, the boss bar and the action bar queue.
 */
final class Hud {

    /** Per-match state of the HUD. */
    static final class Track {
        GameState state;
        /** Time of the last transition - the yardstick for the countdowns. */
        long since;
        int round;
        /** Paradox detections of this round per player. */
        final Map<UUID, Integer> paradoxes = new HashMap<>();
        /** Doors already announced this round. */
        final Set<Integer> doorsAnnounced = new HashSet<>();
        /** Paradox detections across the whole match. */
        int paradoxesTotal;
        /**
         * The length of the current countdown in ticks - the reference point for the progress.
         * {@code 0} until a countdown has been measured.
         */
        long countdownTotal;
    }

    /** Per recipient: queue, boss bar, dedupe and sent markers. */
    static final class View {
        final ActionBarQueue<Component> queue = new ActionBarQueue<>();
        BossBar bar;
        boolean barShown;
        long lastActionSend = Long.MIN_VALUE;
        Component lastAction;
        long lastSidebar = Long.MIN_VALUE;
        /** Last countdown second we synced the player with - prevents sound spam. */
        int lastSecond = -1;
        GameState lastState;
        /** Which game the player is displayed at - a change empties the queue. */
        UUID gameId;
        /** Plain text of the current displays. */
        String barText = "";
        List<String> sidebarText = List.of();
        String actionText = "";
    }

    private final EcosPlugin plugin;

    private final Map<UUID, Track> tracks = new HashMap<>();
    private final Map<UUID, View> views = new HashMap<>();

    /**
     * Cached best times per arena, mode and player - filled by the asynchronous query, so every
     * later tick hits the cache.
     */
    private final Map<String, String> bests = new HashMap<>();

    Hud(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /** Track of a match - created on first access. */
    Track track(Game game) {
        // A new track starts from the game's current state, round and the current time.
        return tracks.computeIfAbsent(game.id(), id -> {
            Track track = new Track();
            track.state = game.state();
            track.since = UiServiceImpl.now();
            track.round = game.round();
            return track;
        });
    }

    View view(UUID player) {
        return views.computeIfAbsent(player, id -> new View());
    }

    /** View of a player - {@code null} when it was never tracked. */
    View existingView(UUID player) {
        return views.get(player);
    }

    /** Makes the state transition of a match and resets the track per case. */
    void stateChanged(Game game, GameState state) {
        Track track = track(game);
        track.state = state;
        track.since = UiServiceImpl.now();
        track.countdownTotal = 0L; // new countdown section, the old length is meaningless
        if (state == GameState.ROUND_INTRO) {
            track.round = game.round();
            // The door announcements start over for each round.
            track.doorsAnnounced.clear();
        }
        if (state == GameState.RESETTING || state == GameState.ABORTED) {
            // the match is over - its track is no longer needed
            tracks.remove(game.id());
        }
    }

    /** Paradoxes of the current round of a player. */
    int paradoxesOf(Game game, UUID player) {
        // A plain get is used so this lookup never creates a track.
        Track track = tracks.get(game.id());
        return track == null ? 0 : track.paradoxes.getOrDefault(player, 0);
    }

    /**
     * Redraws the HUDs of all online participants and clears those of players no longer in a game.
     */
    void refresh(long now, boolean sidebarDue, boolean actionDue) {
        Set<UUID> shown = new HashSet<>();
        Set<UUID> live = new HashSet<>();
        for (Game game : plugin.games().games()) {
            live.add(game.id());
            Track track = track(game);
            // stateChanged can remove the track for RESETTING or ABORTED. The local track is still
            // used for drawing this tick.
            if (track.state != game.state()) {
                // Reconciliation: whichever direct state transition got past the events becomes visible here
                stateChanged(game, game.state());
            }
            for (Participant participant : GameInfo.online(game)) {
                Player player = participant.player();
                shown.add(player.getUniqueId());
                try {
                    draw(player, game, participant, track, now, sidebarDue, actionDue);
                } catch (RuntimeException e) {
                    // The HUD is cosmetic - one broken player must not block the rest
                    plugin.getLogger().warning("UI: could not draw the interface of " + player.getName() + ": " + e);
                }
            }
        }
        // Tracks of games that are no longer listed are dropped, including those whose end state
        // was never seen.
        tracks.keySet().retainAll(live);
        // Players that dropped out of a game: clean up the display
        for (UUID id : new ArrayList<>(views.keySet())) {
            View view = views.get(id);
            // Only views that were attached to a game are cleared. A view with no gameId has
            // nothing ECOS-specific on screen.
            if (!shown.contains(id) && view.gameId != null) {
                clear(Bukkit.getPlayer(id), id);
            }
        }
    }

    /**
     * Removes all ECOS displays from the player and forgets their status.
     */
    void clear(Player player, UUID id) {
        View view = views.remove(id);
        if (player != null) {
            if (Sidebar.isShown(player)) Sidebar.hide(player);
            // The bar is hidden only if it was actually shown.
            if (view != null && view.bar != null && view.barShown) plugin.platform().hideBossBar(player, view.bar);
            // A blank line is sent only if an ECOS line was sent before.
            if (view != null && view.lastAction != null) plugin.platform().sendActionBar(player, Component.empty());
        } else {
            // The player is offline, so only the stored sidebar state is dropped.
            Sidebar.forget(id);
        }
    }

    void clearAll() {
        for (UUID id : new ArrayList<>(views.keySet())) {
            clear(Bukkit.getPlayer(id), id);
        }
        // Tracks are dropped along with the views, so the next refresh rebuilds them from the
        // current games.
        tracks.clear();
    }

    /**
     * Draws sidebar, boss bar and action bar of one participant.
     */
    private void draw(Player player, Game game, Participant participant, Track track, long now,
                      boolean sidebarDue, boolean actionDue) {
        View view = view(player.getUniqueId());
        // Events queued for another game are discarded when the player switches games.
        if (view.gameId != null && !view.gameId.equals(game.id())) {
            // Switching games: the old events do not belong on the new screen anymore
            view.queue.clear();
        }
        view.gameId = game.id();
        GameState state = game.state();
        // The dictionary is built once per draw and shared by sidebar, boss bar and action bar.
        Object[] values = values(player, game, participant, track, now);

        // --- sidebar: redrawn when due and on every state change
        if (sidebarDue || view.lastState != state) {
            if (Sidebar.enabled()) {
                String section = sidebarSection(game);
                String title = plugin.msg().raw(player, "scoreboard." + section + ".title", values);
                List<String> lines = plugin.msg().list(player, "scoreboard." + section + ".lines", values);
                // Lines beyond the thirteenth are dropped before showing, and the plain copy keeps
                // the same cut.
                if (lines.size() > 13) lines = lines.subList(0, 13);
                Sidebar.show(player, title, lines);
                // Plain copy of the lines
                List<String> plain = new ArrayList<>();
                for (String line : lines) plain.add(Msg.strip(line));
                view.sidebarText = plain;
            } else if (Sidebar.isShown(player)) {
                Sidebar.hide(player);
            }
            view.lastSidebar = now;
        }

        drawBar(player, game, participant, track, view, now, values);
        countdownSounds(player, game, track, view, now);

        // --- Action bar: fallback line plus the event queue, transmitted only when due or changed
        view.queue.setNormal(normalLine(player, game, participant, values));
        // The flag is read on every draw, even with the action bar disabled, so a change from
        // setNormal above is consumed in the same tick.
        boolean queueChanged = view.queue.takeDirty();
        if (plugin.getConfig().getBoolean("ui.actionbar.enabled", true)) {
            if (actionDue || queueChanged || view.lastState != state) {
                Component current = view.queue.current(now);
                // Empty lines are not sent
                if (current != null && !current.equals(Component.empty())) {
                    plugin.platform().sendActionBar(player, current);
                    view.lastAction = current;
                    view.actionText = GameInfo.plain(current);
                }
                // The send time is updated even when the line was empty and nothing went out.
                view.lastActionSend = now;
            }
        }
        // lastState is written last because the sidebar and action bar checks above compare
        // against the previous state.
        view.lastState = state;
    }

    /**
     * Which sidebar section is shown - the shared waiting board before the match, otherwise the
     * board of the mode. Language keys are built from this word.
     */
    private String sidebarSection(Game game) {
        return switch (game.state()) {
            case WAITING, STARTING -> "waiting";
            // Any mode other than war uses the heist board.
            default -> "war".equalsIgnoreCase(game.modeId()) ? "war" : "heist";
        };
    }

    /**
     * Builds the placeholder dictionary - exactly one place, sidebar, boss bar and action bar use the
     * same one, so a name is identical everywhere. The mode's own extras are added over the global layer.
     */
    Object[] values(Player player, Game game, Participant participant, Track track, long now) {
        Arena arena = game.arena();
        String mode = game.modeId();
        var echoes = game.echoes().echoes();
        UUID uuid = participant.uuid();
        // The remaining time is clamped at 0 so the clock never shows a negative time once the
        // round runs over.
        long roundLeft = Math.max(0, game.roundTicks() - game.roundTick());
        String team = participant.team();
        int round = Math.max(game.round(), 0);
        int rounds = Math.max(game.rounds(), 0);
        // The list is flat key/value pairs, so the keys sit at even positions and each value
        // follows its key.
        List<Object> values = new ArrayList<>(Arrays.asList(
                "arena", GameInfo.arenaName(arena),
                "arena_id", arena.id(),
                "mode", GameInfo.modeName(plugin, player, mode),
                "round", round,
                "rounds", rounds,
                // "time" counts down the rest of the round, "elapsed" counts up
                "time", UiFormat.clockTicks(roundLeft),
                "elapsed", UiFormat.clockTicks(game.roundTick()),
                "round_seconds", GameInfo.roundSeconds(plugin, arena, mode),
                "echoes", GameInfo.echoesAlive(echoes),
                "my_echoes", GameInfo.echoesOf(echoes, uuid, false),
                "my_echoes_alive", GameInfo.echoesOf(echoes, uuid, true),
                "index", Math.max(1, round),
                "roman", UiFormat.roman(Math.max(1, round)),
                "paradoxes", track.paradoxes.getOrDefault(uuid, 0),
                "paradoxes_all", track.paradoxesTotal,
                "doors_open", GameInfo.doorsOpen(game),
                "doors", arena.doors().size(),
                "loot_total", arena.lootRequired() > 0 ? arena.lootRequired() : arena.loot().size(),
                "players", GameInfo.players(game),
                "max", GameInfo.maxPlayers(plugin, arena, mode),
                "min", GameInfo.minPlayers(plugin, arena, mode),
                "needed", Math.max(0, GameInfo.minPlayers(plugin, arena, mode) - GameInfo.players(game)),
                "team", team == null ? "" : teamName(player, team),
                "team_color", team == null ? "&7" : teamColor(team),
                "red_alive", GameInfo.aliveOfTeam(game, "red"),
                "blue_alive", GameInfo.aliveOfTeam(game, "blue"),
                "red_echoes", GameInfo.echoesOfTeam(echoes, "red"),
                "blue_echoes", GameInfo.echoesOfTeam(echoes, "blue"),
                "best", best(arena.id(), mode, uuid),
                "player", participant.name() == null ? "" : participant.name()
        ));
        // Mode defaults, overridden by the values the mode actually provides
        Map<String, Object> extras = new java.util.HashMap<>(Map.of(
                "loot", 0, "score_red", 0, "score_blue", 0,
                "kills", 0, "echo_kills", 0, "stars", UiFormat.stars(0, 3),
                "total_time", UiFormat.clockTicks(0L)));
        // Mode values replace the zero defaults, so every placeholder exists even when the mode
        // reports nothing.
        extras.putAll(modeHud(game, participant));
        for (var e : extras.entrySet()) {
            values.add(e.getKey());
            values.add(e.getValue());
        }
        return values.toArray();
    }

    private Map<String, Object> modeHud(Game game, Participant participant) {
        // Without the concrete registry no mode state can be read, and only the defaults appear.
        if (!(plugin.modes() instanceof ModeRegistryImpl registry)) return Map.of();
        AbstractMode mode = registry.modeOf(game);
        Map<String, Object> extras = new HashMap<>();
        if (mode instanceof HeistMode heistMode) {
            HeistGame state = heistMode.peek(game);
            // Loot counts both what is being carried and what has already been delivered.
            if (state != null) extras.put("loot", state.carriers.size() + state.delivered.size());
        } else if (mode instanceof WarMode warMode) {
            WarGame state = warMode.peek(game);
            if (state != null) {
                extras.put("score_red", state.points.getOrDefault("red", 0));
                extras.put("score_blue", state.points.getOrDefault("blue", 0));
                // Per-player kills are only filled for a known participant. Otherwise the zero
                // defaults remain.
                if (participant != null) {
                    extras.put("kills", state.kills.getOrDefault(participant.uuid(), 0));
                    extras.put("echo_kills", state.echoKills.getOrDefault(participant.uuid(), 0));
                }
            }
        }
        return extras;
    }

    /** The team name from the language file - falls back to the team id. */
    private String teamName(Player player, String teamId) {
        String key = "scoreboard.team." + teamId.toLowerCase(Locale.ROOT);
        // Without a language entry, the raw team id is shown.
        return plugin.msg().has(key) ? plugin.msg().raw(player, key) : teamId;
    }

    /** The team color fixed here - the language file only provides the name, so "team_color" is always filled. */
    private static String teamColor(String teamId) {
        return switch (teamId.toLowerCase(Locale.ROOT)) {
            case "red" -> "&c";
            case "blue" -> "&9";
            // Unknown teams are gray, the same as the value for no team.
            default -> "&7";
        };
    }

    /** Formatted best time from the cache; "-" until the asynchronous query has answered. */
    private String best(String arenaId, String mode, UUID uuid) {
        String key = arenaId + "|" + mode + "|" + uuid;
        String cached = bests.get(key);
        if (cached != null) return cached;
        // The "-" placeholder keeps later ticks from starting a second query for the same key. If
        // the query finds no entry or fails, the "-" stays until forgetBest drops it.
        bests.put(key, "-"); // do not ask again while the query is on its way
        try {
            plugin.stats().best(arenaId, mode, uuid).thenAccept(best -> best.ifPresent(entry ->
                    bests.put(key, UiFormat.record(entry.bestMillis()))));
        } catch (RuntimeException e) {
            // without stats there is simply no best time
        }
        return "-";
    }

    /** Drops the cached best times of a player. */
    void forgetBest(UUID player) {
        // Keys are "arena|mode|uuid", so the player's id is always the last part and a suffix
        // match finds every key for that player.
        bests.keySet().removeIf(key -> key.endsWith("|" + player));
    }

    /**
     * Remaining countdown in ticks: the game's own countdown when it has one, otherwise the fallback
     * length minus the time elapsed since the transition.
     */
    private static long countdownTicks(Game game, long fallbackTicks, long sinceTicks) {
        int seconds = game.countdownSeconds();
        // A negative countdownSeconds means the game has no countdown of its own. In that case the
        // configured length counts down from the transition, for example 160 - 50 = 110 ticks, and
        // is clamped at 0. Otherwise 5 seconds becomes 100 ticks.
        return seconds >= 0 ? seconds * 20L : Math.max(0, fallbackTicks - sinceTicks);
    }

    /** Draws the boss bar: language key, progress and color depending on the state. */
    private void drawBar(Player player, Game game, Participant participant, Track track, View view, long now, Object[] values) {
        if (!plugin.getConfig().getBoolean("ui.bossbar.enabled", true)) {
            hideBar(player, view);
            return;
        }
        GameState state = game.state();
        long since = now - track.since;
        String key = null;
        BossBar.Color color = BossBar.Color.WHITE;
        float progress = 1f;
        List<Object> vars = new ArrayList<>(Arrays.asList(values));
        // With rounds at 0 there is never a last round.
        boolean lastRound = game.rounds() > 0 && game.round() >= game.rounds();
        switch (state) {
            case STARTING -> {
                key = "bossbar.starting";
                long left = countdownTicks(game, plugin.getConfig().getInt("game.preparation-seconds", 8) * 20L, since);
                // The total only grows, so the progress stays relative to the longest countdown seen
                track.countdownTotal = Math.max(track.countdownTotal, Math.max(1L, left));
                progress = UiFormat.progress(left, track.countdownTotal);
                vars.add("seconds");
                // Rounds ticks up to whole seconds, with at least 1. For example, 21 ticks left
                // gives 2, 20 gives 1, and 0 gives 1 rather than 0, so the text never reads zero
                // while the state lasts.
                vars.add(Math.max(1L, (left + 19L) / 20L));
            }
            case ROUND_INTRO -> {
                key = "bossbar.intro";
                long left = countdownTicks(game, plugin.getConfig().getInt("round.intro-seconds", 3) * 20L, since);
                // countdownTotal is reset to 0 on every transition, so the maximum starts fresh
                // for each intro and does not carry over from the starting countdown.
                track.countdownTotal = Math.max(track.countdownTotal, Math.max(1L, left));
                progress = UiFormat.progress(left, track.countdownTotal);
                vars.add("seconds");
                vars.add(Math.max(1L, (left + 19L) / 20L));
            }
            case ROUND_LIVE -> {
                // A floor of 1 keeps the progress from dividing by a zero round length.
                long total = Math.max(1, game.roundTicks());
                long left = Math.max(0, total - game.roundTick());
                progress = UiFormat.progress(left, total);
                // reduce-flashing in the player settings turns the blink off
                boolean blink = plugin.getConfig().getBoolean("ui.bossbar.blink", true)
                        && !plugin.settings().flag(player.getUniqueId(), "reduce-flashing", false);
                UiFormat.BarLevel level = UiFormat.barLevel(left,
                        plugin.getConfig().getInt("ui.bossbar.warn-seconds", 10),
                        plugin.getConfig().getInt("ui.bossbar.danger-seconds", 5), blink, lastRound);
                color = switch (level) {
                    case NORMAL -> BossBar.Color.GREEN;
                    case WARN -> BossBar.Color.YELLOW;
                    case DANGER -> BossBar.Color.RED;
                    case BLINK_OFF -> BossBar.Color.WHITE;
                };
                ParticipantState yourPart = participant.state();
                if (yourPart == ParticipantState.DEAD) {
                    key = "bossbar.eliminated";
                    color = BossBar.Color.RED;
                } else if (yourPart == ParticipantState.SPECTATING) {
                    key = "bossbar.spectating";
                } else if (yourPart == ParticipantState.OBSERVING) {
                    key = "bossbar.observing";
                } else {
                    key = lastRound ? "bossbar.last" : "bossbar.recording";
                }
            }
            case ROUND_END -> {
                int cut = Math.max(1, plugin.getConfig().getInt("round.cut-ticks", 10));
                long rewind = Math.max(1L, plugin.getConfig().getInt("round.rewind-seconds", 2) * 20L);
                // For the first cut ticks after the round ends, the bar shows an empty red cut.
                // After that, the rewind progress counts from zero because cut is subtracted from
                // since.
                if (since < cut) {
                    key = "bossbar.cut";
                    color = BossBar.Color.RED;
                    progress = 0f;
                } else if (lastRound) {
                    key = "bossbar.finished";
                    color = BossBar.Color.PURPLE;
                    progress = UiFormat.progress(since - cut, rewind);
                } else {
                    key = "bossbar.rewind";
                    color = BossBar.Color.PURPLE;
                    progress = UiFormat.progress(since - cut, rewind);
                }
            }
            case FINAL_REPLAY -> {
                key = "bossbar.replay";
                color = BossBar.Color.BLUE;
                long total = Math.max(1, game.roundTicks());
                // The tick is capped at the round length so a replay that runs past it shows a
                // full bar.
                progress = UiFormat.progress(Math.min(total, game.roundTick()), total);
            }
            default -> { /* other states: no boss bar */ }
        }
        if (key == null) {
            hideBar(player, view);
            return;
        }
        String raw = plugin.msg().raw(player, key, vars.toArray());
        // An empty language entry hides the bar, which lets the language file turn off a state's
        // bar.
        if (raw.isEmpty()) {
            hideBar(player, view);
            return;
        }
        Component name = Msg.color(raw);
        if (view.bar == null) {
            view.bar = BossBar.bossBar(name, progress, color, overlay());
        } else {
            // Only changed fields are updated
            if (!view.bar.name().equals(name)) view.bar.name(name);
            // Tiny float differences are ignored so the progress is not resent on every tick.
            if (Math.abs(view.bar.progress() - progress) > 0.001f) view.bar.progress(progress);
            if (view.bar.color() != color) view.bar.color(color);
            BossBar.Overlay overlay = overlay();
            if (view.bar.overlay() != overlay) view.bar.overlay(overlay);
        }
        // The bar is shown to the player only once. Later ticks just update its fields.
        if (!view.barShown) {
            plugin.platform().showBossBar(player, view.bar);
            view.barShown = true;
        }
        view.barText = GameInfo.plain(name);
    }

    private void hideBar(Player player, View view) {
        if (view.bar != null && view.barShown) {
            plugin.platform().hideBossBar(player, view.bar);
        }
        view.barShown = false;
        view.barText = "";
    }

    private BossBar.Overlay overlay() {
        String style = plugin.getConfig().getString("ui.bossbar.style", "SOLID");
        // A missing or unknown style falls back to the plain progress overlay.
        return switch (style == null ? "" : style.toUpperCase(Locale.ROOT)) {
            case "SEGMENTED_6" -> BossBar.Overlay.NOTCHED_6;
            case "SEGMENTED_10" -> BossBar.Overlay.NOTCHED_10;
            case "SEGMENTED_12" -> BossBar.Overlay.NOTCHED_12;
            case "SEGMENTED_20" -> BossBar.Overlay.NOTCHED_20;
            default -> BossBar.Overlay.PROGRESS;
        };
    }

    /**
     * Countdown sounds in the last seconds of ROUND_INTRO and ROUND_LIVE; during the live round only
     * for players still playing. Players can turn them off with the {@code countdown-sounds} setting.
     */
    private void countdownSounds(Player player, Game game, Track track, View view, long now) {
        GameState state = game.state();
        int second = -1;
        String sound = null;
        if (state == GameState.ROUND_INTRO) {
            long total = Math.max(1L, plugin.getConfig().getInt("round.intro-seconds", 3) * 20L);
            long left = countdownTicks(game, total, now - track.since);
            // The tick sounds only while the remaining time is within the configured intro length.
            // A game countdown longer than that stays silent until it drops into that range.
            if (left > 0 && left <= total) {
                second = (int) ((left + 19) / 20);
                sound = "round-countdown";
            }
        } else if (state == GameState.ROUND_LIVE) {
            // me returns a participant only while they are PLAYING.
            if (me(game, player) != null) { // dead or spectating: silence in the last 5 seconds too
                long left = game.roundTicks() - game.roundTick();
                // 100 ticks is the last 5 seconds at 20 ticks per second. Each of those seconds
                // sounds once, thanks to the lastSecond check below.
                if (left > 0 && left <= 100) {
                    second = (int) ((left + 19) / 20);
                    sound = "round-tick";
                }
            }
        }
        // view.lastSecond is -1 whenever no countdown runs. Leaving a countdown therefore resets
        // it, and the next countdown plays from its first second again.
        if (second == view.lastSecond) return; // either no countdown or the same second as before
        view.lastSecond = second;
        if (sound != null && plugin.settings().flag(player.getUniqueId(), "countdown-sounds", true)) {
            plugin.msg().playSound(player, sound, null);
        }
    }

    /** Returns the participant of the player - but only while they are still playing. */
    private static Participant me(Game game, Player player) {
        Participant participant = game.participant(player.getUniqueId());
        return participant != null && participant.state() == ParticipantState.PLAYING ? participant : null;
    }

    /** Action bar line depending on the state - {@code null} when no line applies or the text is empty. */
    private Component normalLine(Player player, Game game, Participant participant, Object[] values) {
        String key = switch (game.state()) {
            case WAITING -> GameInfo.players(game) < GameInfo.minPlayers(plugin, game.arena(), game.modeId())
                    ? "actionbar.waiting-needed" : "actionbar.waiting";
            case STARTING -> "actionbar.starting";
            // Round 0 or 1 counts as the first intro.
            case ROUND_INTRO -> game.round() <= 1 ? "actionbar.intro-first" : "actionbar.intro";
            case ROUND_LIVE -> switch (participant.state()) {
                case DEAD -> "actionbar.dead";
                case OBSERVING -> "actionbar.observing";
                case SPECTATING -> "actionbar.spectating";
                default -> "war".equalsIgnoreCase(game.modeId()) ? "actionbar.war" : "actionbar.heist";
            };
            case ROUND_END -> "actionbar.rewind";
            case FINAL_REPLAY -> "actionbar.replay";
            default -> null;
        };
        if (key == null) return null;
        String raw = plugin.msg().raw(player, key, values);
        return raw.isEmpty() ? null : Msg.color(raw);
    }

    // ----- Action bar Events

    /** Publishes an event on the action bar queue of a player. Outside of games, the line goes out directly. */
    void push(Player player, ActionPriority priority, Component line, int ttlTicks, long now) {
        if (player == null || line == null) return;
        // A ttl of 0 or less uses the configured event length, at least 1 second. For example, 3
        // seconds becomes 60 ticks.
        int ttl = ttlTicks > 0 ? ttlTicks
                : Math.max(1, plugin.getConfig().getInt("ui.actionbar.event-seconds", 3)) * 20;
        View view = views.get(player.getUniqueId());
        // Only players attached to a game have a queue that draw sends out. Anyone else gets the
        // line at once, or not at all if the action bar is disabled.
        if (view != null && view.gameId != null) {
            view.queue.push(priority, line, now, ttl);
        } else if (plugin.getConfig().getBoolean("ui.actionbar.enabled", true)) {
            plugin.platform().sendActionBar(player, line);
        }
    }

    // ----- Helpers

    /** Number of active recordings in the match that belong to the player; 0 on failure. */
    static int activeEchoes(Game game, UUID player) {
        int count = 0;
        try {
            for (Recording recording : game.activeRecordings()) {
                if (player.equals(recording.owner())) count++;
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return count;
    }
}
