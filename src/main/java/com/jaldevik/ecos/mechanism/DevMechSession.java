/*
 * Runs a mechanism engine on an arena outside any game. start opens the arena runtime, builds the
 * engine with a session-backed actor source, resets it, schedules a per-tick step and records the
 * session in a static map keyed by arena id. Each step hands the engine the current tick and a
 * freshly built actor list of ghosts plus online session players. newRound restores the runtime
 * journal before resetting, and stop tears everything down in reverse.
 */
package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.region.ArenaRuntimeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * Session de développement des mécanismes : un {@link MechanismEngineImpl} et son
 * {@link ArenaRuntimeImpl}, animés par une tâche à chaque tick sur les joueurs de la session
 * plus les fantômes posés (acteurs sans entité).
 */
public final class DevMechSession {

    /**
     * Keyed by arena id; start refuses a second session on the same arena.
     */
    private static final Map<String, DevMechSession> SESSIONS = new ConcurrentHashMap<>();

    private final EcosPlugin plugin;
    private final Arena arena;
    private final ArenaRuntimeImpl runtime;
    private final MechanismEngineImpl engine;
    /**
     * Holds ids rather than Player objects, so actors() re-resolves them each tick and skips
     * players who went offline.
     */
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();
    private final List<Actor> ghosts = new ArrayList<>();
    private final int playersAtStart;
    private BukkitTask task;
    private int tick;

    private DevMechSession(EcosPlugin plugin, Arena arena, ArenaRuntimeImpl runtime, int playersAtStart) {
        this.plugin = plugin;
        this.arena = arena;
        this.runtime = runtime;
        this.playersAtStart = playersAtStart;
        // The engine reads this runtime through the supplier and sees actors only through the
        // inner Source, so only session players count as actors.
        this.engine = new MechanismEngineImpl(plugin, null, arena, () -> runtime, new Source());
    }

    /** La session de cette arène ; sans id, l'unique session s'il n'y en a qu'une. */
    public static DevMechSession of(String arenaId) {
        // With sessions on "a" and "b", a null id gives null; with only "a" registered, it gives
        // that session.
        return arenaId != null ? SESSIONS.get(arenaId) : (SESSIONS.size() == 1 ? SESSIONS.values().iterator().next() : null);
    }

    public static Collection<DevMechSession> all() {
        // A copy, so stopAll can remove entries while iterating.
        return new ArrayList<>(SESSIONS.values());
    }

    /** Ouvre le runtime, crée le moteur et démarre la boucle de ticks. */
    public static DevMechSession start(EcosPlugin plugin, Arena arena, Player player, int playerCount) {
        // Both checks run before the runtime is opened, so a refused start touches nothing.
        if (SESSIONS.containsKey(arena.id()))
            throw new IllegalStateException("a dev session already runs on " + arena.id());
        if (plugin.games() != null && plugin.games().gameOf(arena.id()) != null)
            throw new IllegalStateException("a game runs on " + arena.id());
        if (!(plugin.runtimes().open(arena) instanceof ArenaRuntimeImpl runtime))
            throw new IllegalStateException("region module is not A5's");
        runtime.open();
        // A playerCount of 0 or below is stored as 1, matching the game source's minimum.
        DevMechSession session = new DevMechSession(plugin, arena, runtime, Math.max(1, playerCount));
        if (player != null) {
            session.players.add(player.getUniqueId());
            runtime.extraMembers().add(player.getUniqueId());
        }
        session.engine.reset();
        // The first step runs one tick later and then every tick; step's post-increment hands the
        // engine 0, 1, 2 and so on.
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, session::step, 1L, 1L);
        SESSIONS.put(arena.id(), session);
        return session;
    }

    private void step() {
        engine.tick(tick++, actors());
    }

    /** Nouvelle ronde : restaure le journal, remet le tick à 0 et réinitialise le moteur. */
    public void newRound() {
        // The journal is restored before the engine reset so the engine restarts on the restored
        // blocks.
        runtime.journal().restoreNow();
        tick = 0;
        engine.reset();
    }

    public CompletableFuture<Void> stop(boolean save) {
        if (task != null) task.cancel();
        task = null;
        // Two-argument remove drops the entry only if it still maps to this session.
        SESSIONS.remove(arena.id(), this);
        engine.dispose();
        return runtime.close(save);
    }

    public List<Actor> actors() {
        List<Actor> out = new ArrayList<>(ghosts);
        for (var uuid : players) {
            var p = Bukkit.getPlayer(uuid);
            // A new PlayerActor is built on each call; it holds no state beyond the player.
            if (p != null) out.add(new PlayerActor(p));
        }
        return out;
    }

    /** Pose d'un fantôme — acteur sans entité, compté comme écho. */
    public void addGhost(Location where) {
        UUID actorId = UUID.randomUUID();
        // A 0.6 by 1.8 box centred on x and z with its base at y; at (10, 64, 5) it spans
        // 9.7,64,4.7 to 10.3,65.8,5.3.
        var box = new BoundingBox(where.getX() - 0.3, where.getY(), where.getZ() - 0.3,
                where.getX() + 0.3, where.getY() + 1.8, where.getZ() + 0.3);
        ghosts.add(new Actor() {
            @Override public UUID actorId() { return actorId; }
            @Override public boolean isEcho() { return true; }
            @Override public boolean activeActor() { return true; }
            // Returns a clone so callers cannot move the stored box.
            @Override public BoundingBox box() { return box.clone(); }
            @Override public String team() { return null; }
        });
    }

    public void clearGhosts() { ghosts.clear(); }

    public int ghosts() { return ghosts.size(); }

    public void addPlayer(Player player) {
        players.add(player.getUniqueId());
        runtime.extraMembers().add(player.getUniqueId());
    }

    public Arena arena() { return arena; }
    public ArenaRuntimeImpl runtime() { return runtime; }
    public MechanismEngineImpl engine() { return engine; }
    public int tick() { return tick; }

    /**
     * Cancels every session's task, disposes its engine and removes its entry.
     */
    public static void stopAll() {
        for (DevMechSession s : all()) {
            if (s.task != null) s.task.cancel();
            s.engine.dispose();
            SESSIONS.remove(s.arena.id());
        }
    }

    /**
     * Active only while online, alive and not in spectator mode; team is always null.
     */
    record PlayerActor(Player player) implements Actor {
        @Override public UUID actorId() { return player.getUniqueId(); }
        @Override public boolean isEcho() { return false; }
        @Override public boolean activeActor() {
            return player.isOnline() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR;
        }
        @Override public BoundingBox box() { return player.getBoundingBox(); }
        @Override public String team() { return null; }
    }

    /**
     * actorOf returns null for players outside the session and for inactive ones; ghosts have no
     * entity, so actorOfEntity never finds them.
     */
    private final class Source implements ActorSource {
        @Override public Actor actorOf(Player p) {
            if (p == null || !players.contains(p.getUniqueId())) return null;
            var a = new PlayerActor(p);
            return a.activeActor() ? a : null;
        }
        @Override public Actor actorOfEntity(Entity e) { return e instanceof Player p ? actorOf(p) : null; }
        @Override public Collection<Player> viewers() {
            List<Player> out = new ArrayList<>();
            for (var uuid : players) {
                var p = Bukkit.getPlayer(uuid);
                if (p != null) out.add(p);
            }
            return out;
        }
        @Override public int playersAtStart() { return playersAtStart; }
    }
}
