package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosDoorChangeEvent;
import com.jaldevik.ecos.api.event.EcosInputChangeEvent;
import com.jaldevik.ecos.api.event.EcosKeyPickupEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.region.ArenaRuntimeImpl;
import com.jaldevik.ecos.region.BlockJournal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/**
 * Bukkit implementation of {@link MechanismEngine}: the pieces that touch the world.
 *
 * <ul>
 *   <li>The decisions (what is on, what is open, who holds a key) live in {@link MechanismLogic}.</li>
 *   <li>This class translates logic events into world changes: it renders inputs, opens or closes
 *       door blocks (instantly, or layer by layer via {@link DoorAnimation}), spawns key displays and
 *       key items, and shows a text label over each door.</li>
 *   <li>Bukkit players and entities are turned into {@link Actor}s through the {@link ActorSource}.</li>
 * </ul>
 */
public final class MechanismEngineImpl implements MechanismEngine {

    /** Radius in blocks within which door and input sounds are heard. */
    private static final double SOUND_RANGE = 24.0;

    private final EcosPlugin plugin;
    private final Game game;
    private final Arena arena;
    private final java.util.function.Supplier<ArenaRuntime> runtime;
    private final ActorSource actors;
    private final MechanismLogic logic;
    private final NamespacedKey keyTag;
    private final NamespacedKey labelTag;

    /** False until {@link #initialize}: the world snapshot is taken on the first reset(). */
    private boolean initialized;

    /** Player count sampled when the engine is initialized, handed to the logic on every reset(). */
    private int playersAtStart = 1;

    // ---- door geometry -------------------------------------------------------------------
    /** Snapshot of each door as built: packed coordinate -> block data of the closed door,
     *  taken on initialize. */
    private final Map<Integer, Map<Long, BlockData>> doorBase = new HashMap<>();
    private final Map<Integer, Material> inputMaterial = new HashMap<>();
    /** What a door becomes when it opens: AIR unless the arena names another block. */
    private final Map<Integer, Material> doorOpenMaterial = new HashMap<>();

    private final Map<Integer, DoorAnimation> animations = new LinkedHashMap<>();


    // ---- keys ----------------------------------------------------------------------------
    private final Map<Integer, Entity> keyDisplays = new HashMap<>();
    private final Map<Integer, TextDisplay> labels = new HashMap<>();
    private final Map<Integer, String> keyColors = new HashMap<>();


    /** Players who may be carrying at least one key item — the only ones whose inventory has to be
     *  searched on cleanup. */
    private final Set<UUID> keyCarriers = new LinkedHashSet<>();
    /** Doors whose label has to be redrawn at the next tick: only what changed is touched. */
    private final Set<Integer> dirtyLabels = new LinkedHashSet<>();
    /** Who was standing where at the last tick(): door layers wait while a body is inside them. */
    private Collection<? extends Actor> lastActors = List.of();
    private boolean disposed;

    /** Engine for a game, using the game's arena, runtime and actors. */
    public MechanismEngineImpl(EcosPlugin plugin, Game game) {
        this(plugin, game, game.arena(), game::runtime, ActorSource.of(game));
    }

    public MechanismEngineImpl(EcosPlugin plugin, Game game, Arena arena,
            java.util.function.Supplier<ArenaRuntime> runtime, ActorSource actors) {
        this.plugin = plugin;
        this.game = game;
        this.arena = arena;
        this.runtime = runtime;
        this.actors = actors;
        this.keyTag = new NamespacedKey(plugin, "key");
        this.labelTag = new NamespacedKey(plugin, "label");
        this.logic = new MechanismLogic(inputSpecs(), doorSpecs());
        this.logic.listener(new WorldSide());
    }

    /** The arena this engine instance is bound to. */
    public Arena arena() {
        return arena;
    }

    /** The {@link Game} behind this engine, or {@code null} for a no-game instance. */
    public Game game() {
        return game;
    }

    /** The logic core behind this engine. */
    public MechanismLogic logic() {
        return logic;
    }

    // ---- the Actor boundary --------------------------------------------------------------
    // MechanismLogic only speaks Actor; players and entities are converted here.

    /** The {@link Actor} a live Player is seen as by {@link MechanismLogic} (see {@link ActorSource}). */
    public Actor actorOf(Player player) {
        return actors.actorOf(player);
    }

    /** The {@link Actor} a world entity is seen as. */
    public Actor actorOfEntity(Entity entity) {
        return actors.actorOfEntity(entity);
    }

    // ---- compiling the arena geometry into logic specs ------------------------------------

