package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosEchoEndEvent;
import com.jaldevik.ecos.api.event.EcosEchoSpawnEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.EchoBodySpec;
import com.jaldevik.ecos.body.EchoPose;
import com.jaldevik.ecos.body.Hand;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.FrameFlags;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The default {@link EchoController}. Drives the echoes of one match.
 *
 * <p>{@link #tick} advances every echo by one frame. In LIVE mode that is where paradoxes
 * arise. A ghost (expected-but-blocked move) raises one paradox per blocked episode only.
 *
 * <p>Body spawns are queued and retried across ticks.
 */
public final class EchoControllerImpl implements EchoController {

    /** How often the spawn is tried before the echo is abandoned for the match. */
    private static final int MAX_SPAWN_ATTEMPTS = 40;

    /** Result of one spawn attempt. */
    enum SpawnResult {SPAWNED, RETRY, SKIPPED}

    private final ReplayService service;
    private final EcosPlugin plugin;
    private final Game game;
    private final List<EchoImpl> echoes = new ArrayList<>();
    private final Collection<Echo> view = Collections.unmodifiableList(echoes);
    private final ParadoxPolicy defaultPolicy;
    private final WorldActionExecutor executor;
    private final ParadoxNotifier notifier;

    /** Owners already notified of a paradox. */
    private final Set<UUID> hadParadox = new HashSet<>();
    /** Which owner took each key in the current match. */
    private final Map<Integer, UUID> keysTaken = new HashMap<>();

    private ParadoxPolicy policy;
    private Function<EchoBodySpec, EchoBody> devBodies;
    private ReplaySettings settings;
    private ReplayMode mode = ReplayMode.LIVE;
    private World world;
    private BlockView blocks;
    private double originX;
    private double originY;
    private double originZ;
    private double arenaMinY;
    private boolean running;
    /** False after {@link #clear}; {@link #prepare} registers the controller again. */
    private boolean registered = true;
    private int lastTick = -1;
    private boolean warnedLimit;

    EchoControllerImpl(ReplayService service, Game game) {
        this.service = service;
        this.plugin = service.plugin();
        this.game = game;
        this.settings = service.settings();
        this.defaultPolicy = new ConfigParadoxPolicy(() -> settings);
        this.executor = new WorldActionExecutor(this);
        this.notifier = new ParadoxNotifier(plugin);
    }

    Game game() {
        return game;
    }

    EcosPlugin plugin() {
        return plugin;
    }

    ReplayService service() {
        return service;
    }

    World world() {
        return world;
    }

    BlockView blocks() {
        return blocks;
    }

    ReplaySettings settings() {
        return settings;
    }

    public ReplayMode mode() {
        return mode;
    }

    public boolean running() {
        return running;
    }

    public int lastTick() {
        return lastTick;
    }

    int size() {
        return echoes.size();
    }

    /**
     * floor, not a cast: an origin x of -0.5 gives block -1, where a cast would give 0.
     */
    int originBlockX() {
        return (int) Math.floor(originX);
    }

    int originBlockY() {
        return (int) Math.floor(originY);
    }

    int originBlockZ() {
        return (int) Math.floor(originZ);
    }

    /** Key → owner map of the current match. */
    Map<Integer, UUID> keysTaken() {
        return keysTaken;
    }

    @Override
    public void prepare(List<Recording> recordings, ReplayMode mode) {
        // Removes the echoes of the previous match before anything else, even if this prepare then
        // fails.
        removeAll();
        // A cleared controller registers itself again.
        if (!registered) {
            service.adopt(this);
            registered = true;
        }
        this.mode = mode == null ? ReplayMode.LIVE : mode;
        // Re-read the settings at every start.
        this.settings = service.settings();
        keysTaken.clear();
        lastTick = -1;
        running = true;
        world = game.arena().world();
        ArenaRuntime runtime = game.runtime();
        // Without a world or runtime, the controller stays stopped with no echoes, and tick does
        // nothing.
        if (world == null || runtime == null) {
            plugin.getLogger().warning("Echoes of arena " + game.arena().id()
                    + " not prepared: world or runtime missing.");
            running = false;
            return;
        }
        // The arena's local zero in world coordinates. Every frame position is added to it.
        Location origin = runtime.toWorld(0f, 0f, 0f, 0f, 0f);
        originX = origin.getX();
        originY = origin.getY();
        originZ = origin.getZ();
        arenaMinY = game.arena().region().minY();
        blocks = new WorldBlockView(world, game::mechanisms);
        if (recordings == null || recordings.isEmpty()) {
            return;
        }
        // Outside LIVE: no health (an echo cannot be killed), no protection.
        double maxHealth = this.mode == ReplayMode.LIVE ? echoHealth() : 0;
        // Seconds are converted to ticks, so 3 seconds is 60. Negative config values become 0.
        int protectionTicks = this.mode == ReplayMode.LIVE
                ? Math.max(0, plugin.getConfig()
                .getInt("modes." + game.modeId() + ".spawn-protection-seconds", 0)) * 20
                : 0;
        int cap = settings.maxEchoesPerGame();
        int totalCap = settings.maxEchoesTotal();
        // Echoes of other controllers count toward the total cap. The service is only asked when a
        // total cap is set.
        int liveTotal = totalCap > 0 ? service.liveEchoes(this) : 0;
        for (Recording recording : recordings) {
            if (recording == null || recording.length() <= 0) {
                continue;
            }
            // Both caps use >=, so a cap of 5 allows exactly 5 echoes. warnedLimit is never reset,
            // so this warns at most once per controller.
            if (cap > 0 && echoes.size() >= cap) {
                if (!warnedLimit) {
                    warnedLimit = true;
                    plugin.getLogger().warning("Arena " + game.arena().id()
                            + ": limits.max-echoes-per-game (" + cap + ") reached, "
                            + (recordings.size() - cap) + " recordings get no echo.");
                }
                break;
            }
            if (totalCap > 0 && liveTotal + echoes.size() >= totalCap) {
                service.warnTotalOnce(totalCap);
                break;
            }
            Participant participant = game.participant(recording.owner());
            String team = participant == null ? null : participant.team();
            EchoImpl echo = new EchoImpl(this, recording, team, maxHealth,
                    originX, originY, originZ);
            // Start position, before the body spawns.
            Frame first = recording.frame(0);
            // Frame 0 is placed before the event and the spawn, so listeners and the first spawn
            // see the start position.
            echo.setPosition(originX + first.x(), originY + first.y(), originZ + first.z(),
                    first.yaw(), first.pitch(), first.flags());
            echo.vulnerableFrom = protectionTicks;
            EcosEchoSpawnEvent event = new EcosEchoSpawnEvent(game, echo);
            Bukkit.getPluginManager().callEvent(event);
            // A cancelled echo gets no body and is never registered or queued.
            if (event.isCancelled()) {
                continue;
            }
            EchoBodySpec spec = new EchoBodySpec(echo.id(), recording.owner(),
                    recording.skin(), world, plugin.appearance().lookFor(echo));
            // Dev body factory, if one is set.
            echo.body = devBodies != null ? devBodies.apply(spec) : plugin.bodies().create(spec);
            echoes.add(echo);
            service.register(echo);
            service.queueSpawn(echo);
        }
    }

    /** Health for the next prepare. 0 = the echo cannot be killed. */
    private double echoHealth() {
        return Math.max(0, plugin.getConfig().getDouble("modes." + game.modeId()
                + ".echo-health", 0));
    }

    /**
     * Attaches the body of an echo. Called from the spawn queue.
     */
    SpawnResult spawnBody(EchoImpl echo) {
        // Once a LIVE match has ticked and then stopped, queued spawns are dropped. Before the
        // first tick, or outside LIVE, a stopped controller still attaches bodies.
        if (!running && mode == ReplayMode.LIVE && lastTick >= 0) {
            return SpawnResult.SKIPPED;
        }
        if (!echoes.contains(echo) || echo.body == null || echo.body.isSpawned()
                || echo.status == EchoStatus.DEAD || echo.status == EchoStatus.FINISHED) {
            return SpawnResult.SKIPPED;
        }
        Location at = new Location(world, echo.x, echo.y, echo.z, echo.yaw, echo.pitch);
        boolean ok;
        try {
            ok = echo.body.spawn(at);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "The body of " + echo + " could not spawn", exception);
            ok = false;
        }
        if (!ok) {
            // Every failed try counts, including thrown ones. At MAX_SPAWN_ATTEMPTS, respawnIfLost
            // also stops requeueing this echo.
            if (++echo.spawnAttempts >= MAX_SPAWN_ATTEMPTS) {
                // The echo still counts for plates, the match goes on.
                plugin.getLogger().warning(echo + " has no visible body (spawn refused "
                        + MAX_SPAWN_ATTEMPTS + " times); it still counts for plates.");
                return SpawnResult.SKIPPED;
            }
            return SpawnResult.RETRY;
        }
        service.registerEntity(echo, echo.body.entity());
        EchoPose pose = poseOf(echo.flags);
        echo.pose = pose;
        if (pose != EchoPose.STANDING) {
            echo.body.pose(pose);
        }
        // Equip the item held at the current frame.
        int frameIndex = Math.max(0, Math.min(echo.frameIndex, echo.recording().length() - 1));
        equipHand(echo, echo.recording().frame(frameIndex).heldItem());
        if (echo.status == EchoStatus.FROZEN) {
            // A frozen echo must stand out.
            echo.body.look(plugin.appearance().lookFor(echo));
        }
        plugin.appearance().playSpawn(echo);
        return SpawnResult.SPAWNED;
    }

    @Override
    public void tick(int tick) {
        if (!running || world == null) {
            return;
        }
        lastTick = tick;
        // Index loop: the list may change while echoes are stepped.
        for (int index = 0; index < echoes.size(); index++) {
            EchoImpl echo = echoes.get(index);
            try {
                // A body despawning mid-match must not end the echo in silence.
                respawnIfLost(echo);
                step(echo, tick);
            } catch (RuntimeException exception) {
                // One broken echo must not abort the loop: the remaining echoes must keep moving.
                plugin.getLogger().log(Level.SEVERE, "Error replaying " + echo + " at tick "
                        + tick + "; the echo stops where it is", exception);
                // A frozen echo is skipped by step from the next tick on, so the error is logged
                // once.
                echo.status = EchoStatus.FROZEN;
                echo.falling = false;
            }
        }
        // Far flags are refreshed once every 20 ticks. Between refreshes they may be stale.
        if (tick % 20 == 0) {
            updateFar();
        }
    }

    /** Queues the body of an echo again if it despawned. */
    private void respawnIfLost(EchoImpl echo) {
        EchoBody body = echo.body;
        // spawnQueued keeps an echo from being queued twice while a spawn is pending.
        if (body == null || echo.spawnQueued || body.isSpawned()) {
            return;
        }
        if (echo.status == EchoStatus.DEAD || echo.status == EchoStatus.FINISHED
                || echo.spawnAttempts >= MAX_SPAWN_ATTEMPTS) {
            return;
        }
        service.unregisterEntities(echo);
        // -1 matches no recorded item, so the next applied frame equips the hand again.
        echo.heldItem = -1;
        service.queueSpawn(echo);
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void clear() {
        running = false;
        removeAll();
        service.forgetController(this);
        registered = false;
    }

    @Override
    public Collection<Echo> echoes() {
        return view;
    }

    @Override
    public Echo echoOf(Entity entity) {
        EchoImpl echo = service.echoOf(entity);
        return echo != null && echo.controller() == this ? echo : null;
    }

    /** Sets the factory for the bodies of prepared echoes. */
    public void devBodies(Function<EchoBodySpec, EchoBody> factory) {
        this.devBodies = factory;
    }

    @Override
    public void setPolicy(ParadoxPolicy policy) {
        this.policy = policy;
    }

    @Override
    public boolean damage(Echo echo, double amount, Entity attacker) {
        if (!(echo instanceof EchoImpl impl) || impl.controller() != this) {
            return false;
        }
        // Not live, not running or no damage: the echo lives.
        if (mode != ReplayMode.LIVE || !running || amount <= 0) {
            return false;
        }
        if (impl.status != EchoStatus.PLAYING && impl.status != EchoStatus.FROZEN) {
            return false;
        }
        if (impl.maxHealth() <= 0) {
            return false;
        }
        // lastTick is -1 before the first tick and is read as 0. With 3 seconds of protection,
        // vulnerableFrom is 60, so hits before tick 60 do nothing.
        if (Math.max(0, lastTick) < impl.vulnerableFrom) {
            return false;
        }
        // Health never goes below 0. The body flinches even when the hit is not lethal.
        impl.health = Math.max(0, impl.health - amount);
        if (impl.body != null && impl.body.isSpawned()) {
            impl.body.hurt(yawFrom(attacker, impl));
        }
        if (impl.health > 0) {
            return false;
        }
        // A kill bypasses paradox(). The policy is not asked and echo.paradoxes is not
        // incremented.
        Paradox paradox = new Paradox(impl, ParadoxKind.KILLED, null, Math.max(0, lastTick), -1);
        // Observation event: cannot change the outcome — collapse is fixed.
        Bukkit.getPluginManager().callEvent(
                new EcosParadoxEvent(game, paradox, ParadoxOutcome.COLLAPSE));
        Entity credit = creditOf(attacker);
        notifier.notify(game, paradox, ParadoxOutcome.COLLAPSE, settings, hadParadox, credit);
        collapse(impl, ParadoxKind.KILLED, EcosEchoEndEvent.Reason.KILLED);
        // The finally removes the recording from the active ones even if the mode's handler
        // throws.
        try {
            // Let the mode react to the kill.
            game.mode().onEchoKilled(game, impl, credit);
        } finally {
            // The recording of a killed echo leaves the active recordings.
            if (game.activeRecordings().contains(impl.recording())) {
                game.forget(impl.recording());
            }
        }
        return true;
    }

    /** Processes one frame of one echo. */
    private void step(EchoImpl echo, int tick) {
        switch (echo.status) {
            case DEAD, FINISHED, FROZEN -> {
                return;
            }
            // The first step turns a waiting echo into a playing one, and that same tick already
            // replays frame tick.
            case WAITING -> echo.status = EchoStatus.PLAYING;
            default -> {
            }
        }
        if (echo.falling) {
            stepFall(echo, tick);
            return;
        }
        Recording recording = echo.recording();
        // No frame is applied, so the body stays on the last applied frame.
        if (tick >= recording.length()) {
            // The recording ran out without an End action: the echo waits at the last position.
            return;
        }
        Frame frame = recording.frame(tick);
        double targetX = originX + frame.x();
        double targetY = originY + frame.y();
        double targetZ = originZ + frame.z();
        boolean checking = mode == ReplayMode.LIVE;
        if (checking) {
            // Collisions are checked every collisionCheckInterval ticks; with a longer
            // interval the last free check becomes the safe tick to freeze at.
            if (tick % settings.collisionCheckInterval() == 0) {
                ParadoxDetector.MoveResult move =
                        ParadoxDetector.checkMove(blocks, targetX, targetY, targetZ, frame.flags());
                if (move.free()) {
                    echo.ghost = false;
                    // lastSafeTick is only tracked for intervals above 1. With interval 1, the
                    // position reached before the blocked frame is already the safe one.
                    if (settings.collisionCheckInterval() > 1) {
                        echo.lastSafeTick = tick;
                    }
                } else if (!echo.ghost) {
                    ParadoxOutcome outcome =
                            paradox(echo, move.kind(), null, tick, move.doorId(), null);
                    if (outcome != ParadoxOutcome.IGNORE) {
                        // The blocked frame is never applied. With an interval of 1, the echo
                        // therefore stays on the last applied frame, which passed its check.
                        return;
                    }
                    echo.ghost = true;
                }
            }
            echo.unsupported = ParadoxDetector.supportTick(blocks, targetX, targetY, targetZ,
                    frame.flags(), echo.unsupported);
            // Falls once the unsupported count passes the configured grace.
            if (ParadoxDetector.mustFall(echo.unsupported, settings.supportGraceTicks())) {
                // Applies the frame first, so the fall starts from this frame's position and not
                // from the previous one.
                apply(echo, frame, targetX, targetY, targetZ, tick);
                echo.falling = true;
                echo.fallSpeed = 0;
                echo.fallen = 0;
                echo.unsupported = 0;
                return;
            }
        }
        apply(echo, frame, targetX, targetY, targetZ, tick);
        List<RecordedAction> actions = recording.actionsAt(tick);
        for (int actionIndex = 0; actionIndex < actions.size(); actionIndex++) {
            RecordedAction action = actions.get(actionIndex);
            if (action instanceof RecordedAction.Death) {
                finish(echo);
                return;
            }
            if (action instanceof RecordedAction.End end) {
                if (end.cause() == RecordedAction.EndCause.CUT) {
                    // A cut recording leaves the echo frozen at the last position.
                    echo.status = EchoStatus.FROZEN;
                    if (echo.body != null && echo.body.isSpawned()) {
                        echo.body.moveTo(targetX, targetY, targetZ, echo.yaw, echo.pitch, false);
                    }
                } else {
                    finish(echo);
                }
                return;
            }
            ParadoxKind kind = executor.execute(echo, action);
            // Paradoxes only count in LIVE mode.
            if (kind != null && checking) {
                paradox(echo, kind, action, tick, -1, null);
                if (echo.status != EchoStatus.PLAYING) {
                    return;
                }
            }
        }
    }

    /**
     * One fall step.
     */
    private void stepFall(EchoImpl echo, int tick) {
        ParadoxDetector.FallStep step = ParadoxDetector.fall(blocks, echo.x, echo.y, echo.z,
                echo.fallSpeed, echo.fallen, settings.fallMaxBlocks(), arenaMinY);
        echo.y = step.y();
        echo.fallSpeed = step.vy();
        echo.fallen = step.fallen();
        // Clear flag 4 while in the air; it is set again on landing.
        echo.flags &= ~FrameFlags.ON_GROUND;
        if (echo.body != null && echo.body.isSpawned()) {
            echo.body.moveTo(echo.x, echo.y, echo.z, echo.yaw, echo.pitch, false);
        }
        switch (step.state()) {
            case OUT_OF_ARENA -> {
                echo.falling = false;
                // Outside LIVE the paradox changes nothing.
                paradox(echo, ParadoxKind.DESYNC, null, tick, -1, ParadoxOutcome.COLLAPSE);
            }
            case LANDED, LIMIT -> {
                echo.falling = false;
                // The echo rests wherever it fell to.
                echo.flags |= FrameFlags.ON_GROUND;
                // A frame before the fall is no longer a safe spot. Without this, a later freeze
                // could lift the echo back to where it stood before it fell.
                echo.lastSafeTick = -1;
                ParadoxOutcome outcome = paradox(echo, ParadoxKind.DESYNC, null, tick, -1, null);
                // The echo resumes the recorded path next tick. Resetting the counter gives it the
                // full support grace again.
                if (outcome == ParadoxOutcome.IGNORE) {
                    echo.unsupported = 0;
                }
            }
            default -> {
                // Keeps falling next tick.
            }
        }
    }

    /** Positions the echo and keeps the body in sync. */
    private void apply(EchoImpl echo, Frame frame, double targetX, double targetY, double targetZ,
            int tick) {
        double jump = (targetX - echo.x) * (targetX - echo.x)
                + (targetY - echo.y) * (targetY - echo.y)
                + (targetZ - echo.z) * (targetZ - echo.z);
        // Compares squared distance. A move of (6, 0, 6) gives 72, which is above 64, so the body
        // teleports.
        boolean instant = jump > 64; // more than 8 blocks: no smooth transit through walls
        // Kept before setPosition overwrites it, for the hurt-flag edge check.
        int oldFlags = echo.flags;
        echo.setPosition(targetX, targetY, targetZ, frame.yaw(), frame.pitch(), frame.flags());
        echo.frameIndex = tick;
        EchoBody body = echo.body;
        if (body == null || !body.isSpawned()) {
            echo.heldItem = -1; // a body that returns is equipped again at the next spawn
            return;
        }
        // Far echoes move every 2 ticks only. Exception: an instant jump.
        if (!echo.far || (tick & 1) == 0 || instant) {
            body.moveTo(targetX, targetY, targetZ, frame.yaw(), frame.pitch(), instant);
        }
        EchoPose pose = poseOf(frame.flags());
        if (pose != echo.pose) {
            body.pose(pose);
            echo.pose = pose;
        }
        if (frame.has(FrameFlags.SWING_MAIN)) {
            body.swing(Hand.MAIN);
        }
        if (frame.has(FrameFlags.SWING_OFF)) {
            body.swing(Hand.OFF);
        }
        // Hurt flicker only when the hurt flag comes on.
        if (frame.has(FrameFlags.HURT) && (oldFlags & FrameFlags.HURT) == 0) {
            body.hurt(frame.yaw());
        }
        if (frame.heldItem() != echo.heldItem) {
            equipHand(echo, frame.heldItem());
        }
    }

    /** Puts the recorded hand item on the body. */
    private void equipHand(EchoImpl echo, int heldItem) {
        echo.heldItem = heldItem;
        if (echo.body == null || !echo.body.isSpawned()) {
            return;
        }
        // A negative index such as -1 reads item 0. A null item clears the hand with AIR.
        ItemStack item = echo.recording().item(Math.max(0, heldItem));
        echo.body.equip(EquipmentSlot.HAND, item == null ? new ItemStack(Material.AIR) : item);
    }

    /** The stance of a frame: glide before swim before sneak. */
    static EchoPose poseOf(int flags) {
        if ((flags & FrameFlags.GLIDING) != 0) {
            return EchoPose.GLIDING;
        }
        if ((flags & FrameFlags.SWIMMING) != 0) {
            return EchoPose.SWIMMING;
        }
        if ((flags & FrameFlags.SNEAK) != 0) {
            return EchoPose.SNEAKING;
        }
        return EchoPose.STANDING;
    }

    /**
     * Reports a paradox and executes the outcome. The outcome of the policy and of
     * {@link EcosParadoxEvent} is normalized with {@link ReplaySettings#normalize}; a cancelled
     * event means IGNORE. With {@code forced != null} that outcome is used and the event
     * cannot change it.
     */
    ParadoxOutcome paradox(EchoImpl echo, ParadoxKind kind, RecordedAction action, int tick,
            int doorId, ParadoxOutcome forced) {
        // Returns before any event, policy call or state change.
        if (mode != ReplayMode.LIVE) {
            // Outside LIVE a paradox mutates nothing.
            return ReplaySettings.normalize(kind, ParadoxOutcome.IGNORE);
        }
        Paradox paradox = new Paradox(echo, kind, action, tick, doorId);
        ParadoxOutcome outcome;
        if (forced != null) {
            outcome = forced;
        } else {
            ParadoxPolicy chosen = policy != null ? policy : defaultPolicy;
            ParadoxOutcome resolved = null;
            try {
                resolved = chosen.resolve(paradox);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING,
                        "Paradox policy failed; using the default", exception);
            }
            // Covers both a policy that returns null and one that threw.
            if (resolved == null) {
                resolved = defaultPolicy.resolve(paradox);
            }
            outcome = ReplaySettings.normalize(kind, resolved);
        }
        EcosParadoxEvent event = new EcosParadoxEvent(game, paradox, outcome);
        Bukkit.getPluginManager().callEvent(event);
        // A forced outcome ignores both cancellation and any outcome a listener sets.
        if (forced == null) {
            ParadoxOutcome chosen = event.isCancelled()
                    ? ParadoxOutcome.IGNORE : event.getOutcome();
            // A null outcome set by a listener is treated as IGNORE.
            outcome = ReplaySettings.normalize(kind,
                    chosen == null ? ParadoxOutcome.IGNORE : chosen);
        }
        switch (outcome) {
            case FREEZE -> freeze(echo, kind);
            case COLLAPSE -> collapse(echo, kind,
                    kind == ParadoxKind.KILLED ? EcosEchoEndEvent.Reason.KILLED
                            : EcosEchoEndEvent.Reason.COLLAPSED);
            // IGNORE returns here, so only FREEZE and COLLAPSE count toward echo.paradoxes and
            // reach the notifier.
            default -> {
                return outcome;
            }
        }
        echo.paradoxes++;
        notifier.notify(game, paradox, outcome, settings, hadParadox, null);
        return outcome;
    }

    /** Freezes the echo in the highlight color. */
    private void freeze(EchoImpl echo, ParadoxKind kind) {
        echo.status = EchoStatus.FROZEN;
        echo.falling = false;
        // A blocked/door move freezes the echo at the last safe position.
        if ((kind == ParadoxKind.BLOCKED || kind == ParadoxKind.DOOR_CLOSED)
                && echo.lastSafeTick >= 0 && echo.lastSafeTick < echo.recording().length()
                && echo.lastSafeTick < echo.frameIndex) {
            Frame frame = echo.recording().frame(echo.lastSafeTick);
            // Frames are relative to the arena origin, like in step.
            echo.setPosition(originX + frame.x(), originY + frame.y(), originZ + frame.z(),
                    frame.yaw(), frame.pitch(), frame.flags());
        }
        EchoBody body = echo.body;
        if (body != null && body.isSpawned()) {
            body.moveTo(echo.x, echo.y, echo.z, echo.yaw, echo.pitch, false);
            body.look(plugin.appearance().lookFor(echo));
        }
        plugin.appearance().playParadox(echo, kind);
    }

    /** Collapses the echo; {@code reason} tells the API listeners why it ends. */
    private void collapse(EchoImpl echo, ParadoxKind kind, EcosEchoEndEvent.Reason reason) {
        plugin.appearance().playParadox(echo, kind);
        echo.status = EchoStatus.DEAD;
        echo.falling = false;
        // The body is removed before listeners get the end event.
        removeBody(echo);
        Bukkit.getPluginManager().callEvent(new EcosEchoEndEvent(game, echo, reason));
    }

    /** The recording ended: the echo fades out. */
    private void finish(EchoImpl echo) {
        plugin.appearance().playFade(echo);
        echo.status = EchoStatus.FINISHED;
        removeBody(echo);
        Bukkit.getPluginManager().callEvent(
                new EcosEchoEndEvent(game, echo, EcosEchoEndEvent.Reason.FINISHED));
    }

    /** Removes the body of an echo. */
    private void removeBody(EchoImpl echo) {
        EchoBody body = echo.body;
        if (body == null) {
            return;
        }
        // Unregistered before removal, so a failing remove() still leaves no entity mapped to this
        // echo.
        service.unregisterEntity(body.entity());
        try {
            body.remove();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not remove the body of " + echo, exception);
        }
    }

    /** Removes all echoes of the match, including the still queued spawns. */
    private void removeAll() {
        // Drops pending spawns first. spawnBody also rejects echoes no longer in the list.
        service.dropQueued(this);
        for (EchoImpl echo : echoes) {
            removeBody(echo);
            service.unregister(echo);
        }
        echoes.clear();
    }

    /** Marks echoes with no player within the far distance as far. */
    private void updateFar() {
        double radius = settings.farEchoDistance();
        // A distance of 0 or less turns the far optimisation off for every echo.
        if (radius <= 0) {
            for (EchoImpl echo : echoes) {
                echo.far = false;
            }
            return;
        }
        // Compares squared distances. A radius of 32 compares against 1024.
        double squared = radius * radius;
        List<Player> players = world.getPlayers();
        for (EchoImpl echo : echoes) {
            boolean far = true;
            for (Player player : players) {
                Location location = player.getLocation();
                double dx = location.getX() - echo.x;
                double dy = location.getY() - echo.y;
                double dz = location.getZ() - echo.z;
                if (dx * dx + dy * dy + dz * dz <= squared) {
                    far = false;
                    break;
                }
            }
            echo.far = far;
        }
    }

    /** The live entity credited when an echo is killed: the owner, otherwise the body. */
    Entity creditOf(Entity source) {
        Entity resolved = source;
        if (resolved instanceof Projectile projectile) {
            // An arrow fired by an echo credits that echo's owner, or its body if the owner is
            // offline, rather than the projectile's shooter.
            EchoImpl shooter = service.echoById(WorldActionExecutor.arrowEcho(service, projectile));
            if (shooter != null) {
                return ownerOrBody(shooter);
            }
            if (projectile.getShooter() instanceof Entity owner) {
                resolved = owner;
            }
        }
        EchoImpl echo = service.echoOf(resolved);
        return echo == null ? resolved : ownerOrBody(echo);
    }

    /** The owner if online, otherwise the body. */
    static Entity ownerOrBody(EchoImpl echo) {
        Player owner = Bukkit.getPlayer(echo.owner());
        return owner != null ? owner : echo.entity();
    }

    /** Yaw from the attacker to the echo — makes the hit animation point the right way. */
    private static float yawFrom(Entity attacker, EchoImpl echo) {
        if (attacker == null) {
            return echo.yaw;
        }
        Location from = attacker.getLocation();
        double dx = from.getX() - echo.x;
        double dz = from.getZ() - echo.z;
        // This is the yaw an entity at the echo would have facing the attacker. An attacker 5
        // blocks along +Z gives 0°, and one 5 blocks along +X gives -90°.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
