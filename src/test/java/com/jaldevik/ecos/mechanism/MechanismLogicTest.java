/*
 * Unit tests of `MechanismLogic` run without a server. Input specs (plate, lever, button, lock)
 * and door specs are built directly. Each tick is fed the actor bodies present, and the test reads
 * `doorOpen`, `inputOn` and `keyHolder`. Doors combine their inputs with all or any, hold or latch
 * open, and may be inverted. No door turns solid while a body stands in it. The tick number passed
 * in advances time, and `use` toggles levers and buttons and spends lock keys.
 */
package com.jaldevik.ecos.mechanism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.mechanism.MechanismLogic.DoorSpec;
import com.jaldevik.ecos.mechanism.MechanismLogic.InputSpec;

/** The input and door rules of the mechanisms (plates, levers, buttons, locks; all/any, hold/latch, inverted). */
class MechanismLogicTest {

    /**
     * A minimal actor: a fixed id and box, always active, never an echo, with no team.
     */
    private record Body(UUID actorId, BoundingBox box) implements Actor {
        @Override public boolean isEcho() { return false; }
        @Override public boolean activeActor() { return true; }
        @Override public String team() { return null; }
    }

    /** A standing player with the feet at the centre of that block. */
    private static Body at(int x, int y, int z) {
        // The box is 0.6 wide and 1.8 tall, inset 0.2 from the block's edges, so it overlaps only
        // that block's column.
        return new Body(UUID.randomUUID(), new BoundingBox(x + 0.2, y, z + 0.2, x + 0.8, y + 1.8, z + 0.8));
    }

    private static DoorSpec door(int id, int x, List<Integer> inputs, boolean all, boolean latch, boolean inverted) {
        // Each door fills a two-block-high column at x, with y 0 to 1 and z 0, so a body at (x, 0,
        // 0) stands inside it.
        return new DoorSpec(id, new BlockBox(x, 0, 0, x, 1, 0), inputs, all, latch, inverted, 0);
    }

    private static final InputSpec PLATE = InputSpec.of(1, InputKind.PLATE, 0, 0, 0);
    private static final InputSpec LEVER = InputSpec.of(2, InputKind.LEVER, 2, 0, 0);
    /**
     * The button is built with the full constructor, giving it the two-tick lifetime checked at
     * the end of the first test.
     */
    private static final InputSpec BUTTON = new InputSpec(3, InputKind.BUTTON, 3, 0, 0, 1, 2, 0, null, 0, 0, false);

    @Test
    void allAnyHoldAndLatchRules() {
        MechanismLogic logic = new MechanismLogic(List.of(PLATE, LEVER, BUTTON), List.of(
                door(1, 10, List.of(1, 2), true, false, false),
                door(2, 12, List.of(1, 3), false, true, false)));
        logic.tick(0, List.of(at(0, 0, 0)));
        assertFalse(logic.doorOpen(1), "all: the lever is still off");
        assertTrue(logic.doorOpen(2), "any: the plate alone");

        // A lever use only changes state. The door reacts on the next tick, so `doorOpen(1)` is
        // checked after `tick(1)`.
        assertEquals(UseResult.CHANGED, logic.use(2, true, null));
        logic.tick(1, List.of(at(0, 0, 0)));
        assertTrue(logic.doorOpen(1));

        // A tick with no bodies releases the plate. Door 1, which holds, needs both inputs and
        // shuts. Door 2, which latches, stays open.
        logic.tick(2, List.of());
        assertFalse(logic.inputOn(1));
        assertFalse(logic.doorOpen(1), "hold: shuts when the plate is left");
        assertTrue(logic.doorOpen(2), "latch: stays open");

        logic.reset(1);
        assertFalse(logic.doorOpen(2));
        assertEquals(UseResult.CHANGED, logic.use(3, true, null));
        // Pressing a lit button again reports `UNCHANGED`.
        assertEquals(UseResult.UNCHANGED, logic.use(3, true, null));
        logic.tick(3, List.of());
        assertTrue(logic.doorOpen(2), "the button counts while it is lit");
        // The button pressed before tick 3 counts at tick 3 and is off by tick 4.
        logic.tick(4, List.of());
        assertFalse(logic.inputOn(3), "a 2-tick button is off on the second tick");
    }

    @Test
    void aDoorTurnsSolidOnlyWhenNobodyStandsInIt() {
        MechanismLogic logic = new MechanismLogic(List.of(LEVER), List.of(
                door(1, 10, List.of(2), true, false, false),
                door(2, 12, List.of(2), true, false, true)));
        Body inBridge = at(12, 0, 0);
        logic.use(2, true, null);
        logic.tick(0, List.of(inBridge));
        assertTrue(logic.doorOpen(1));
        // Door 2 is inverted, so open means solid. A body stands in its column, so the change
        // waits until the column is empty at tick 1.
        assertFalse(logic.doorOpen(2), "an inverted door is solid when open: it waits");
        logic.tick(1, List.of());
        assertTrue(logic.doorOpen(2));

        logic.use(2, false, null);
        Body inDoor = at(10, 0, 0);
        // After the lever is turned off, door 1 would shut, but Alex's body at x 10 keeps it open
        // until the tick after the body is gone.
        logic.tick(2, List.of(inDoor));
        assertTrue(logic.doorOpen(1), "a plain door does not shut on a body");
        assertFalse(logic.doorOpen(2));
        logic.tick(3, List.of());
        assertFalse(logic.doorOpen(1));
    }

    @Test
    void aLockOpensOnlyForTheActorCarryingItsKey() {
        // A lock whose key lies in the block box at (8, 0, 8).
        InputSpec lock = new InputSpec(4, InputKind.LOCK, 5, 0, 0, 1, 0, 0, new BlockBox(8, 0, 8, 8, 0, 8), 0, 0, false);
        MechanismLogic logic = new MechanismLogic(List.of(lock), List.of(door(1, 10, List.of(4), true, false, false)));
        Body thief = at(8, 0, 8), other = at(0, 0, 0);

        // Using the lock before holding the key reports `LOCKED`.
        assertEquals(UseResult.LOCKED, logic.use(4, true, thief));
        // The tick gives the key to the body standing on the key box. A second body elsewhere
        // neither gets it nor can take it.
        logic.tick(0, List.of(thief, other));
        assertEquals(thief.actorId(), logic.keyHolder(4));
        assertFalse(logic.takeKey(4, other));
        assertEquals(UseResult.LOCKED, logic.use(4, true, other));
        // The holder's use opens the lock and spends the key. The door opens on the following
        // tick.
        assertEquals(UseResult.CHANGED, logic.use(4, true, thief));
        assertNull(logic.keyHolder(4), "the key is spent");
        logic.tick(1, List.of());
        assertTrue(logic.doorOpen(1));
    }
}