    /**
     * Compile the arena's {@link InputDef}s into the immutable specs {@link MechanismLogic} works on.
     *
     * <p>This step decides per input, and once: how long it stays on, how much weight it needs, what a
     * lock's key box is, and whether a clock runs inverted.</p>
     *
     * @return the compiled input specs (timings, weights and key data filled in from the config)
     */
    private List<MechanismLogic.InputSpec> inputSpecs() {
        List<MechanismLogic.InputSpec> out = new ArrayList<>();
        World world = arena.world();
        for (InputDef in : arena.inputs()) {
            // With the world not loaded the material counts as AIR, so a button then gets the
            // non-wooden default.
            Material m = world == null ? Material.AIR
                    : world.getBlockAt(in.x(), in.y(), in.z()).getType();

            int ticks = in.durationTicks();
            // A duration of 0 or less falls back to the config defaults: wooden buttons 30 ticks,
            // other buttons 20, targets 40. All other kinds get 0.
            if (ticks <= 0) {
                ticks = switch (in.kind()) {
                    case BUTTON -> Tag.WOODEN_BUTTONS.isTagged(m)
                            ? plugin.getConfig().getInt("mechanisms.wood-button-ticks", 30)
                            : plugin.getConfig().getInt("mechanisms.button-ticks", 20);
                    case TARGET -> plugin.getConfig().getInt("mechanisms.target-ticks", 40);
                    default -> 0; // other kinds have no default duration
                };
            }

            BlockBox keyBox = null;
            if (in.kind() == InputKind.LOCK && in.key() != null) {
                InputDef.KeyDef k = in.key();
                keyBox = new BlockBox(k.x(), k.y(), k.z(), k.x(), k.y(), k.z());
                keyColors.put(in.id(), k.color() == null ? "red" : k.color().toLowerCase(Locale.ROOT));
            }

            // clock window and inversion
            int clockFrom = 0, clockTo = 0;
            boolean clockInv = false;
            if (in.kind() == InputKind.CLOCK && in.clock() != null) {
                clockFrom = in.clock().fromTicks();
                clockTo = in.clock().toTicks();
                clockInv = in.clock().invert();
            }

            // Weight is raised to at least 1, so an input always adds something toward its doors.
            out.add(new MechanismLogic.InputSpec(in.id(), in.kind(), in.x(), in.y(), in.z(),
                    Math.max(1, in.weight()), ticks, in.minPlayers(), keyBox,
                    clockFrom, clockTo, clockInv));
        }
        return out;
    }

    /**
     * Compile the arena's {@link DoorDef}s into the immutable specs {@link MechanismLogic} works on,
     * and capture each door's “open” {@link org.bukkit.Material} for the animation later.
     *
     * @return the compiled door specs
     */
    private List<MechanismLogic.DoorSpec> doorSpecs() {
        List<MechanismLogic.DoorSpec> out = new ArrayList<>();
        for (DoorDef d : arena.doors()) {
            out.add(new MechanismLogic.DoorSpec(d.id(), d.box(),
                    d.inputs() == null ? List.of() : List.copyOf(d.inputs()),
                    d.all(), d.latch(), d.inverted(), d.minPlayers()));
            // An open material that is not a placeable block falls back to AIR.
            Material open = d.openMaterial() != null && d.openMaterial().isBlock()
                    ? d.openMaterial() : Material.AIR;
            doorOpenMaterial.put(d.id(), open);
        }
        return out;
    }

    // ---- lifecycle -----------------------------------------------------------------------

    /**
     * Snapshot the arena's input blocks and door blocks, dispose with the arena runtime, register the
     * engine and mark it ready.
     */
    private void initialize() {
        World world = arena.world();
        if (world == null) {
            throw new IllegalStateException("world " + arena.worldName()
                    + " of arena " + arena.id() + " is not loaded");
        }
        // Sampled only once, on the first initialize. Later resets reuse this count.
        playersAtStart = actors.playersAtStart();
        for (InputDef in : arena.inputs()) {
            inputMaterial.put(in.id(),
                    world.getBlockAt(in.x(), in.y(), in.z()).getType());
        }
        for (DoorDef d : arena.doors()) {
            Map<Long, BlockData> layers = new LinkedHashMap<>();
            BlockBox b = d.box();
            // The y, z, x order here matches applyDoorNow and the layer slicing. Each block's data
            // is cloned so later world changes do not alter the snapshot.
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    for (int x = b.minX(); x <= b.maxX(); x++)
                        layers.put(pack(x, y, z),
                                world.getBlockAt(x, y, z).getBlockData().clone());
            doorBase.put(d.id(), layers);
        }
        // the engine goes away together with the arena runtime
        if (runtime.get() instanceof ArenaRuntimeImpl impl)
            impl.onClose(this::dispose);
        EngineRegistry.register(arena.id(), this);
        initialized = true;
        disposed = false;
    }

    // =====================================================================
    //  Lifecycle
    // =====================================================================

