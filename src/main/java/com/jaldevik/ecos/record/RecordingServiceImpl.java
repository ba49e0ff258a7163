package com.jaldevik.ecos.record;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.PlatformFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Default {@link RecordingService}. It owns the live {@link RecordingSessionImpl}s,
 * a {@link RecorderListener} that feeds them from Bukkit events, and dev-mode
 * recordings started by hand.
 */
public final class RecordingServiceImpl implements RecordingService {
    /** Dev recordings are capped; a forgotten one must not grow without bound. */
    static final int DEV_MAX_SECONDS = 600;

    /**
     * Keyed by player uuid, so a player has at most one session, whether it belongs to a round or
     * to a dev take.
     */
    private final EcosPlugin plugin;
    private final Map<UUID, RecordingSessionImpl> sessions = new HashMap<>();
    /** game id to the players whose recordings it owns, so a game never touches another's. */
    private final Map<UUID, List<UUID>> byGame = new HashMap<>();
    /** Dev recordings, per player. */
    private final Map<UUID, DevRecording> dev = new LinkedHashMap<>();

    private RecorderListener listener;
    private Listener swingListener;
    private BukkitTask devTask;
    private EcorecCodec codec;
    /** The most recently finished recording; volatile so other threads see it once set. */
    private volatile Recording last;
    private int equipCheckTicks = 5;
    private int maxActions = 2000;
    /**
     * Only ever set to true, so the palette overflow warning is logged at most once for the life
     * of this instance.
     */
    private boolean warnedOverflow;

    public RecordingServiceImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Config is read before any session can be created, so new sessions get the configured limits
     * rather than the defaults.
     */
    @Override
    public void start() {
        this.readConfig();
        this.codec = EcorecCodec.forPlatform(this.plugin.platform());
        this.listener = new RecorderListener(this.plugin, this);
        this.plugin.getServer().getPluginManager().registerEvents(this.listener, this.plugin);

        // Swing: the Paper listener on Paper, Spigot's arm animation otherwise.
        RecorderListener target = this.listener;
        // The Paper hook is created by class name, so this class needs no direct link to
        // Paper-only types.
        if (Platform.get().isPaper()) {
            SwingHook hook = PlatformFactory.create(SwingHook.PAPER, SwingHook.class, this.plugin);
            hook.target(target::swing);
            this.swingListener = hook;
        } else {
            this.swingListener = new RecorderListener.SpigotSwing(target);
        }
        this.plugin.getServer().getPluginManager().registerEvents(this.swingListener, this.plugin);
    }

    @Override
    public void reload() {
        this.readConfig();
    }

    private void readConfig() {
        // Clamped to 1..100; e.g. 0 becomes 1 and 500 becomes 100.
        this.equipCheckTicks = Math.max(1, Math.min(100, this.plugin.getConfig()
                .getInt("recording.equip-check-ticks", 5)));
        // Raised to at least 16, with no upper bound; e.g. 5 becomes 16.
        this.maxActions = Math.max(16, this.plugin.getConfig().getInt("recording.max-actions-per-round", 2000));
    }

