package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.ArenaYaml;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SimpleArena;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/**
 * The working copy of an arena while it is edited: plain mutable fields, compiled into an
 * immutable arena by {@link #toArena()}. The per-mode maps are keyed by mode, with "" as the
 * value shared by every mode.
 */
public final class ArenaDraft {

    public final String id;
    public String world;
    public boolean enabled;
    /** The display name as written (MiniMessage or & codes); null shows the id. */
    public String displayNameText;
    public final Set<String> modes = new LinkedHashSet<>();
    /** Null until a region is set. */
    public BlockBox region;
    public final Map<String, Integer> minPlayers = new HashMap<>();
    public final Map<String, Integer> maxPlayers = new HashMap<>();
    public final Map<String, Integer> rounds = new HashMap<>();
    public final Map<String, Integer> roundSeconds = new HashMap<>();
    public Pos waiting;
    public Pos spectator;
    public final List<SpawnDef> spawns = new ArrayList<>();
    public final List<InputDef> inputs = new ArrayList<>();
    public final List<DoorDef> doors = new ArrayList<>();
    public final List<ZoneDef> zones = new ArrayList<>();
    public final List<LootDef> loot = new ArrayList<>();
    public int lootRequired;
    public final Set<Material> breakable = new HashSet<>();
    public final Set<Material> placeable = new HashSet<>();
    public final Map<String, String> kits = new HashMap<>();
    public int starsEchoes;
    public int starsSeconds;
    public String permission = "";
    public Material icon = Material.ECHO_SHARD;
    /** The bundled example this arena was installed from, or null. */
    public String example;

    public ArenaDraft(String id, String world) {
        this.id = id;
        this.world = world;
    }

    /** A mutable copy of an arena. */
    public static ArenaDraft from(Arena a) {
        ArenaDraft d = new ArenaDraft(a.id(), a.worldName());
        d.enabled = a.enabled();
        d.displayNameText = displayText(a);
        d.modes.addAll(a.modes());
        d.region = a.region();
        if (a instanceof SimpleArena s) {
            copy(s.minPlayersByMode(), d.minPlayers);
            copy(s.maxPlayersByMode(), d.maxPlayers);
            copy(s.roundsByMode(), d.rounds);
            copy(s.roundSecondsByMode(), d.roundSeconds);
            if (s.kits() != null) d.kits.putAll(s.kits());
        } else {
            // Any other arena only answers per mode; its shared values go under "".
            shared(d.minPlayers, a.minPlayers(""));
            shared(d.maxPlayers, a.maxPlayers(""));
            shared(d.rounds, a.rounds(""));
            shared(d.roundSeconds, a.roundSeconds(""));
            String kit = a.kit("");
            if (kit != null && !kit.isEmpty()) d.kits.put("", kit);
        }
        d.waiting = a.waiting();
        d.spectator = a.spectator();
        d.spawns.addAll(a.spawns());
        d.inputs.addAll(a.inputs());
        d.doors.addAll(a.doors());
        d.zones.addAll(a.zones());
        d.loot.addAll(a.loot());
        d.lootRequired = a.lootRequired();
        if (a.breakable() != null) d.breakable.addAll(a.breakable());
        if (a.placeable() != null) d.placeable.addAll(a.placeable());
        d.starsEchoes = a.starsEchoes();
        d.starsSeconds = a.starsSeconds();
        d.permission = a.permission() == null ? "" : a.permission();
        d.icon = a.icon() == null ? Material.ECHO_SHARD : a.icon();
        d.example = a.example();
        return d;
    }

    private static void copy(Map<String, Integer> from, Map<String, Integer> to) {
        if (from != null) to.putAll(from);
    }

    private static void shared(Map<String, Integer> to, int value) {
        // 0 means unset and leaves no entry.
        if (value > 0) to.put("", value);
    }

    /** True when an arena has no usable region. */
    public static boolean isMissing(BlockBox region) {
        return region == null;
    }

    /** The display name as editable text. */
    public static String displayText(Arena a) {
        return ArenaYaml.displayNameText(a);
    }