    /**
     * Reset everything to the post-build state: no animations, keys spawned, blocks and labels
     * rewritten.
     */
    @Override
    public void reset() {
        // The door and input snapshot is taken the first time reset() runs, so it records the
        // world as it stands at that moment.
        if (!initialized) initialize();
        // A disposed engine comes back to life on reset: it registers again and clears the
        // disposed flag.
        if (disposed) { EngineRegistry.register(arena.id(), this); disposed = false; }
        // no half-open doors carried over from the previous round, no stale keys
        animations.clear();
        removeKeys();
        logic.reset(playersAtStart);

        World world = arena.world();
        if (world == null) return;
        for (MechanismLogic.InputSpec s : logic.inputSpecs()) {
            // an input absent for this round is removed from the world, if it is a thin block
            Block b = world.getBlockAt(s.x(), s.y(), s.z());
            if (!logic.inputPresent(s.id())) {
                Material mat = inputMaterial.get(s.id());
                // Only thin blocks are cleared: not clocks, not air, not occluding blocks, and
                // only while the block is still the one recorded at initialize. Full blocks stay
                // where they are.
                if (s.kind() != InputKind.CLOCK && mat != null && !mat.isAir()
                        && !mat.isOccluding() && b.getType() == mat)
                    setBlock(b, Material.AIR.createBlockData());
                continue;
            }
            look(s, false, 0); // render the initial off state
        }
        for (MechanismLogic.DoorSpec d : logic.doorSpecs()) {
            // An inverted door drawn "open" shows its open material. This matches doorChanged,
            // where an inverted door that is not open draws the open material.
            boolean open = !logic.doorPresent(d.id()) || d.inverted(); // absent and inverted doors start open
            applyDoorNow(d.id(), open);
        }
        spawnKeys();
        for (MechanismLogic.DoorSpec d : logic.doorSpecs()) dirtyLabels.add(d.id());
        refreshLabels();
    }

    // =====================================================================
    //  Per-tick
    // =====================================================================

    /**
     * One engine tick: step {@link MechanismLogic}, advance every running door animation, then
     * refresh the dirty door labels.
     *
     * @param tick    the game clock, handed on to {@link MechanismLogic#tick}
     * @param actors  the actors the logic should consider for this tick
     */
    @Override
    public void tick(int tick, Collection<? extends Actor> actors) {
        // Stored before the initialized check and before logic.tick, because a door change raised
        // inside logic.tick starts an animation whose first step reads lastActors through
        // bodyInside.
        lastActors = actors == null ? List.of() : actors;
        if (!initialized) return; // not set up yet
        logic.tick(tick, lastActors); // may call back into WorldSide synchronously
        if (!animations.isEmpty()) {
            // Iterates over a copy so entries can be removed while looping. The two-argument
            // remove only drops the entry if it still maps to this very animation, so an animation
            // that replaced it is kept.
            for (DoorAnimation a : new ArrayList<>(animations.values()))
                if (a.step()) animations.remove(a.doorId, a);
        }
        refreshLabels();
    }


    // =====================================================================
    //  Interaction
    // =====================================================================

    /**
     * Apply one press on a logical input and report the outcome.
     *
     * @param inputId  the logical input being touched
     * @param on       the desired state
     * @param actor    the actor that activated it, or {@code null}
     * @return what happened
     */
    @Override
    public UseResult use(int inputId, boolean on, Actor actor) {
        if (!initialized) return UseResult.NOT_AN_INPUT;
        MechanismLogic.InputSpec spec = logic.input(inputId);
        if (spec == null || !logic.inputPresent(inputId)) return UseResult.NOT_AN_INPUT;
        // A button, lever or lock whose block has been broken or replaced reports LOCKED without
        // asking the logic.
        if ((spec.kind() == InputKind.BUTTON || spec.kind() == InputKind.LEVER
                || spec.kind() == InputKind.LOCK) && blockGone(spec))
            return UseResult.LOCKED;
        UseResult r = logic.use(inputId, on, actor);
        // The "need key" hint goes only to real players, not to echoes, and only when a lock
        // refused the press.
        if (r == UseResult.LOCKED && spec.kind() == InputKind.LOCK
                && actor != null && !actor.isEcho()) {
            Player p = Bukkit.getPlayer(actor.actorId());
            if (p != null) {
                String color = keyColors.getOrDefault(inputId, "red");
                plugin.msg().actionBar(p, "mechanism.lock-need-key",
                        "color", colorName(p, color));
            }
        }
        return r;
    }

