package com.jaldevik.ecos.mode.tutorial;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mode.hint.HintManager;
import com.jaldevik.ecos.stats.SettingsStore;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Drives {@link TutorialScript} during a tutorial heist: polls the mechanisms and shows the next due hint to the playing participants.
 */
public final class TutorialDirector {

    private final EcosPlugin plugin;
    private final HintManager hints;
    /**
     * Hint progress is keyed by game id. onGameStart adds it, onGameEnd removes it, and onTick
     * recreates it if missing.
     */
    private final Map<UUID, Progress> games = new HashMap<>();

    public TutorialDirector(EcosPlugin plugin, HintManager hints) {
        this.plugin = plugin;
        this.hints = hints;
    }

    /** The configured tutorial arena id. */
    public String arenaId() {
        return plugin.getConfig().getString("tutorial.arena", "tutorial");
    }

    /** Whether {@code game} is a heist in the tutorial arena, or in an arena built from the tutorial example. */
    public boolean isTutorial(Game game) {
        if (game == null || !"heist".equals(game.modeId())) {
            return false;
        }
        Arena arena = game.arena();
        // Arena id matching ignores case. Arenas built from the tutorial example count even under
        // another id.
        return arena != null && (arena.id().equalsIgnoreCase(arenaId()) || "tutorial".equalsIgnoreCase(arena.example()));
    }

    public void onGameStart(Game game) {
        if (isTutorial(game)) {
            games.put(game.id(), new Progress());
        }
    }

    public void onGameEnd(Game game) {
        games.remove(game.id());
    }

    public void onTick(Game game, int tick) {
        // Polls every 5th tick. The script thresholds (30, 60, 160) are multiples of 5, so they
        // are hit exactly.
        if (tick % 5 != 0 || !isTutorial(game)) {
            return;
        }
        Progress progress = games.computeIfAbsent(game.id(), id -> new Progress());
        // A new round clears the shown set so that round's hints can fire. The initial -1 forces
        // this on the first poll.
        if (progress.round != game.round()) {
            progress.round = game.round();
            progress.shown.clear();
        }

        TutorialScript.Step step = TutorialScript.next(game.round(), tick, inputsOn(game), progress.shown);
        if (step == null) {
            return;
        }
        // The step is marked before sending, so it never repeats this round, even when nobody is
        // PLAYING to receive it.
        progress.shown.add(step);
        for (Participant participant : game.participants()) {
            Player player = participant.player();
            // Only participants still playing with an online player see hints. At most one step is
            // shown per poll.
            if (participant.state() == ParticipantState.PLAYING && player != null) {
                hints.show(player, "tutorial.step." + step.key());
            }
        }
    }

    /** How many of the arena's inputs are currently on. */
    public static int inputsOn(Game game) {
        MechanismEngine engine = game.mechanisms();
        // Without a mechanism engine, no inputs count as on.
        if (engine == null) {
            return 0;
        }
        int on = 0;
        for (InputDef input : game.arena().inputs()) {
            // An input the engine throws on counts as off, so one failing input does not stop the
            // count.
            try {
                if (engine.inputOn(input.id())) {
                    on++;
                }
            } catch (RuntimeException ignored) {
                // treated as off
            }
        }
        return on;
    }

    /** On a won tutorial, marks it done (outside test games) and points the players at the configured next arena. */
    public void onResult(Game game, boolean won) {
        if (!won || !isTutorial(game)) {
            return;
        }
        SettingsStore store = plugin.settings();
        String nextId = plugin.getConfig().getString("tutorial.next-arena", "bank");
        // Next arena is null when the configured id is blank or no arena registry exists. It is
        // announced only if enabled.
        Arena next = nextId == null || nextId.isBlank() || plugin.arenas() == null ? null : plugin.arenas().get(nextId);
        for (Participant participant : game.participants()) {
            // Participants who left neither get the done flag nor the messages. Players who are
            // offline still get the flag.
            if (participant.state() == ParticipantState.LEFT) {
                continue;
            }
            if (store != null && !game.test()) {
                store.set(participant.uuid(), DONE_KEY, "true");
            }
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            plugin.msg().sendRaw(player, "tutorial.done");
            if (next != null && next.enabled()) {
                plugin.msg().sendRaw(player, "tutorial.next",
                        "arena", next.id(),
                        "name", PlainTextComponentSerializer.plainText().serialize(next.displayName()));
            }
        }
    }

    /**
     * Offers the tutorial a few seconds after joining, if enabled in the config and the player is not in a game by then.
     */
    public void offerOnJoin(Player player) {
        if (!plugin.getConfig().getBoolean("tutorial.offer-on-first-join", true)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // 60 ticks is 3 seconds at 20 ticks per second. The player is looked up again by UUID
        // because they may have logged out meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null && plugin.games() != null && plugin.games().gameOf(online) == null) {
                offer(online, false);
            }
        }, 60L);
    }

    /**
     * Offers the tutorial to {@code player}. Unless forced, players who already cleared it or were already offered it are skipped.
     *
     * @return whether an offer was actually sent
     */
    public boolean offer(Player player, boolean force) {
        Arena arena = plugin.arenas() == null ? null : plugin.arenas().get(arenaId());
        if (arena == null || !arena.enabled()) {
            return false; // no usable tutorial arena
        }
        SettingsStore store = plugin.settings();
        // Forcing skips the done and offered checks. Without a settings store nothing is
        // remembered, so every call sends an offer.
        if (!force && store != null) {
            if (store.flag(player.getUniqueId(), DONE_KEY, false) || store.flag(player.getUniqueId(), OFFERED_KEY, false)) {
                return false;
            }
        }
        if (store != null) {
            store.set(player.getUniqueId(), OFFERED_KEY, "true");
        }
        plugin.msg().sendRaw(player, "tutorial.offer");
        return true;
    }

    /** Whether the player has cleared the tour. */
    public boolean done(UUID uuid) {
        SettingsStore store = plugin.settings();
        return store != null && store.flag(uuid, DONE_KEY, false);
    }

    public void clear() {
        games.clear();
    }

    private static final class Progress {
        /**
         * Starts at -1 so the first poll always counts as a round change.
         */
        int round = -1;
        final Set<TutorialScript.Step> shown = EnumSet.noneOf(TutorialScript.Step.class);
    }

    /** A player's saved flag marking that they were offered the tour. */
    public static final String OFFERED_KEY = "tutorial-offered";

    /** A player's saved flag marking that they cleared the tour. */
    public static final String DONE_KEY = "tutorial-done";
}