    /**
     * The draft as an immutable arena holding copies, so later edits do not reach it. Zones and
     * loot are numbered by their list position, the numbers their refs use.
     */
    public SimpleArena toArena() {
        List<ZoneDef> numberedZones = new ArrayList<>();
        for (ZoneDef z : zones) {
            numberedZones.add(new ZoneDef(numberedZones.size() + 1, z.role(), z.box(), z.team(), z.texts(), z.round()));
        }
        List<LootDef> numberedLoot = new ArrayList<>();
        for (LootDef l : loot) numberedLoot.add(new LootDef(numberedLoot.size() + 1, l.x(), l.y(), l.z()));
        return new SimpleArena(id, displayNameText, enabled,
                Collections.unmodifiableSet(new LinkedHashSet<>(modes)), world, region,
                Map.copyOf(minPlayers), Map.copyOf(maxPlayers), Map.copyOf(rounds), Map.copyOf(roundSeconds),
                waiting, spectator, List.copyOf(spawns), List.copyOf(inputs), List.copyOf(doors),
                List.copyOf(numberedZones), List.copyOf(numberedLoot), lootRequired,
                Set.copyOf(breakable), Set.copyOf(placeable), Map.copyOf(kits),
                starsEchoes, starsSeconds, permission, icon, example);
    }

    // ---- look-ups ----------------------------------------------------------------

    /** The first input on that block, or null. */
    public InputDef inputAt(int x, int y, int z) {
        for (InputDef in : inputs) {
            if (in.x() == x && in.y() == y && in.z() == z) return in;
        }
        return null;
    }

    /** The 1-based position of the loot point on that block, or 0. */
    public int lootAt(int x, int y, int z) {
        for (int i = 0; i < loot.size(); i++) {
            LootDef l = loot.get(i);
            if (l.x() == x && l.y() == y && l.z() == z) return i + 1;
        }
        return 0;
    }

    /** The first door whose box holds that block, or null. */
    public DoorDef doorAt(int x, int y, int z) {
        for (DoorDef d : doors) {
            if (d.box().contains(x, y, z)) return d;
        }
        return null;
    }

    /** The 1-based position of the first zone whose box holds that block, or 0. */
    public int zoneAt(int x, int y, int z) {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).box().contains(x, y, z)) return i + 1;
        }
        return 0;
    }

    public InputDef input(int id) {
        for (InputDef in : inputs) {
            if (in.id() == id) return in;
        }
        return null;
    }

    public DoorDef door(int id) {
        for (DoorDef d : doors) {
            if (d.id() == id) return d;
        }
        return null;
    }

    public int nextInputId() {
        int max = 0;
        for (InputDef in : inputs) max = Math.max(max, in.id());
        return max + 1;
    }

    public int nextDoorId() {
        int max = 0;
        for (DoorDef d : doors) max = Math.max(max, d.id());
        return max + 1;
    }

    // ---- edits -------------------------------------------------------------------

    /** Removes the input and every door link to it. */
    public boolean removeInput(int id) {
        if (!inputs.removeIf(in -> in.id() == id)) return false;
        for (DoorDef d : List.copyOf(doors)) {
            if (d.inputs().contains(id)) unlink(d.id(), id);
        }
        return true;
    }

    public boolean removeDoor(int id) {
        return doors.removeIf(d -> d.id() == id);
    }

    /** Puts {@code next} where the input with its id is. */
    public void replaceInput(InputDef next) {
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i).id() == next.id()) inputs.set(i, next);
        }
    }

    /** Puts {@code next} where the door with its id is. */
    public void replaceDoor(DoorDef next) {
        for (int i = 0; i < doors.size(); i++) {
            if (doors.get(i).id() == next.id()) doors.set(i, next);
        }
    }

    /**
     * Adds inputs to a door, keeping the ones it has. A null {@code all} or {@code latch} keeps
     * the door's current rule or mode; an empty list only changes those.
     */
    public void link(int doorId, List<Integer> inputIds, Boolean all, Boolean latch) {
        DoorDef d = door(doorId);
        if (d == null) return;
        List<Integer> ids = new ArrayList<>(d.inputs());
        for (Integer in : inputIds) {
            if (!ids.contains(in)) ids.add(in);
        }
        replaceDoor(new DoorDef(d.id(), d.box(), d.openMaterial(), List.copyOf(ids),
                all == null ? d.all() : all, latch == null ? d.latch() : latch, d.inverted(), d.minPlayers()));
    }

    /** Removes one input from a door, or all of them when {@code inputId} is null. */
    public void unlink(int doorId, Integer inputId) {
        DoorDef d = door(doorId);
        if (d == null) return;
        List<Integer> ids = new ArrayList<>(d.inputs());
        if (inputId == null) ids.clear();
        else ids.remove(inputId);
        replaceDoor(new DoorDef(d.id(), d.box(), d.openMaterial(), List.copyOf(ids), d.all(), d.latch(),
                d.inverted(), d.minPlayers()));
    }

    /** The ids of the doors the input drives, in door order. */
    public List<Integer> doorsOf(int inputId) {
        List<Integer> out = new ArrayList<>();
        for (DoorDef d : doors) {
            if (d.inputs().contains(inputId)) out.add(d.id());
        }
        return out;
    }
}