    /**
     * Physical-block entry point: activate the logical input backed by the given world block; a lever
     * is toggled against its current logical state.
     */
    @Override
    public UseResult useAt(Block block, Actor activator) {
        if (block == null || !initialized) return UseResult.NOT_AN_INPUT;
        Integer id = logic.inputAt(block.getX(), block.getY(), block.getZ());
        if (id == null) return UseResult.NOT_AN_INPUT;
        MechanismLogic.InputSpec spec = logic.input(id);
        return switch (spec.kind()) {
            case BUTTON, LOCK -> use(id, true, activator);
            // A lever toggles against its logical state, not against the powered flag of the
            // block.
            case LEVER -> use(id, !logic.inputOn(id), activator);

            default -> UseResult.UNCHANGED; // no discrete use
        };
    }

    /**
     * A projectile hit this target block. What it counts for is decided by
     * {@link MechanismLogic#targetHit}.
     */
    @Override
    public void targetHit(Block block, Actor shooter) {
        if (block == null || !initialized) return;
        Integer id = logic.inputAt(block.getX(), block.getY(), block.getZ());
        if (id != null) logic.targetHit(id, shooter);
    }

    @Override public boolean inputOn(int inputId)     { return logic.inputOn(inputId); }
    @Override public boolean doorOpen(int doorId)     { return logic.doorOpen(doorId); }
    @Override public Integer doorAt(int x, int y, int z) { return logic.doorAt(x, y, z); }
    @Override public Integer inputAt(int x, int y, int z) { return logic.inputAt(x, y, z); }
    public UUID keyHolder(int inputId) { return logic.keyHolder(inputId); }

    /**
     * Give the key of a lock to an actor, once the engine is initialized.
     */
    @Override
    public boolean takeKey(int inputId, Actor actor) {
        return initialized && logic.takeKey(inputId, actor);
    }

    /**
     * @param actor which {@link Actor} to ask
     * @return whether the given actor is the one currently holding the key of the specified lock
     */
    @Override
    public boolean hasKey(int inputId, Actor actor) {
        UUID h = logic.keyHolder(inputId);
        return actor != null && h != null && h.equals(actor.actorId());
    }

    @Override public boolean inputPresent(int inputId) { return logic.inputPresent(inputId); }
    @Override public boolean doorPresent(int doorId)   { return logic.doorPresent(doorId); }
    public boolean animating(int doorId)     { return animations.containsKey(doorId); }
    public boolean initialized()             { return initialized; }

    // =====================================================================
    //  The logic-to-world bridge — every event coming out of the logic
    // =====================================================================

    /**
     * Translates {@link MechanismLogic} events into world actions. It reads {@code logic.*} but never
     * calls back into {@code logic.use/tick}.
     */
    private final class WorldSide implements MechanismLogic.Listener {

        @Override
        public void inputChanged(int inputId, boolean on, Actor activator) {
            MechanismLogic.InputSpec spec = logic.input(inputId);
            look(spec, on, logic.plateCount(inputId));
            if (spec.kind() != InputKind.CLOCK) { // clocks change silently
                sound(on ? "input-on" : "input-off",
                          on ? "block.stone_pressure_plate.click_on 1 1.2"
                             : "block.stone_pressure_plate.click_off 1 1",
                      spec.x() + 0.5, spec.y() + 0.5, spec.z() + 0.5);
            }
            for (MechanismLogic.DoorSpec d : logic.doorSpecs())
                if (d.inputs().contains(inputId)) dirtyLabels.add(d.id());
            if (game != null) Bukkit.getPluginManager()
                    .callEvent(new EcosInputChangeEvent(game, inputId, on, activator));
        }

        @Override
        public void plateCount(int inputId, int count) {
            // plate power follows the number of actors on it
            MechanismLogic.InputSpec spec = logic.input(inputId);
            look(spec, logic.inputOn(inputId), count);
        }

        @Override
        public void doorChanged(int doorId, boolean open) {
            MechanismLogic.DoorSpec d = logic.door(doorId);
            boolean fill = d.inverted() != open; // an inverted door (a bridge) "opens" by appearing
            startAnimation(doorId, fill);
            BlockBox b = d.box();
            double cx = (b.minX() + b.maxX() + 1) / 2.0;
            double cy = (b.minY() + b.maxY() + 1) / 2.0;
            double cz = (b.minZ() + b.maxZ() + 1) / 2.0;
            sound(open ? "door-open" : "door-close",
                    open ? "block.iron_door.open 1 1" : "block.iron_door.close 1 1", cx, cy, cz);
            if (open) particles(b);
            dirtyLabels.add(doorId);
            // No door event is fired during the final replay.
            if (game != null && game.state() != GameState.FINAL_REPLAY)
                Bukkit.getPluginManager().callEvent(new EcosDoorChangeEvent(game, doorId, open));
        }