    @Override
    public void shutdown() {
        // The timer is cancelled before the maps are cleared, so devTick cannot run against an
        // emptied state.
        if (this.devTask != null) {
            this.devTask.cancel();
            this.devTask = null;
        }
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
            this.listener = null;
        }
        if (this.swingListener != null) {
            HandlerList.unregisterAll(this.swingListener);
            this.swingListener = null;
        }
        // Unfinished sessions are discarded.
        this.sessions.clear();
        this.byGame.clear();
        this.dev.clear();
        this.last = null;
    }

    @Override
    public void begin(Game game, Collection<Player> players, int round) {
        // Re-recording a game's round replaces the old takes rather than stacking.
        List<UUID> previous = this.byGame.remove(game.id());
        if (previous != null) {
            for (UUID id : previous) this.sessions.remove(id);
        }
        // Round takes are anchored to the arena's minimum corner, so positions are stored relative
        // to it.
        BlockBox region = game.arena().region();
        List<UUID> ids = new ArrayList<>(players.size());
        for (Player player : players) {
            UUID id = player.getUniqueId();
            // A player must not keep two takes.
            this.dropDev(id);
            this.sessions.put(id, this.newSession(player, round,
                    region.minX(), region.minY(), region.minZ()));
            ids.add(id);
        }
        this.byGame.put(game.id(), ids);
    }

    private RecordingSessionImpl newSession(Player player, int round, int ox, int oy, int oz) {
        return new RecordingSessionImpl(player.getUniqueId(), player.getName(), round,
                ox, oy, oz, this.skinOf(player), this.equipCheckTicks, this.maxActions);
    }

    /**
     * Falls back to a name-only StoredSkin when there is no body service, when it returns null, or
     * when it throws; a failed capture is logged and never stops the recording.
     */
    private SkinRef skinOf(Player player) {
        try {
            SkinRef skin = this.plugin.bodies() == null ? null : this.plugin.bodies().captureSkin(player);
            if (skin != null) return skin;
        } catch (RuntimeException e) {
            this.plugin.getLogger().log(Level.WARNING,
                    "Could not capture the skin of " + player.getName(), e);
        }
        return new EcorecCodec.StoredSkin(player.getName(), false);
    }

    /**
     * Only the players this game registered in begin are sampled; closed sessions are skipped.
     */
    @Override
    public void sample(Game game, int tick) {
        List<UUID> ids = this.byGame.get(game.id());
        if (ids == null) return;
        for (UUID id : ids) {
            RecordingSessionImpl session = this.sessions.get(id);
            if (session == null || session.closed()) continue;
            Player player = Bukkit.getPlayer(id);
            if (player == null) {
                // Offline: cut the take where the quit happened.
                session.cut(null, RecordedAction.EndCause.QUIT);
                continue;
            }
            session.sample(player, tick);
        }
    }

    /**
     * Entries keep the player order given to begin. The map is empty when the game was never begun
     * or was already ended, and a player whose session is gone is left out.
     */
    @Override
    public Map<UUID, Recording> end(Game game, int tick) {
        Map<UUID, Recording> takes = new LinkedHashMap<>();
        List<UUID> ids = this.byGame.remove(game.id());
        if (ids == null) return takes;
        for (UUID id : ids) {
            RecordingSessionImpl session = this.sessions.remove(id);
            if (session == null) continue;
            takes.put(id, this.finish(session, tick));
        }
        return takes;
    }

    /**
     * The palette warning is logged once per instance; the dropped-actions warning is logged for
     * every take that lost actions.
     */
    private Recording finish(RecordingSessionImpl session, int tick) {
        Recording recording = session.finish(tick);
        if (session.paletteOverflowed() && !this.warnedOverflow) {
            this.warnedOverflow = true;
            this.plugin.getLogger().warning(session.ownerName()
                    + " used more than 255 different items in one round; the rest are"
                    + " shown as an empty hand by the echo.");
        }
        if (session.droppedActions() > 0) {
            this.plugin.getLogger().warning("Recording of " + session.ownerName() + ": " + session.droppedActions()
                    + " actions over recording.max-actions-per-round were not recorded.");
        }
        this.last = recording;
        return recording;
    }

    @Override
    public void cut(Player player, RecordedAction.End end) {
        if (player == null) return;
        RecordingSessionImpl session = this.sessions.get(player.getUniqueId());
        if (session == null || session.closed()) return;
        // A null end is recorded as a MODE cut.
        session.cut(player, end == null ? RecordedAction.EndCause.MODE : end.cause());
        // A cut also ends the player's dev take, if any.
        if (this.dev.containsKey(player.getUniqueId())) this.devStop(player.getUniqueId());
    }

    /**
     * Unlike openSession, this also returns sessions that are already closed.
     */
    @Override
    public RecordingSession sessionOf(UUID playerId) {
        return this.sessions.get(playerId);
    }

    /** The player's session if it is still open, otherwise null. */
    RecordingSessionImpl openSession(UUID playerId) {
        RecordingSessionImpl session = this.sessions.get(playerId);
        return session == null || session.closed() ? null : session;
    }

    @Override
    public Recording lastRecording() {
        return this.last;
    }

    /** Replaces the recording returned by {@link #lastRecording()}. */
    void setLastRecording(Recording recording) {
        this.last = recording;
    }

    // ------------------------------------------------------------------ //
    //  Dev recording
    // ------------------------------------------------------------------ //

    /** The codec for this platform, created on first use. */
    public EcorecCodec codec() {
        if (this.codec == null) this.codec = EcorecCodec.forPlatform(this.plugin.platform());
        return this.codec;
    }

    public int sessionCount() {
        return this.sessions.size();
    }

    /** Every dev recording running right now. */
    public Collection<DevRecording> devRecordings() {
        // A copy, so callers cannot change the map and devTick can iterate while devStop removes
        // entries.
        return List.copyOf(this.dev.values());
    }

    public DevRecording devRecording(UUID playerId) {
        return this.dev.get(playerId);
    }

    /**
     * Start a dev recording for {@code player}. It runs until stopped, until the player
     * goes offline, or until {@code maxSeconds} (clamped to 1..{@link #DEV_MAX_SECONDS}).
     *
     * <p>Standing in an arena anchors the take to the arena's minimum corner; anywhere
     * else anchors it to the player's block.
     *
     * @return true once the recording is running (false if it could not start)
     */
    public boolean devStart(Player player, int maxSeconds) {
        UUID id = player.getUniqueId();
        // A running round recording is never replaced; an older dev take is.
        RecordingSessionImpl running = this.sessions.get(id);
        // A session that is not in the dev map belongs to a round, so the start is refused.
        if (running != null && !this.dev.containsKey(id)) return false;
        // An older dev take is discarded unfinished, so it produces no Recording.
        this.dropDev(id);

        Location location = player.getLocation();
        // With no arena service, the take is treated as being outside any arena.
        Arena arena = this.plugin.arenas() == null ? null : this.plugin.arenas().at(location);
        int ox = arena != null ? arena.region().minX() : location.getBlockX();
        int oy = arena != null ? arena.region().minY() : location.getBlockY();
        int oz = arena != null ? arena.region().minZ() : location.getBlockZ();

        // Dev takes always use round 1.
        RecordingSessionImpl session = this.newSession(player, 1, ox, oy, oz);
        this.sessions.put(id, session);

        // At 20 ticks a second: 30 gives 600 ticks, 0 gives 20 and 9999 gives 12000.
        int seconds = Math.max(1, Math.min(DEV_MAX_SECONDS, maxSeconds));
        DevRecording take = new DevRecording(id, player.getName(), session,
                seconds * 20, location.getWorld().getName(), ox, oy, oz,
                arena == null ? null : arena.id());
        this.dev.put(id, take);

        // Sample the first tick now.
        session.sample(player, 0);
        if (this.devTask == null) {
            // One shared timer serves every dev take. It runs each tick and is cancelled once the
            // dev map is empty.
            this.devTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::devTick, 1L, 1L);
        }
        return true;
    }

    /**
     * Stop a dev recording and return what was captured. It also becomes
     * {@link #lastRecording()}.
     *
     * @return the capture, or null when {@code playerId} was not recording
     */
    public Recording devStop(UUID playerId) {
        // The take is removed from both maps before finishing, so devTick's snapshot skips it from
        // here on.
        DevRecording take = this.dev.remove(playerId);
        if (take == null) return null;
        this.sessions.remove(playerId);
        if (this.dev.isEmpty() && this.devTask != null) {
            this.devTask.cancel();
            this.devTask = null;
        }
        // Finishing at the take's own frame count means padTo adds no extra frames.
        Recording recording = this.finish(take.session, take.session.length());
        take.finished = recording;
        return recording;
    }

    /** Drop a dev take without finishing it. */
    private void dropDev(UUID playerId) {
        // The session is removed only when a dev take existed, so a round session is never dropped
        // here.
        if (this.dev.remove(playerId) != null) this.sessions.remove(playerId);
        if (this.dev.isEmpty() && this.devTask != null) {
            this.devTask.cancel();
            this.devTask = null;
        }
    }

    private void devTick() {
        // Snapshot: devStop mutates the map.
        for (DevRecording take : List.copyOf(this.dev.values())) {
            RecordingSessionImpl session = take.session;
            Player player = Bukkit.getPlayer(take.player);
            // A session closed by a terminal action such as a death is finished here as well.
            if (player == null || session.closed()) {
                // Offline: cut the take where the quit happened.
                if (player == null) session.cut(null, RecordedAction.EndCause.QUIT);
                this.devStop(take.player);
                continue;
            }
            // Dev takes advance one frame per timer run, numbered from their last sampled tick.
            int tick = session.tick() + 1;
            session.sample(player, tick);
            // tick + 1 is the frame count after this sample; with maxTicks 600 the take stops
            // after tick 599, with 600 frames.
            if (tick + 1 >= take.maxTicks) {
                player.sendMessage("[EchoLoop dev] record stopped at the time limit ("
                        + this.devStop(take.player).length() + " ticks).");
            }
        }
    }

    /** A running or finished dev recording. */
    public static final class DevRecording {
        public final UUID player;
        public final String name;
        final RecordingSessionImpl session;
        /** The tick count the take is cut at. */
        public final int maxTicks;
        public final String world;
        /** The take's origin block. */
        public final int originX, originY, originZ;
        /** The id of the arena the take was started in, if any. */
        public final String arena;
        /**
         * Set by devStop; null while the take is running.
         */
        Recording finished;

        DevRecording(UUID player, String name, RecordingSessionImpl session, int maxTicks,
                     String world, int originX, int originY, int originZ, String arena) {
            this.player = player;
            this.name = name;
            this.session = session;
            this.maxTicks = maxTicks;
            this.world = world;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.arena = arena;
        }

        /**
         * Frames captured so far.
         */
        public int ticks() {
            return this.session.length();
        }

        public int actions() {
            return this.session.actionCount();
        }
    }
}
