// Stand-in host: the in-memory server, not the host's own code.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.server.ServerTickStartEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.player.BukkitBossBar;
import standin.player.InventoryImpl;
import standin.player.OfflinePlayerImpl;
import standin.player.PlayerImpl;
import standin.player.ScoreboardManagerImpl;
import standin.world.BlockDataImpl;
import standin.world.WorldImpl;

/**
 * The running server: worlds, online players, plug-ins, scheduler and console, in memory. In realtime
 * mode a main thread ticks 20 times a second and runs the console lines between ticks; otherwise the
 * thread that started it is the main thread and ticks run only when asked.
 */
public final class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");
    private static volatile StandInServer instance;

    private final File dir;
    private final boolean paper;
    private final boolean realtime;
    private final Plugins plugins = new Plugins(this);
    private final Commands commands = new Commands();
    private final Services services = new Services();
    private final Scheduler scheduler = new Scheduler(this);
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final Console console = new Console(this);
    private final ScoreboardManager scoreboards = new ScoreboardManagerImpl();
    private final List<WorldImpl> worlds = new CopyOnWriteArrayList<>();
    private final List<PlayerImpl> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private volatile Thread mainThread;
    private Thread loopThread;
    private volatile int currentTick;
    private volatile boolean stopped;

    private StandInServer(File dir, boolean paper, boolean realtime) {
        this.dir = dir; this.paper = paper; this.realtime = realtime;
    }

    /** Starts a server in the folder: the world "world", the PlaceholderAPI stand-in if asked, then plugins/*.jar. */
    public static StandInServer start(File dir, boolean paper, boolean papi, boolean realtime) {
        StandInServer server = new StandInServer(dir, paper, realtime);
        if (!realtime) {
            server.boot(papi);
            return server;
        }
        CountDownLatch booted = new CountDownLatch(1);
        server.loopThread = new Thread(() -> {
            try {
                server.boot(papi);
            } finally {
                booted.countDown();
            }
            server.loop();
        }, "Server thread");
        server.loopThread.start();
        try {
            booted.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    private void boot(boolean papi) {
        Out.installLogging();
        mainThread = Thread.currentThread();
        instance = this;
        Bukkit.setServer(this);
        LOG.info("Starting " + getName() + " stand-in " + getBukkitVersion() + " in " + dir.getPath());
        File pluginFolder = new File(dir, "plugins");
        pluginFolder.mkdirs();
        addWorld(new WorldImpl(this, "world", null));
        if (papi) plugins.addBuiltIn(new PapiPlugin(), "PlaceholderAPI", "2.11.6", new File(pluginFolder, "PlaceholderAPI"));
        plugins.loadAll(pluginFolder);
        LOG.info("Done; type help for the console's verbs");
    }

    /** 20 ticks a second, the console's lines between them, until stopped. */
    private void loop() {
        long next = System.nanoTime();
        while (!stopped) {
            console.pump();
            if (stopped) break;
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else next = System.nanoTime();
        }
    }

    /** Waits until a realtime server has stopped. */
    void awaitStop() throws InterruptedException { if (loopThread != null) loopThread.join(); }

    public static StandInServer get() { return instance; }
    public boolean paper() { return paper; }
    boolean realtime() { return realtime; }
    boolean stopped() { return stopped; }
    public int currentTick() { return currentTick; }
    public Console console() { return console; }
    public Scheduler scheduler() { return scheduler; }
    Commands commands() { return commands; }
    Services services() { return services; }
    Plugins plugins() { return plugins; }

    /** One tick (main thread): Paper's tick-start event, then the due tasks. */
    public void tick() {
        int tick = ++currentTick;
        if (paper) callEvent(new ServerTickStartEvent(tick));
        // Only the start event fires here; Paper also fires ServerTickEndEvent once each tick's
        // work is done.
        scheduler.tick(tick);
    }

    /**
     * Disables the plug-ins (last first), saves the online players' data and the worlds' blocks under the
     * server's folder, ends the scheduler and its threads and clears the static state.
     */
    public void stop() {
        if (stopped) return;
        LOG.info("Stopping the server");
        plugins.disableAll();
        for (PlayerImpl p : players) p.saveData();
        for (WorldImpl w : worlds) {
            try {
                w.save();
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Could not save the world " + w.getName(), e);
            }
        }
        scheduler.shutdown();
        stopped = true;
        if (instance == this) instance = null;
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        mainThread = null;
    }

    public WorldImpl mainWorld() { return worlds.get(0); }
    public void addWorld(WorldImpl w) { worlds.add(w); }
    public Collection<PlayerImpl> players() { return Collections.unmodifiableList(players); }
    public void addPlayer(PlayerImpl p) {
        players.add(p);
        knownNames.put(p.getUniqueId(), p.getName());
    }
    public void removePlayer(PlayerImpl p) { players.remove(p); }
    public void callEvent(Event e) { plugins.callEvent(e); }
    public boolean permissionDefault(String node, boolean op) { return plugins.permissionDefault(node, op); }

    /** Name and version as the host prints them. */
    static String fullName(Plugin plugin) { return plugin.getName() + " v" + plugin.getDescription().getVersion(); }

    @Override public String getName() { return paper ? "Paper" : "CraftBukkit"; }
    @Override public String getVersion() { return "1.21.11-standin (MC: 1.21.11)"; }
    @Override public String getBukkitVersion() { return "1.21.11-R0.1-SNAPSHOT"; }
    @Override public int getCurrentTick() { return currentTick; }
    /**
     * A fixed 20, where the host reads max-players from its settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players(); }
    @Override public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
    @Override public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new OfflinePlayerImpl(id, knownNames.get(id));
    }
    /** An online or remembered player of that name, else a new one with the offline-mode UUID of the name. */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (Map.Entry<UUID, String> known : knownNames.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) return new OfflinePlayerImpl(known.getKey(), known.getValue());
        }
        // A name never seen gets the offline-mode UUID with no profile lookup, where an
        // online-mode host looks the profile up first.
        return new OfflinePlayerImpl(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
    @Override public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    /** Runs a command line (main thread); an unknown command tells the sender so. */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread()) throw new IllegalStateException("Command dispatched async: " + line);
        if (commands.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public UnsafeValues getUnsafe() { return () -> 4671; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }
    @Override public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }
    @Override public File getWorldContainer() { return dir; }
    /** The loaded world of that name, else a new empty one with the creator's generator. */
    @Override public World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        WorldImpl world = new WorldImpl(this, creator.name(), creator.generator());
        addWorld(world);
        return world;
    }
    @Override public BlockData createBlockData(String data) { return BlockDataImpl.parse(data); }
    @Override public BlockData createBlockData(Material material) { return BlockDataImpl.create(material); }
    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new InventoryImpl(owner, size, "Chest"); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new InventoryImpl(owner, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new InventoryImpl(owner, size, PlainTextComponentSerializer.plainText().serialize(title));
    }
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BukkitBossBar(title, color, style, flags);
    }
}
