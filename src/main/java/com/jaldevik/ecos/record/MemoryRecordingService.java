/*
 * Records players into in-memory sessions keyed by player UUID, while byGame lists which players
 * belong to each game. begin must run first to create the sessions and the game's index. sample
 * then appends one frame for each listed player who is online and whose session is open, cut
 * closes a single session with an End action, and end removes the game's sessions and turns each
 * into a SimpleRecording. Both maps are concurrent, and shutdown drops every session without
 * producing recordings.
 */
package com.jaldevik.ecos.record;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.game.Game;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Implementacja {@link RecordingService} trzymająca nagrania w pamięci,
 * klatka po klatce.
 */
public final class MemoryRecordingService implements RecordingService {

    private final EcosPlugin plugin;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** Indeks z góry, żeby {@link #sample} i {@link #end} nie przeszukiwały wszystkich sesji. */
    private final Map<UUID, java.util.List<UUID>> byGame = new ConcurrentHashMap<>();

    public MemoryRecordingService(final EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void begin(final Game game, final Collection<Player> players, final int round) {
        // The region's minimum corner becomes each session's origin, and frames store offsets from
        // it.
        final BlockBox b = game.arena().region();
        final java.util.List<UUID> ids = new java.util.ArrayList<>();
        for (final Player p : players) {
            final SkinRef skin = this.plugin.bodies().captureSkin(p);
            // A player who already has a session gets a new one here, and the earlier session's
            // frames are dropped.
            this.sessions.put(p.getUniqueId(), new Session(
                    p.getUniqueId(), p.getName(), round,
                    b.minX(), b.minY(), b.minZ(), skin));
            ids.add(p.getUniqueId());
        }
        this.byGame.put(game.id(), ids);
    }

    @Override
    public void sample(final Game game, final int tick) {
        for (final UUID id : this.byGame.getOrDefault(game.id(), java.util.List.of())) {
            final Session s = this.sessions.get(id);
            final Player p = this.plugin.getServer().getPlayer(id);
            // Players who are offline, whose session was removed, or who were cut get no frame
            // this tick, and the loop carries on for the rest.
            if (s == null || p == null || s.closed) {
                continue;
            }
            s.sample(p, tick);
        }
    }

    @Override
    public Map<UUID, Recording> end(final Game game, final int tick) {
        final Map<UUID, Recording> out = new HashMap<>();
        for (final UUID id : this.byGame.getOrDefault(game.id(), java.util.List.of())) {
            // Sessions are removed as they are finished, so a later sample or cut for these
            // players finds nothing; sessions closed by cut are still finished and returned.
            final Session s = this.sessions.remove(id);
            if (s != null) {
                out.put(id, s.finish(tick));
            }
        }
        // Dropping the index makes later sample and end calls for this game do nothing.
        this.byGame.remove(game.id());
        return out;
    }

    @Override
    public void cut(final Player player, final RecordedAction.End action) {
        final Session s = this.sessions.get(player.getUniqueId());
        if (s != null) {
            // The End action is appended before the session closes, and the session stays in the
            // map until end collects it.
            s.action(action);
            s.closed = true;
        }
    }

    @Override
    public RecordingSession sessionOf(final UUID player) {
        return this.sessions.get(player);
    }

    @Override
    public void shutdown() {
        // The maps are cleared without calling finish, so unfinished sessions yield no recordings.
        this.sessions.clear();
        this.byGame.clear();
    }

    /* ---------- sesja ---------- */

    private static final class Session implements RecordingSession {

        private final UUID owner;
        private final String name;
        private final int round;
        private final double ox;
        private final double oy;
        private final double oz;
        private final SkinRef skin;
        private final java.util.List<Frame> frames = new java.util.ArrayList<>();
        private final java.util.List<RecordedAction> actions = new java.util.ArrayList<>();
        /**
         * Holds -1 until the first sample, then the tick passed to the latest sample.
         */
        private int tick = -1;
        /**
         * Set by cut or by finish; the service's sample skips closed sessions.
         */
        private boolean closed;

        Session(final UUID owner, final String name, final int round,
                final double ox, final double oy, final double oz, final SkinRef skin) {
            this.owner = owner;
            this.name = name;
            this.round = round;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.skin = skin;
        }

        @Override
        public UUID owner() {
            return this.owner;
        }

        @Override
        public int round() {
            return this.round;
        }

        @Override
        public int tick() {
            return this.tick;
        }

        @Override
        public void sample(final Player player, final int tick) {
            final Location l = player.getLocation();
            int f = 0;
            if (player.isSneaking()) {
                f |= FrameFlags.SNEAK;
            }
            if (player.isSprinting()) {
                f |= FrameFlags.SPRINT;
            }
            if (player.isOnGround()) {
                f |= FrameFlags.ON_GROUND;
            }
            // Only the sneak, sprint and ground flags are captured, the held item is always 0, and
            // doubles are narrowed to float after the origin is subtracted.
            this.frames.add(new Frame(
                    (float) (l.getX() - this.ox), (float) (l.getY() - this.oy),
                    (float) (l.getZ() - this.oz), l.getYaw(), l.getPitch(), f, 0));
            this.tick = tick;
        }

        @Override
        public void action(final RecordedAction action) {
            this.actions.add(action);
        }

        @Override
        public Recording finish(final int tick) {
            this.closed = true;
            // Each finish creates a new random id. List.copyOf takes unmodifiable snapshots, so
            // frames or actions added to the session later do not reach the recording.
            return new SimpleRecording(UUID.randomUUID(), this.owner, this.name,
                    this.round, java.util.List.copyOf(this.frames),
                    java.util.List.copyOf(this.actions), this.skin);
        }
    }

    /**
     * Nagranie w pamięci, bez palety przedmiotów: {@link #item} zawsze zwraca powietrze.
     */
    public record SimpleRecording(UUID id, UUID owner, String ownerName, int round,
                                  java.util.List<Frame> frames,
                                  java.util.List<RecordedAction> actions,
                                  SkinRef skin) implements Recording {

        @Override
        public int length() {
            return this.frames.size();
        }

        @Override
        public Frame frame(final int i) {
            return this.frames.get(i);
        }

        @Override
        public java.util.List<RecordedAction> actionsAt(final int tick) {
            // Scans every action on each call and returns a new mutable list, which is empty when
            // nothing matches.
            java.util.List<RecordedAction> out = new java.util.ArrayList<>(0);
            for (RecordedAction a : this.actions) {
                if (a.tick() == tick) {
                    out.add(a);
                }
            }
            return out;
        }

        @Override
        public org.bukkit.inventory.ItemStack item(int slot) {
            return new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR);
        }

        @Override
        public long memoryBytes() {
            // Gives a rough estimate of 48 bytes per frame and per action; 100 frames and 5
            // actions give 5040.
            return this.frames.size() * 48L + this.actions.size() * 48L;
        }
    }
}
