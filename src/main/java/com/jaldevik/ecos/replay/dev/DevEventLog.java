/*
 * Bukkit listener that, at MONITOR priority, turns paradox, key pickup, door change and game end
 * events into single ECOSDEV log lines. Those lines are written only while the plugin reports dev
 * commands enabled. Paradox events are also kept as Entry records in one deque shared by all
 * arenas, whether or not the dev flag is on. A game state change to STARTING clears one arena's
 * entries, and paradoxes(arena) reads back the entries of that arena's newest game. One instance
 * is held statically and is created and registered as a listener through install.
 */
package com.jaldevik.ecos.replay.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosDoorChangeEvent;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosGameStateEvent;
import com.jaldevik.ecos.api.event.EcosKeyPickupEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.Paradox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Listens to game events and logs them under the {@code ECOSDEV} tag when dev commands are enabled.
 * The most recent paradoxes are also kept in memory so they can be read back per arena.
 */
public final class DevEventLog implements Listener {
    /**
     * One kept paradox: the game id, the arena id and the round. It also holds the kind key and
     * the outcome, which is lowercased or "ignore" when cancelled. The owner is "-" and the echo
     * index is 0 when there is no echo. It ends with the tick and the door id; a negative door id
     * is left out of the log line.
     */
    public record Entry(UUID game, String arena, int round, String kind, String outcome,
                        String owner, int echo, int tick, int door) {}

    /**
     * Cap on stored entries across all arenas together; the 65th addition evicts the oldest entry,
     * whichever arena it came from.
     */
    private static final int KEEP = 64;
    /**
     * Replaced whenever install is called with a different plugin object than the one the held log
     * was built for.
     */
    private static DevEventLog instance;

    /** The one log for a plugin, creating and registering it on first asking. */
    public static synchronized DevEventLog install(EcosPlugin plugin) {
        if (instance == null || instance.plugin != plugin) {
            instance = new DevEventLog(plugin);
            Bukkit.getPluginManager().registerEvents(instance, plugin);
        }
        return instance;
    }

    private final EcosPlugin plugin;
    private final Deque<Entry> paradoxes = new ArrayDeque<>();

    private DevEventLog(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /** Writes a line only when dev commands are enabled. */
    private void log(String body) {
        // The flag is read on every call, so toggling it takes effect without reinstalling the
        // log.
        if (plugin.devCommandsEnabled()) plugin.getLogger().info("ECOSDEV " + body);
    }

    /** The kept paradoxes from the newest logged game of {@code arena} — empty when there are none. */
    public List<Entry> paradoxes(String arena) {
        // The first pass ends on the game id of the last matching entry in deque order, which is
        // the most recently added; arena ids match case-insensitively. For example, entries A:g1,
        // B:g2, A:g3 asked for "a" give g3.
        UUID newest = null;
        for (Entry e : paradoxes) {
            if (e.arena().equalsIgnoreCase(arena)) newest = e.game();
        }
        List<Entry> out = new ArrayList<>();
        for (Entry e : paradoxes) {
            // The second pass keeps only that game's entries, in insertion order. With no match,
            // newest stays null, equals(null) is false, and the result is empty.
            if (e.arena().equalsIgnoreCase(arena) && e.game().equals(newest)) out.add(e);
        }
        return out;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onState(EcosGameStateEvent event) {
        // Only a transition into STARTING resets the arena, so a new game there does not show
        // paradoxes left from an earlier game.
        if (event.getTo() != GameState.STARTING) return;
        String arena = event.getGame().arena().id();
        paradoxes.removeIf(e -> e.arena().equalsIgnoreCase(arena));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onParadox(EcosParadoxEvent event) {
        Paradox paradox = event.getParadox();
        Echo echo = paradox.echo();
        // Cancelled events are stored as "ignore"; otherwise the outcome's string form is
        // lowercased, and a null outcome becomes "null" through String.valueOf.
        String outcome = event.isCancelled() ? "ignore"
            : String.valueOf(event.getOutcome()).toLowerCase(Locale.ROOT);
        Entry entry = new Entry(event.getGame().id(), event.getGame().arena().id(), event.getGame().round(),
            paradox.kind().key(), outcome, echo == null ? "-" : echo.ownerName(),
            echo == null ? 0 : echo.index(), paradox.tick(), paradox.doorId());
        // Appending first and then trimming from the front keeps the deque at most KEEP long.
        paradoxes.addLast(entry);
        while (paradoxes.size() > KEEP) paradoxes.removeFirst();
        log("event=paradox arena=" + entry.arena() + " round=" + entry.round()
            + " kind=" + entry.kind() + " outcome=" + entry.outcome()
            + " owner=" + entry.owner() + " echo=" + entry.echo()
            + " tick=" + entry.tick()
            + (entry.door() >= 0 ? " door=" + entry.door() : ""));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKey(EcosKeyPickupEvent event) {
        // The tick is the game's roundTick at the moment the event is handled.
        log("event=key arena=" + event.getGame().arena().id()
            + " round=" + event.getGame().round()
            + " lock=" + event.getLockInputId()
            + " by=" + who(event.getActor())
            + " tick=" + event.getGame().roundTick());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDoor(EcosDoorChangeEvent event) {
        log("event=door arena=" + event.getGame().arena().id()
            + " round=" + event.getGame().round()
            + " door=" + event.getDoorId()
            + " open=" + event.isOpen()
            + " tick=" + event.getGame().roundTick());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnd(EcosGameEndEvent event) {
        GameResult result = event.getResult();
        StringBuilder line = new StringBuilder("event=end arena=").append(event.getGame().arena().id())
            .append(" reason=").append(event.getReason());
        // A null result still logs the arena and reason, only without totals or per-player fields.
        if (result != null) {
            line.append(" rounds=").append(result.roundsPlayed())
                .append(" millis=").append(result.millis())
                .append(" max_echoes=").append(result.maxEchoes());
            // Each player adds one space-free token such as player=<name>:won=...,paradoxes=...,
            // so the line stays split by spaces into key=value pairs.
            for (ParticipantResult player : result.players()) {
                line.append(" player=").append(player.name())
                    .append(":won=").append(player.won())
                    .append(",stars=").append(player.stars())
                    .append(",millis=").append(player.millis())
                    .append(",echoes=").append(player.echoesUsed())
                    .append(",paradoxes=").append(player.paradoxes());
            }
        }
        log(line.toString());
    }

    /**
     * Echoes report the owner name and index, and participants report their name. Any other actor
     * falls back to its isEcho flag, and a null actor gives "-".
     */
    private static String who(Actor actor) {
        if (actor == null) return "-";
        if (actor instanceof Echo echo) return "echo:" + echo.ownerName() + "#" + echo.index();
        if (actor instanceof Participant participant) return "player:" + participant.name();
        return actor.isEcho() ? "echo" : "player";
    }
}