        @Override
        public void keyPicked(int inputId, Actor holder) {
            // The floor display is removed even when there is no holder. The event and the key
            // item need a holder.
            Entity display = keyDisplays.remove(inputId);
            if (display != null) display.remove();
            if (game != null && holder != null)
                Bukkit.getPluginManager().callEvent(new EcosKeyPickupEvent(game, inputId, holder));
            // echoes get no key item
            if (holder == null || holder.isEcho()) return;
            Player player = Bukkit.getPlayer(holder.actorId());
            if (player == null) return;
            String color = keyColors.getOrDefault(inputId, "red");
            player.getInventory().addItem(keyItem(player, inputId, color));
            // Recorded so removeKeys can take the item back later, even after the key has been
            // used.
            keyCarriers.add(player.getUniqueId());
            plugin.msg().actionBar(player, "mechanism.key-picked", "color", colorName(player, color));
            plugin.msg().playSound(player, "key-pickup", "entity.item.pickup 1 1.2");
        }

        @Override
        public void keyUsed(int inputId, Actor holder) {
            // an echo never carried the key in a real inventory
            if (holder == null || holder.isEcho()) return;
            Player player = Bukkit.getPlayer(holder.actorId());
            if (player != null) removeKeyItems(player, inputId);
        }
    }

    // =====================================================================
    //  What a state looks like
    // =====================================================================

    /**
     * Make an input's world block look like its state: power, powered or lit flags are adjusted on the
     * existing {@link BlockData}, and the change goes through the {@link BlockJournal}.
     */
    private void look(MechanismLogic.InputSpec spec, boolean on, int plates) {
        World world = arena.world();
        if (world == null || spec == null) return;
        if (!arena.region().contains(spec.x(), spec.y(), spec.z())) return; // only inside the arena region
        Block b = world.getBlockAt(spec.x(), spec.y(), spec.z());
        Material built = inputMaterial.get(spec.id());
        // A block that no longer matches the material recorded at initialize is left alone. This
        // way the engine never writes power or lit flags onto a block a player put there.
        if (built != null && b.getType() != built) return; // the block was replaced
        BlockData data = b.getBlockData();
        boolean changed = false;
        if (data instanceof AnaloguePowerable p) {
            // A plate's power follows the number of actors on it, clamped to 1..maximum power.
            // Example: 3 actors on a plate with maximum power 15 gives power 3. A plate that is on
            // with a count of 0 still gets power 1. An off input always gets 0.
            int want = !on ? 0
                    : spec.kind() == InputKind.PLATE
                    ? Math.max(1, Math.min(p.getMaximumPower(), plates))
                    : p.getMaximumPower();
            if (p.getPower() != want) { p.setPower(want); changed = true; }
        } else if (data instanceof Powerable p) {
            if (p.isPowered() != on) { p.setPowered(on); changed = true; }
        } else if (data instanceof Lightable l) {
            if (l.isLit() != on) { l.setLit(on); changed = true; }
        }
        if (changed) setBlock(b, data);
    }

    private boolean blockGone(MechanismLogic.InputSpec spec) {
        World w = arena.world();
        Material built = inputMaterial.get(spec.id());
        return w == null || built == null || w.getBlockAt(spec.x(), spec.y(), spec.z()).getType() != built;
    }

    /**
     * Write a block change after remembering its previous look in the runtime's {@link BlockJournal}
     * when the engine has a {@link ArenaRuntime}; apply without a journal otherwise.
     */
    private void setBlock(Block b, BlockData data) {
        ArenaRuntime rt = runtime.get();
        BlockJournal journal = rt == null ? null : rt.journal();
        if (journal != null) journal.remember(b);
        // The journal records the old block before the write so the arena can be restored. The
        // false argument applies the data without physics updates, so neighbouring blocks are not
        // updated by door and input changes.
        b.setBlockData(data, false);
    }

    private BlockData doorData(int doorId, long key, boolean open) {
        if (open) return doorOpenMaterial.getOrDefault(doorId, Material.AIR).createBlockData();
        Map<Long, BlockData> base = doorBase.get(doorId);
        BlockData b = base == null ? null : base.get(key);
        // A position missing from the snapshot falls back to air.
        return b == null ? Material.AIR.createBlockData() : b;
    }

    /**
     * Instant door render, without animation.
     *
     * @param doorId the door to render
     * @param open   whether to draw the open condition; {@code false} draws the built door from {@code doorBase}
     */
    private void applyDoorNow(int doorId, boolean open) {
        World world = arena.world();
        MechanismLogic.DoorSpec d = logic.door(doorId);
        if (world == null || d == null) return;
        BlockBox b = d.box();
        for (int y = b.minY(); y <= b.maxY(); y++)
            for (int z = b.minZ(); z <= b.maxZ(); z++)
                for (int x = b.minX(); x <= b.maxX(); x++) {
                    Block bl = world.getBlockAt(x, y, z);
                    BlockData want = doorData(doorId, pack(x, y, z), open);
                    // Blocks that already match are skipped, which keeps unchanged blocks out of
                    // the journal.
                    if (!bl.getBlockData().equals(want)) setBlock(bl, want);
                }
    }

