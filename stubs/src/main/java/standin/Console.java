// Stand-in host: the console's verbs, not the host's own code.
package standin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import standin.player.Actions;
import standin.world.BlockDataImpl;
import standin.world.WorldImpl;

/**
 * One console line: a host verb (help, wait, stop, papi, block, setblock, entities, tab, or a player
 * verb of {@link Actions}), else the console's command. In realtime mode lines queue up and the main
 * thread runs them between ticks; {@code wait N} holds the following lines back N ticks.
 */
public final class Console {
    private static final String[] HELP = {
        "help | wait <ticks> | stop | papi <player> <text> | block <world> <x> <y> <z> | setblock <world> <x> <y> <z> <data>",
        "join <player> [op] [locale] | quit <player> | cmd <player> <command line> | move <player> <x> <y> <z> [yaw pitch]",
        "tp <player> <x> <y> <z> [world] | rclick <player> [x y z] | lclick <player> [x y z] | break <player> <x> <y> <z>",
        "place <player> <x> <y> <z> | sign <player> <x> <y> <z> <line|line|...> | slot <player> <0-8> | give <player> <material> [amount]",
        "click <player> <raw slot> [left|right|shift] | close <player> | sneak <player> [on|off]",
        "attack <player> <player|entity-uuid> | die <player> | respawn <player> | perm <player> <node> <true|false>",
        "see <player> [sidebar|bossbar|actionbar|title|inventory|hotbar]",
        "entities <world|player> [radius] | tab <player|console> <partial command line> (a trailing space asks for the next word)",
        "Any other line runs as the console's command, e.g. ecos version."
    };

    private final StandInServer server;
    private final Queue<String> queued = new ConcurrentLinkedQueue<>();
    private volatile boolean inputEnded;
    private int holdUntil;

    Console(StandInServer server) { this.server = server; }

    /** Queues a line read from the input (realtime mode). */
    void submit(String line) { queued.add(line); }

    /** No more input: the server stops once the queued lines have run. */
    void endOfInput() { inputEnded = true; }

    /** Runs the queued lines that are not held back by a wait (main thread, between ticks). */
    void pump() {
        while (server.currentTick() >= holdUntil) {
            boolean ended = inputEnded;
            String line = queued.poll();
            if (line == null) {
                if (ended) server.stop();
                return;
            }
            run(line);
            if (server.stopped()) return;
        }
    }

    /** Runs one console line. */
    public void run(String line) {
        String text = line.strip();
        if (text.isEmpty()) return;
        String[] words = text.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "help" -> { for (String help : HELP) Out.print(help); }
                case "wait" -> waitTicks(args.length == 1 ? Integer.parseInt(args[0]) : 1);
                case "stop" -> server.stop();
                case "papi" -> {
                    String[] parts = text.split("\\s+", 3);
                    if (parts.length < 3) Out.print("Usage: papi <player> <text>");
                    else Out.print(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(parts[1]), parts[2]));
                }
                case "block", "setblock" -> block(words[0].toLowerCase(Locale.ROOT).equals("setblock"), args);
                case "entities" -> entities(args);
                case "tab" -> tab(line.stripLeading().split("\\s+", 3));
                default -> {
                    if (!Actions.run(server, words[0].toLowerCase(Locale.ROOT), args)) {
                        server.dispatchCommand(server.getConsoleSender(), text.startsWith("/") ? text.substring(1) : text);
                    }
                }
            }
        } catch (NumberFormatException e) {
            Out.print("Not a number in: " + text);
        } catch (IllegalArgumentException e) {
            Out.print("Refused: " + e.getMessage());
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Console line failed: " + text, e);
        }
    }

    /** Realtime: holds the following lines back; tests: runs the ticks now. */
    private void waitTicks(int ticks) {
        if (server.realtime()) {
            holdUntil = server.currentTick() + ticks;
            return;
        }
        for (int i = 0; i < ticks; i++) {
            server.tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void block(boolean set, String[] args) {
        if (args.length != (set ? 5 : 4)) {
            Out.print(set ? "Usage: setblock <world> <x> <y> <z> <data>" : "Usage: block <world> <x> <y> <z>");
            return;
        }
        if (!(server.getWorld(args[0]) instanceof WorldImpl world)) {
            Out.print("No world " + args[0]);
            return;
        }
        int x = Integer.parseInt(args[1]), y = Integer.parseInt(args[2]), z = Integer.parseInt(args[3]);
        if (!set) {
            Out.print(world.describe(x, y, z));
            return;
        }
        world.setBlock(x, y, z, BlockDataImpl.parse(args[4]));
        Out.print("Changed the block at " + x + ", " + y + ", " + z);
    }

    /** entities world: the world's entities; entities player [radius]: those within the radius (16) of the player, nearest first. */
    private void entities(String[] args) {
        if (args.length == 0) {
            Out.print("Usage: entities <world|player> [radius]");
            return;
        }
        Player near = server.getPlayerExact(args[0]);
        World world = near != null ? near.getWorld() : server.getWorld(args[0]);
        if (world == null) {
            Out.print("No world or player " + args[0]);
            return;
        }
        double radius = args.length > 1 ? Double.parseDouble(args[1]) : 16;
        List<Entity> found = world.getEntities();
        if (near != null) {
            found = found.stream().filter(e -> e != near && e.getLocation().distance(near.getLocation()) <= radius)
                    .sorted(Comparator.comparingDouble(e -> e.getLocation().distance(near.getLocation()))).toList();
        }
        if (found.isEmpty()) Out.print("No entities");
        for (Entity e : found) {
            Location l = e.getLocation();
            Out.print(String.format(Locale.ROOT, "%s %s \"%s\" at %s %.2f %.2f %.2f", e.getUniqueId(), e.getType(), e.getName(),
                    world.getName(), l.getX(), l.getY(), l.getZ()));
        }
    }

    /** tab sender line: the completions the sender's client would be offered for the partial command line. */
    private void tab(String[] parts) {
        if (parts.length < 3) {
            Out.print("Usage: tab <player|console> <partial command line>");
            return;
        }
        CommandSender sender = parts[1].equalsIgnoreCase("console") ? server.getConsoleSender() : server.getPlayerExact(parts[1]);
        if (sender == null) {
            Out.print("No player " + parts[1] + " online");
            return;
        }
        List<String> options = server.commands().complete(sender, parts[2].replaceFirst("^/", ""));
        Out.print("Completions of \"" + parts[2] + "\": " + (options.isEmpty() ? "none" : String.join(", ", options)));
    }
}
