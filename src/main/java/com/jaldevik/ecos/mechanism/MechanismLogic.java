package com.jaldevik.ecos.mechanism;

import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.InputKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.util.BoundingBox;

/**
 * The state of a game's inputs (buttons, levers, plates, targets, clocks and keyed locks)
 * and of the doors their rules open.
 *
 * <p>A door opens only while its rule is true, unless it {@code latch}es: a latched door
 * stays open once opened, until the next {@link #reset(int)}.
 *
 * <p>A door does not change into its solid state while an actor stands inside it.
 */
public final class MechanismLogic {

    /** Inset of a plate's trigger area from its block's edges. */
    private static final double PLATE_INSET = 0.0625;
    /** Height of a plate's trigger area above its block's base. */
    private static final double PLATE_HEIGHT = 0.25;
    /** Horizontal margin added around a key's box for picking it up. */
    private static final double KEY_MARGIN = 0.2;

    /**
     * One input's static shape. Every field any kind can need is a field here
     * rather than a subtype.
     */
    public record InputSpec(
            int id, InputKind kind, int x, int y, int z,
            int weight,          // actors a PLATE needs
            int durationTicks,   // BUTTON on-time, or TARGET reset
            int minPlayers,      // below this many players the input does not exist
            BlockBox keyBox,     // where a LOCK's key can be picked up, or null
            int clockFrom, int clockTo, boolean clockInvert // CLOCK's on-window, in ticks
    ) {
        /** The bare starting shape, with every kind's fields defaulted. */
        public static InputSpec of(int id, InputKind kind, int x, int y, int z) {
            // Defaults: a plate needs one actor, a button stays on 20 ticks, minPlayers 0 keeps
            // the input present in every round, and there is no key. The empty 0..0 clock window
            // is never entered, so an uninverted clock stays off.
            return new InputSpec(id, kind, x, y, z, 1, 20, 0, null, 0, 0, false);
        }
    }

    /**
     * An inverted door is solid while open. The actor-inside check treats "open" as solid for it
     * and "shut" as solid otherwise.
     */
    public record DoorSpec(int id, BlockBox box, List<Integer> inputs,
                           boolean all, boolean latch, boolean inverted, int minPlayers) {}

    /**
     * The logic's outbound interface, as observer callbacks.
     */
    public interface Listener {
        default void inputChanged(int inputId, boolean on, Actor activator) {}
        default void doorChanged(int doorId, boolean open) {}
        default void keyPicked(int inputId, Actor holder) {}
        /** A carried key was spent on a lock. */
        default void keyUsed(int inputId, Actor holder) {}
        /** A plate's occupant count changed. */
        default void plateCount(int inputId, int count) {}
    }

    /**
     * Stands in for a missing listener, so callbacks never need a null check.
     */
    private static final Listener NONE = new Listener() {};

    /**
     * Insertion order fixes the order inputs are processed and callbacks fire. A repeated id
     * replaces the earlier spec but keeps its first position.
     */
    private final Map<Integer, Input> inputs = new LinkedHashMap<>();
    private final Map<Integer, Door> doors = new LinkedHashMap<>();

    private Listener listener = NONE;
    private int players;
    private int lastTick = -1;

    public MechanismLogic(Collection<InputSpec> inputs, Collection<DoorSpec> doors) {
        for (InputSpec spec : inputs) this.inputs.put(spec.id(), new Input(spec));
        for (DoorSpec spec : doors) this.doors.put(spec.id(), new Door(spec));
        // Leaves a usable one-player round before the first real reset.
        reset(1);
    }

    public void listener(Listener listener) { this.listener = listener == null ? NONE : listener; }

    /**
     * A fresh round of {@code playerCount} players: nothing pressed, every key back at its
     * spawn, every door shut, and every input and door under its {@code minPlayers}
     * marked absent for this round.
     */
    public void reset(int playerCount) {
        // A zero or negative count plays as one player.
        this.players = Math.max(1, playerCount);
        this.lastTick = -1;
        for (Input input : inputs.values()) {
            input.present = input.spec.minPlayers() <= players;
            input.on = false;
            input.remaining = 0;
            input.count = 0;
            input.keyHolder = null;
            // Only a lock with a keyBox spawns a key. A lock without one has no key it can be
            // opened with.
            input.keyAtSpawn = input.spec.kind() == InputKind.LOCK && input.spec.keyBox() != null;
        }
        for (Door door : doors.values()) {
            door.present = door.spec.minPlayers() <= players;
            // Resetting sends no callbacks, even for inputs or doors that were on.
            door.active = false;
        }
    }