    private void startAnimation(int doorId, boolean appear) {
        // Negative config values are clamped to 0, which means all layers at once.
        int ticksLayer = Math.max(0, plugin.getConfig().getInt("mechanisms.door-animation-ticks", 2));
        // A newer change to the same door replaces a running animation, so the door never has two
        // animations writing its blocks.
        animations.remove(doorId);
        DoorAnimation a = new DoorAnimation(doorId, appear, ticksLayer);
        // The first layer is drawn at once, in the same tick as the change. Only an animation that
        // still has layers left is kept for tick() to advance.
        if (!a.step()) animations.put(doorId, a); // otherwise it finished on the first step
    }


    /** A door in motion: its open or closed appearance applied layer by layer. */
    private final class DoorAnimation {
        final int doorId;
        final boolean appear;
        final int ticksLayer;
        final List<BlockBox> layers = new ArrayList<>();
        int next;
        int wait;

        DoorAnimation(int doorId, boolean appear, int ticksLayer) {
            this.doorId = doorId;
            this.appear = appear;
            this.ticksLayer = ticksLayer;
            BlockBox b = logic.door(doorId).box();
            List<BlockBox> planes = new ArrayList<>();
            // Taller doors are cut into horizontal slices, bottom to top. Doors one block high are
            // cut across their longer horizontal axis, with x winning a tie. Drawing the open
            // state of such a flat door starts from the max end, and drawing the closed state from
            // the min end.
            if (b.sizeY() > 1) {
                for (int y = b.minY(); y <= b.maxY(); y++)
                    planes.add(new BlockBox(b.minX(), y, b.minZ(), b.maxX(), y, b.maxZ()));
                if (!appear) Collections.reverse(planes); // drawing the closed door: from the top
            } else if (b.sizeX() >= b.sizeZ()) {
                for (int x = b.minX(); x <= b.maxX(); x++)
                    planes.add(new BlockBox(x, b.minY(), b.minZ(), x, b.maxY(), b.maxZ()));
                if (appear) Collections.reverse(planes);
            } else {
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    planes.add(new BlockBox(b.minX(), b.minY(), z, b.maxX(), b.maxY(), z));
                if (appear) Collections.reverse(planes);
            }
            layers.addAll(planes);
        }

        /** One animation tick. @return true when the door arrived */
        boolean step() {
            // Waits out the pause between layers first. With ticksLayer = 2, a layer is drawn, the
            // next call only counts wait down from 1 to 0, and the call after that draws the
            // following layer, so one layer goes in every 2 ticks.
            if (wait > 0) { wait--; return false; }
            // blocks are never placed into a body: only clearing a layer to air needs no waiting
            boolean holding = !(appear
                    && doorOpenMaterial.getOrDefault(doorId, Material.AIR).isAir());
            // Blocks are held back only when this step writes something solid: the built door, or
            // an open material that is not air. A layer blocked by a body returns false without
            // advancing next or setting wait, so the same layer is tried again on the next tick.
            while (true) {
                if (next >= layers.size()) return true;
                BlockBox plane = layers.get(next);
                if (holding && bodyInside(plane)) return false; // someone is standing in it: wait
                World world = arena.world();
                if (world == null) return true;
                for (int y = plane.minY(); y <= plane.maxY(); y++)
                    for (int z = plane.minZ(); z <= plane.maxZ(); z++)
                        for (int x = plane.minX(); x <= plane.maxX(); x++) {
                            Block bl = world.getBlockAt(x, y, z);
                            BlockData want = doorData(doorId, pack(x, y, z), appear);
                            if (!bl.getBlockData().equals(want)) setBlock(bl, want);
                        }
                next++;
                // With ticksLayer 0 the loop does not return here and draws every remaining layer
                // in one call, stopping only for a body. Otherwise it draws one layer and reports
                // done as soon as the last layer has gone in.
                if (ticksLayer > 0) { wait = ticksLayer - 1; return next >= layers.size(); }
            }
        }
    }

    /**
     * Is an active actor's hitbox overlapping this door layer? Uses the snapshot of the last tick.
     */
    private boolean bodyInside(BlockBox plane) {
        // The block box's max corner is inclusive, so 1 is added to get the world-space edge.
        // Example: a plane at x = 5 covers 5.0 to 6.0.
        BoundingBox zone = new BoundingBox(plane.minX(), plane.minY(), plane.minZ(),
                plane.maxX() + 1, plane.maxY() + 1, plane.maxZ() + 1);
        for (Actor a : lastActors) {
            if (a == null || !a.activeActor() || a.box() == null) continue;
            if (a.box().overlaps(zone)) return true;
        }
        return false;
    }

