package com.jaldevik.ecos.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Moves an arena to a new place: shifts every pos, region, spawn, input, door box, zone box and
 * loot spot.
 */
public final class ArenaShift {
    private ArenaShift() {
    }

    /** A copy shifted by a fixed offset, under a new id and world; the example marker is kept. */
    public static SimpleArena shift(Arena source, String newId, String newWorld,
                                    int dx, int dy, int dz, boolean enabled) {
        return shift(source, newId, newWorld, dx, dy, dz, enabled, true);
    }

    /**
     * Imports an arena as a new arena: moved to the target spot like a copy, but not marked as an
     * example and disabled.
     */
    public static SimpleArena imported(Arena source, String newId, String newWorld,
                                       int dx, int dy, int dz) {
        // The result is always disabled and has no example marker, whatever the source.
        return shift(source, newId, newWorld, dx, dy, dz, false, false);
    }

    private static SimpleArena shift(Arena source, String newId, String newWorld,
                                     int dx, int dy, int dz, boolean enabled, boolean keepExample) {
        List<SpawnDef> spawns = new ArrayList<>();
        for (SpawnDef s : source.spawns()) spawns.add(new SpawnDef(move(s.pos(), dx, dy, dz), s.team()));
        List<InputDef> inputs = new ArrayList<>();
        for (InputDef i : source.inputs()) {
            // A null key stays null. Otherwise the key block moves together with its input.
            InputDef.KeyDef key = i.key() == null ? null
                    : new InputDef.KeyDef(i.key().color(), i.key().x() + dx, i.key().y() + dy, i.key().z() + dz);
            inputs.add(new InputDef(i.id(), i.kind(), i.x() + dx, i.y() + dy, i.z() + dz, i.weight(),
                    i.durationTicks(), i.minPlayers(), key, i.clock()));
        }
        List<DoorDef> doors = new ArrayList<>();
        for (DoorDef d : source.doors()) doors.add(new DoorDef(d.id(), move(d.box(), dx, dy, dz),
                d.openMaterial(), d.inputs(), d.all(), d.latch(), d.inverted(), d.minPlayers()));
        List<ZoneDef> zones = new ArrayList<>();
        for (ZoneDef z : source.zones()) zones.add(new ZoneDef(z.index(), z.role(), move(z.box(), dx, dy, dz),
                z.team(), z.texts(), z.round()));
        List<LootDef> loot = new ArrayList<>();
        for (LootDef l : source.loot()) loot.add(new LootDef(l.id(), l.x() + dx, l.y() + dy, l.z() + dz));
        // Only a SimpleArena carries a display name and per-mode limits and kits. For any other
        // Arena, the values for mode "" are used and the new id becomes the display name.
        SimpleArena s = source instanceof SimpleArena ? (SimpleArena) source : null;
        return new SimpleArena(newId,
                s != null ? s.displayNameText() : newId, enabled, Set.copyOf(source.modes()), newWorld,
                move(source.region(), dx, dy, dz),
                // per-mode player limits survive the shift
                s != null ? s.minPlayersByMode() : single(source.minPlayers("")),
                s != null ? s.maxPlayersByMode() : single(source.maxPlayers("")),
                s != null ? s.roundsByMode() : single(source.rounds("")),
                s != null ? s.roundSecondsByMode() : single(source.roundSeconds("")),
                source.waiting() == null ? null : move(source.waiting(), dx, dy, dz),
                source.spectator() == null ? null : move(source.spectator(), dx, dy, dz),
                List.copyOf(spawns), List.copyOf(inputs), List.copyOf(doors), List.copyOf(zones),
                List.copyOf(loot), source.lootRequired(), source.breakable(), source.placeable(),
                // per-mode kits survive the shift
                s != null ? s.kits() : java.util.Map.of("", source.kit("")),
                source.starsEchoes(), source.starsSeconds(),
                source.permission(), source.icon(),
                // without keepExample the copy is no longer an example
                keepExample ? source.example() : null);
    }

    /** {@link #shift} with only the enabled flag changed (same place, same id). */
    public static SimpleArena enabled(Arena a, boolean enabled) {
        // A zero offset keeps every position, and the example marker is kept too.
        return shift(a, a.id(), a.worldName(), 0, 0, 0, enabled);
    }

    private static java.util.Map<String, Integer> single(int value) {
        java.util.Map<String, Integer> out = new java.util.HashMap<>();
        // A limit of 0 or less gives an empty map instead of an entry of 0: single(0) is {},
        // single(8) is {"": 8}.
        if (value > 0) out.put("", value);
        return out;
    }

    private static Pos move(Pos p, int dx, int dy, int dz) {
        // This is a pure translation: yaw and pitch are kept and nothing is rotated.
        return new Pos(p.x() + dx, p.y() + dy, p.z() + dz, p.yaw(), p.pitch());
    }

    private static BlockBox move(BlockBox b, int dx, int dy, int dz) {
        return new BlockBox(b.minX() + dx, b.minY() + dy, b.minZ() + dz,
                b.maxX() + dx, b.maxY() + dy, b.maxZ() + dz);
    }
}