    /** How many players this round began with. */
    public int players() { return players; }

    /**
     * One tick: hand out keys, step the timers, read the plates and clocks, then open
     * and shut the doors whose rules those inputs now satisfy. Actors that are inactive
     * or have no box are ignored.
     */
    public void tick(int tick, Collection<? extends Actor> actors) {
        lastTick = tick;
        List<Actor> on = new ArrayList<>();
        if (actors != null) {
            for (Actor actor : actors) {
                if (actor != null && actor.activeActor() && actor.box() != null) on.add(actor);
            }
        }

        // An actor inside a key's pickup area takes it; the closest one wins.
        for (Input input : inputs.values()) {
            if (!input.present || !input.keyAtSpawn) continue;
            // keyArea is non-null here, since keyAtSpawn is only set when keyBox exists.
            Actor grabber = closest(on, input.keyArea);
            if (grabber == null) continue;
            input.keyAtSpawn = false;
            input.keyHolder = grabber.actorId();
            listener.keyPicked(input.spec.id(), grabber);
        }

        // Timed inputs count down, plates count their occupants, clocks follow the tick.
        for (Input input : inputs.values()) {
            if (!input.present) continue;
            switch (input.spec.kind()) {
                case BUTTON, TARGET -> {
                    // Prefix decrement: a button pressed with 20 remaining switches off on the
                    // 20th tick after the press.
                    if (input.on && --input.remaining <= 0) set(input, false, null);
                }
                case PLATE -> {
                    int occupied = 0;
                    Actor presser = null;
                    for (Actor actor : on) {
                        if (actor.box().overlaps(input.plateArea)) {
                            occupied++;
                            // The first overlapping actor in collection order is reported as the
                            // presser.
                            if (presser == null) presser = actor;
                        }
                    }
                    // Counts are reported only on change. A weight below 1 still needs one
                    // occupant.
                    if (occupied != input.count) {
                        input.count = occupied;
                        listener.plateCount(input.spec.id(), occupied);
                    }
                    set(input, occupied >= Math.max(1, input.spec.weight()), presser);
                }
                case CLOCK -> {
                    // Half-open window on the absolute tick: from 100, to 200 is on for ticks
                    // 100..199, and off in that range when inverted.
                    boolean inWindow = tick >= input.spec.clockFrom() && tick < input.spec.clockTo();
                    set(input, inWindow != input.spec.clockInvert(), null);
                }
                case LEVER, LOCK -> {}
            }
        }

        // Doors last, so this tick's inputs are already what the rules read.
        for (Door door : doors.values()) {
            if (!door.present) continue;
            boolean want = rule(door);
            // A latched door ignores its rule going false until reset.
            boolean open = door.spec.latch() ? (door.active || want) : want;
            if (open == door.active) continue;
            // A door does not turn solid while an actor stands inside it.
            if (door.spec.inverted() == open && anyInside(on, door.area)) continue;
            // A change held back by an actor inside is retried every tick, since active stays
            // unchanged.
            door.active = open;
            listener.doorChanged(door.spec.id(), open);
        }
    }

    /**
     * A door's rule holds when some of its present inputs are on; {@code all} demands every one.
     * <p>A door without inputs never opens; when none of its inputs is present this round,
     * {@code all} alone decides.
     */
    private boolean rule(Door door) {
        List<Integer> inputRefs = door.spec.inputs();
        if (inputRefs == null || inputRefs.isEmpty()) return false;
        int present = 0;
        int on = 0;
        for (int ref : inputRefs) {
            Input input = inputs.get(ref);
            // Unknown ids count the same as absent inputs.
            if (input == null || !input.present) continue;
            present++;
            if (input.on) on++;
        }
        // With all set and every input absent, the door opens.
        if (present == 0) return door.spec.all();
        return door.spec.all() ? on == present : on > 0;
    }

    private static boolean anyInside(List<Actor> actors, BoundingBox area) {
        for (Actor actor : actors) {
            if (actor.box().overlaps(area)) return true;
        }
        return false;
    }