    /** A small particle cloud inside an opening door. */
    private void particles(BlockBox b) {
        World world = arena.world();
        if (world == null) return;
        try {
            double cx = (b.minX() + b.maxX() + 1) / 2.0;
            double cy = (b.minY() + b.maxY() + 1) / 2.0;
            double cz = (b.minZ() + b.maxZ() + 1) / 2.0;
            // The particle count is twice the door volume, clamped to 6..40. Example: a 1x3x2 door
            // (volume 6) gives 12 particles, and a 3x5x3 door (volume 45) gives 40.
            int n = (int) Math.min(40, Math.max(6, b.volume() * 2L));
            world.spawnParticle(Particle.WAX_OFF, cx, cy, cz, n,
                    b.sizeX() / 2.0, b.sizeY() / 2.0, b.sizeZ() / 2.0, 0.0);
        } catch (RuntimeException ignored) { /* a particle never fails a mechanic */ }
    }

    /**
     * Play a {@code sounds:} config key to every viewer within {@link #SOUND_RANGE} of a world point
     * on the arena's world.
     */
    private void sound(String key, String fallback, double x, double y, double z) {
        World world = arena.world();
        if (world == null) return;
        for (Player p : actors.viewers()) {
            if (!p.getWorld().equals(world)) continue;
            Location l = p.getLocation();
            double dx = l.getX() - x, dy = l.getY() - y, dz = l.getZ() - z;
            // Squared distances are compared, so the range check needs no square root: 24 blocks
            // means a limit of 576.
            if (dx * dx + dy * dy + dz * dz <= SOUND_RANGE * SOUND_RANGE)
                plugin.msg().playSound(p, key, fallback);
        }
    }

    // =====================================================================
    //  Keys: floor displays and carried key items
    // =====================================================================

