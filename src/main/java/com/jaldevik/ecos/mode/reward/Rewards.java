package com.jaldevik.ecos.mode.reward;

import com.jaldevik.ecos.EcosPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The game rewards as DATA: an ordered command list per reward
 * key in the config. Supports the placeholders {@code {player}} (the player
 * name) and {@code {uuid}} plus any extra placeholders passed per call.
 *
 * <p>A reward for a player who is currently in a game is QUEUED and its
 * commands executed in order later via {@link #flush}. Only when the
 * player is not in a game does the reward fire at once.</p>
 */
public final class Rewards {

    private final Function<String, List<String>> config;
    private final Predicate<UUID> inGame;
    private final BiConsumer<String, String> dispatcher;

    /** Queued commands per player: (reward key, command). */
    private final Map<UUID, List<String[]>> pending = new LinkedHashMap<>();

    /** Production constructor: reads the config, asks the game list, dispatches on the console. */
    public Rewards(EcosPlugin plugin) {
        // Each reward key maps to the config list "rewards.<key>".
        this(key -> plugin.getConfig().getStringList("rewards." + key),
                uuid -> {
                    Player player = Bukkit.getPlayer(uuid);
                    return player != null && plugin.games() != null
                            && plugin.games().gameOf(player) != null;
                },
                (key, command) -> {
                    try {
                        // An unknown command is only logged here. Because nothing is thrown, it
                        // still counts as executed.
                        if (!Bukkit.dispatchCommand(
                                Bukkit.getConsoleSender(), command)) {
                            plugin.getLogger().warning("rewards." + key
                                    + ": the command '" + command + "' is unknown");
                        }
                    } catch (RuntimeException ex) {
                        plugin.getLogger().log(Level.WARNING,
                                "rewards." + key + ": the command '" + command + "' failed", ex);
                        // The exception is rethrown so that dispatch() counts the command as
                        // failed; the log entry is written here.
                        throw ex;
                    }
                });
    }

    /** The testable constructor: config and dispatch injected. */
    Rewards(Function<String, List<String>> config, Predicate<UUID> inGame,
            BiConsumer<String, String> dispatcher) {
        this.config = config;
        this.inGame = inGame;
        this.dispatcher = dispatcher;
    }

    /**
     * The reward commands of a key, placeholders substituted, without execution - also available for
     * previews and tests. Empty when nothing is configured.
     */
    public List<String> commands(String rewardKey, String playerName, UUID uuid,
                                 Map<String, String> extra) {
        List<String> out = new ArrayList<>();
        List<String> raw = config.apply(rewardKey);
        if (raw == null) {
            return out;
        }
        for (String line : raw) {
            if (line == null || line.isBlank()) {
                continue;
            }
            String command = line.trim();
            // The leading slash is stripped because console dispatch takes the command without
            // one.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            // {player} and {uuid} are replaced before the extras, so an extra named "player" or
            // "uuid" has nothing left to replace.
            command = command
                    .replace("{player}", safe(playerName))
                    .replace("{uuid}", uuid == null ? "" : uuid.toString());
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    // Only the values are filtered through safe(); the placeholder names are used
                    // as given.
                    command = command.replace("{" + entry.getKey() + "}", safe(entry.getValue()));
                }
            }
            out.add(command);
        }
        return out;
    }

    /**
     * Runs a reward: placeholders replaced, then - player in a game = queued
     * for a later flush - else executed as the console.
     *
     * @return the number of the commands queued, or executed successfully now
     * (0 = nothing configured)
     */
    public int run(String rewardKey, String playerName, UUID uuid, Map<String, String> extra) {
        List<String> commands = commands(rewardKey, playerName, uuid, extra);
        if (commands.isEmpty()) {
            return 0;
        }
        // Without a UUID a reward can never be queued, so it always runs at once.
        if (uuid != null && inGame.test(uuid)) {
            // In a game: the commands wait for the flush.
            // The key is kept for the log.
            List<String[]> queued = pending.computeIfAbsent(uuid, id -> new ArrayList<>());
            for (String command : commands) {
                queued.add(new String[]{rewardKey, command});
            }
            return commands.size();
        }
        int executed = 0;
        for (String command : commands) {
            if (dispatch(rewardKey, command)) {
                executed++;
            }
        }
        return executed;
    }

    /**
     * Runs all queued commands of a player in order.
     *
     * @return the number of the commands executed
     */
    public int flush(UUID uuid) {
        // The queue is removed before dispatch, so failed commands are not retried. A second flush
        // returns 0.
        List<String[]> queued = uuid == null ? null : pending.remove(uuid);
        if (queued == null) {
            return 0;
        }
        int executed = 0;
        for (String[] entry : queued) {
            if (dispatch(entry[0], entry[1])) {
                executed++;
            }
        }
        return executed;
    }

    /** The number of the commands queued for a player. */
    public int waiting(UUID uuid) {
        // A null or unknown UUID just gives 0.
        List<String[]> queued = pending.get(uuid);
        return queued == null ? 0 : queued.size();
    }

    private boolean dispatch(String rewardKey, String command) {
        try {
            dispatcher.accept(rewardKey, command);
            return true;
        } catch (RuntimeException ignored) {
            // A failed command is counted as not executed, and the remaining commands still run.
            return false; // logged by the production dispatcher
        }
    }

    /**
     * Placeholder values are kept command-safe (a malicious player name
     * must not manufacture additional commands).
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Spaces, semicolons and other separators are dropped, so a value cannot add arguments
            // or commands. For example, "Bob; op x" becomes "Bobopx".
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