    private static Actor closest(List<Actor> actors, BoundingBox area) {
        Actor best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Actor actor : actors) {
            BoundingBox box = actor.box();
            if (!box.overlaps(area)) continue;
            double dx = box.getCenterX() - area.getCenterX();
            double dz = box.getCenterZ() - area.getCenterZ();
            // Squared horizontal distance is enough for comparing. Height is ignored.
            double distance = dx * dx + dz * dz;
            // Near-ties within 1e-9 go to the lowest actorId, so the winner does not depend on
            // collection order.
            if (best == null || distance < bestDistance - 1e-9
                    || (Math.abs(distance - bestDistance) <= 1e-9
                    && actor.actorId().compareTo(best.actorId()) < 0)) {
                best = actor;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * An actor used an input. A button presses itself, a lever sets itself to
     * the act, and a lock opens only for the actor carrying its key (and then eats it).
     */
    public UseResult use(int inputId, boolean on, Actor actor) {
        Input input = inputs.get(inputId);
        if (input == null || !input.present) return UseResult.NOT_AN_INPUT;
        switch (input.spec.kind()) {
            case BUTTON -> {
                // Pressing a lit button does not extend it, and releases are ignored.
                if (!on || input.on) return UseResult.UNCHANGED;
                // A zero duration still leaves the button on until the next tick.
                input.remaining = Math.max(1, input.spec.durationTicks());
                set(input, true, actor);
                return UseResult.CHANGED;
            }
            case LEVER -> {
                if (input.on == on) return UseResult.UNCHANGED;
                set(input, on, actor);
                return UseResult.CHANGED;
            }
            case LOCK -> {
                // An open lock stays open until reset; using it with off does nothing.
                if (input.on || !on) return UseResult.UNCHANGED;
                if (actor == null || input.keyHolder == null || !input.keyHolder.equals(actor.actorId())) {
                    return UseResult.LOCKED;
                }
                // The key is spent. keyAtSpawn is already false, so no new key appears before
                // reset.
                input.keyHolder = null;
                listener.keyUsed(inputId, actor);
                set(input, true, actor);
                return UseResult.CHANGED;
            }
            default -> {
                return UseResult.UNCHANGED;
            }
        }
    }

    /**
     * A target was hit. Hitting it switches it on and resets its countdown; an already-lit
     * target takes the extra hit without switching again.
     *
     * @return true only when this target changed state
     */
    public boolean targetHit(int id, Actor actor) {
        Input input = inputs.get(id);
        if (input == null || !input.present || input.spec.kind() != InputKind.TARGET) return false;
        // Every hit restarts the countdown, even when the target is already on.
        input.remaining = Math.max(1, input.spec.durationTicks());
        if (input.on) return false;
        set(input, true, actor);
        return true;
    }

    /**
     * Pick up this lock's key. Once someone carries it, the spawn point does not
     * grant a second copy.
     *
     * @return true when {@code actor} may carry the lock's key afterward
     */
    public boolean takeKey(int inputId, Actor actor) {
        Input input = inputs.get(inputId);
        if (input == null || !input.present || input.spec.kind() != InputKind.LOCK || actor == null) return false;
        if (input.keyAtSpawn) {
            input.keyAtSpawn = false;
            input.keyHolder = actor.actorId();
            listener.keyPicked(inputId, actor);
            return true;
        }
        // A repeat take by the holder succeeds. Anyone else is refused while the key is carried.
        return actor.actorId().equals(input.keyHolder);
    }

    private void set(Input input, boolean on, Actor actor) {
        if (input.on == on) return;
        input.on = on;
        // The actor is reported only for switching on.
        listener.inputChanged(input.spec.id(), on, on ? actor : null);
    }

    /** Is this input currently switched on? */
    public boolean inputOn(int inputId) {
        Input input = inputs.get(inputId);
        return input != null && input.on;
    }

    /** Is this input in play this round? */
    public boolean inputPresent(int inputId) {
        Input input = inputs.get(inputId);
        return input != null && input.present;
    }

    /** Is this door open? An unknown door reports closed. */
    public boolean doorOpen(int doorId) {
        Door door = doors.get(doorId);
        return door != null && door.active;
    }

    /** Is this door in play this round? */
    public boolean doorPresent(int doorId) {
        Door door = doors.get(doorId);
        return door != null && door.present;
    }

    /** Actors standing on this plate. */
    public int plateCount(int id) {
        Input input = inputs.get(id);
        return input == null ? 0 : input.count;
    }

    /** The present door whose box contains this block, or null. */
    public Integer doorAt(int x, int y, int z) {
        for (Door door : doors.values()) {
            // When door boxes overlap, the first door in spec order wins.
            if (door.present && door.spec.box().contains(x, y, z)) return door.spec.id();
        }
        return null;
    }

    /** The present input on this block, or null; clocks have no block. */
    public Integer inputAt(int x, int y, int z) {
        for (Input input : inputs.values()) {
            InputSpec spec = input.spec;
            if (!input.present || spec.kind() == InputKind.CLOCK) continue;
            if (spec.x() == x && spec.y() == y && spec.z() == z) return spec.id();
        }
        return null;
    }

    /** The shape behind an input id, or null when there is no such input. */
    public InputSpec input(int id) { Input input = inputs.get(id); return input == null ? null : input.spec; }

    public DoorSpec door(int id) { Door door = doors.get(id); return door == null ? null : door.spec; }

    public Collection<InputSpec> inputSpecs() {
        List<InputSpec> specs = new ArrayList<>();
        for (Input input : inputs.values()) specs.add(input.spec);
        return Collections.unmodifiableList(specs);
    }

    public Collection<DoorSpec> doorSpecs() {
        List<DoorSpec> specs = new ArrayList<>();
        for (Door door : doors.values()) specs.add(door.spec);
        return Collections.unmodifiableList(specs);
    }

    /** Who is carrying this lock's key, or null when nobody does. */
    public UUID keyHolder(int id) {
        Input input = inputs.get(id);
        return input == null ? null : input.keyHolder;
    }

    /** Is this lock's key still waiting at its spawn? */
    public boolean keyOnFloor(int id) {
        Input input = inputs.get(id);
        return input != null && input.present && input.keyAtSpawn;
    }

    /**
     * {@code [lit, needed]} for a door — {@code [0,0]} when the door is unknown or
     * none of its inputs is present this round.
     */
    public int[] doorProgress(int id) {
        Door door = doors.get(id);
        if (door == null) return new int[]{0, 0};
        int needed = 0;
        int lit = 0;
        for (int ref : door.spec.inputs()) {
            Input input = inputs.get(ref);
            if (input == null || !input.present) continue;
            needed++;
            if (input.on) lit++;
        }
        // An any-rule needs one input. Three present with two on gives [1,1] for any, [2,3] for
        // all.
        if (!door.spec.all()) needed = Math.min(1, needed);
        return new int[]{Math.min(lit, needed), needed};
    }

    /** The tick passed to the most recent {@code tick} call, or -1 before any. */
    public int lastTick() { return lastTick; }

    private static final class Input {
        final InputSpec spec;
        final BoundingBox plateArea;
        final BoundingBox keyArea;
        boolean present;
        boolean on;
        int remaining;   // ticks left on an active BUTTON or TARGET
        int count;       // PLATE occupants now
        boolean keyAtSpawn;
        UUID keyHolder;

        Input(InputSpec spec) {
            this.spec = spec;
            // Block at (10,64,5) gives x 10.0625..10.9375, y 64..64.25, z 5.0625..5.9375.
            this.plateArea = new BoundingBox(
                    spec.x() + PLATE_INSET, spec.y(), spec.z() + PLATE_INSET,
                    spec.x() + 1 - PLATE_INSET, spec.y() + PLATE_HEIGHT, spec.z() + 1 - PLATE_INSET);
            BlockBox key = spec.keyBox();
            // Block bounds are inclusive, hence +1. A single block at (0,0,0) gives x and z
            // -0.2..1.2, y 0..1.
            this.keyArea = key == null ? null : new BoundingBox(
                    key.minX() - KEY_MARGIN, key.minY(), key.minZ() - KEY_MARGIN,
                    key.maxX() + 1 + KEY_MARGIN, key.maxY() + 1, key.maxZ() + 1 + KEY_MARGIN);
        }
    }

    private static final class Door {
        final DoorSpec spec;
        final BoundingBox area;
        boolean present;
        boolean active;

        Door(DoorSpec spec) {
            this.spec = spec;
            BlockBox box = spec.box();
            // Inclusive block bounds; +1 reaches the far faces of the last block.
            this.area = new BoundingBox(box.minX(), box.minY(), box.minZ(),
                    box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
        }
    }
}