    /**
     * Spawn the key display for every lock whose key is still on the floor. Called by {@link #reset()}.
     */
    private void spawnKeys() {
        World world = arena.world();
        if (world == null) return;
        for (MechanismLogic.InputSpec spec : logic.inputSpecs()) {
            if (spec.kind() != InputKind.LOCK || spec.keyBox() == null) continue;
            if (!logic.keyOnFloor(spec.id())) continue; // someone holds it
            BlockBox k = spec.keyBox();
            Location at = new Location(world, k.minX() + 0.5, k.minY() + 0.6, k.minZ() + 0.5);
            String color = keyColors.getOrDefault(spec.id(), "red");
            try {
                ItemDisplay display = world.spawn(at, ItemDisplay.class, d -> {
                    // Not persistent, so a key display is never saved with its chunk. The keyTag
                    // carries the lock id.
                    d.setPersistent(false);
                    d.setItemStack(new ItemStack(Material.TRIPWIRE_HOOK));
                    d.setBillboard(Display.Billboard.VERTICAL); // turns to face viewers
                    d.setGlowing(true);
                    d.setGlowColorOverride(color(color));

                    d.getPersistentDataContainer().set(keyTag, PersistentDataType.INTEGER, spec.id());
                });
                keyDisplays.put(spec.id(), display);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Arena " + arena.id()
                        + ": could not show the key of lock #" + spec.id() + ": " + ex);
            }
        }
    }

    /**
     * Remove every spawned key display and every carried key item.
     */
    private void removeKeys() {
        // Every key display is removed and every known carrier loses all key items (lock id -1).
        // Players who are offline are skipped, then forgotten when the set is cleared.
        for (Entity display : keyDisplays.values()) display.remove();
        keyDisplays.clear();
        // take the key items back from everyone who picked one up
        for (UUID u : keyCarriers) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) removeKeyItems(p, -1);
        }
        keyCarriers.clear();
    }

    /**
     * Build the item for a carried key: a color-named display, a lore line, and the persistent
     * {@code keyTag} that lets the key be found and removed later.
     */
    private ItemStack keyItem(Player player, int lockId, String color) {
        ItemStack item = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Platform.get().displayName(meta, plugin.msg().component(player,
                    "mechanism.key-item", "color", colorName(player, color)));
            Platform.get().lore(meta, plugin.msg().components(player,
                    "mechanism.key-lore", "color", colorName(player, color)));
            meta.getPersistentDataContainer().set(keyTag, PersistentDataType.INTEGER, lockId);
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** All key items of one lock, or — {@code lockId < 0} — every key item in the inventory. */
    private void removeKeyItems(Player player, int lockId) {

        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack it = contents[i];
            if (it == null || !it.hasItemMeta()) continue;
            Integer id = it.getItemMeta().getPersistentDataContainer()
                    .get(keyTag, PersistentDataType.INTEGER);
            // Only items carrying keyTag are removed. A negative lockId matches every lock.
            if (id != null && (lockId < 0 || id == lockId))
                player.getInventory().setItem(i, null);
        }
    }

    private String colorName(Player player, String color) {
        String key = "mechanism.key-color." + color;
        // With no message defined for the color, the raw color word is shown.
        return plugin.msg().has(key) ? plugin.msg().raw(player, key) : color;
    }

    private static org.bukkit.Color color(String color) {
        return switch (color) {
            case "blue" -> org.bukkit.Color.fromRGB(60, 110, 255);
            case "yellow" -> org.bukkit.Color.fromRGB(255, 215, 0);
            case "green" -> org.bukkit.Color.fromRGB(50, 210, 70);
            // Any color other than blue, yellow or green glows red.
            default -> org.bukkit.Color.fromRGB(255, 60, 60);
        };
    }

    // =====================================================================
    //  Door status labels (TextDisplay)
    // =====================================================================

    /**
     * Refresh the world labels of every door whose state changed (see {@link #dirtyLabels}), spawning
     * or removing the floating text to match. Labels are removed when the {@code door-labels} config
     * flag is off.
     */
    private void refreshLabels() {
        if (dirtyLabels.isEmpty()) return;
        boolean showLabels = plugin.getConfig().getBoolean("mechanisms.door-labels", true);
        World world = arena.world();
        for (int doorId : new ArrayList<>(dirtyLabels)) {
            MechanismLogic.DoorSpec d = logic.door(doorId);
            TextDisplay label = labels.get(doorId);
            // A label is removed when labels are turned off, the world is not loaded, the door is
            // absent this round, or the door has no inputs to count.
            if (!showLabels || world == null || d == null || !logic.doorPresent(doorId)
                    || d.inputs().isEmpty()) {
                if (label != null) label.remove();
                labels.remove(doorId);
                continue;
            }
            int[] prog = logic.doorProgress(doorId);
            boolean open = logic.doorOpen(doorId);
            String key;
            if (d.inverted()) // an inverted door is labelled as a bridge
                key = open ? "door.label-bridge-on" : "door.label-bridge";
            else
                key = open ? "door.label-open" : "door.label";
            Component text = plugin.msg().component(null, key,
                    "door", doorId, "on", prog[0], "needed", prog[1]);
            // A valid label only gets its text replaced. A label that is invalid or missing is
            // spawned again.
            if (label != null && label.isValid()) {
                Platform.get().text(label, text);
                continue;
            }
            BlockBox b = d.box();
            Location at = new Location(world, (b.minX() + b.maxX() + 1) / 2.0,
                    b.maxY() + 1.35, (b.minZ() + b.maxZ() + 1) / 2.0);
            try {
                TextDisplay display = world.spawn(at, TextDisplay.class, td -> {
                    td.setPersistent(false);
                    td.setBillboard(Display.Billboard.CENTER);
                    td.getPersistentDataContainer().set(labelTag, PersistentDataType.INTEGER, doorId);
                    Platform.get().text(td, text);
                });
                labels.put(doorId, display);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Arena " + arena.id()
                        + ": could not show the label of door #" + doorId + ": " + ex);
            }
        }
        // Doors whose label failed to spawn are cleared as well, and are tried again only after
        // they are marked dirty once more.
        dirtyLabels.clear();
    }

    /**
     * Tear down all transient engine state: stop any running {@link DoorAnimation}, remove keys and
     * labels, and unregister from {@link EngineRegistry}. Safe to call repeatedly. Does not restore
     * blocks.
     */
    public void dispose() {
        // The flag makes repeated calls do nothing, including the close hook firing after a direct
        // dispose(). reset() clears the flag again.
        if (disposed) return;
        disposed = true;
        animations.clear();
        removeKeys();
        for (TextDisplay t : labels.values()) t.remove();
        labels.clear();
        EngineRegistry.unregister(arena.id(), this);
    }

    // =====================================================================

    private static long pack(int x, int y, int z) {
        // Packs a block position into one map key: x in the top 26 bits, z in the middle 26 and y
        // in the low 12. Example: pack(1, 2, 3) = (1 << 38) | (3 << 12) | 2 = 274877919234. The
        // masks keep negative coordinates in their two's-complement bits, so y = -64 becomes 4032.
        // Keys are unique only while x and z fit in 26 bits and y spans at most 4096 values.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }


    /** Number of active actors seen at the last tick(). */
    public int lastActorCount() {
        int n = 0;
        for (var a : lastActors) if (a != null && a.activeActor()) n++;
        return n;
    }
}
