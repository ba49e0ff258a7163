/*
 * Converts between an arena YAML document and a SimpleArena. read checks the format number and the
 * region first, then parses per-mode settings, spawns and the four element lists; each spawn,
 * input, door, zone and loot entry sits in its own try block, so a bad one is reported to the
 * error consumer and dropped while the rest still load. write emits the same layout, turning
 * per-mode maps back into a flat scalar when only the mode-independent "" key is present. The
 * empty-string mode key means "all modes"; modeKey and the writers translate it to and from the
 * literal "default". The class holds no state; every member is static.
 */
package com.jaldevik.ecos.arena;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Translation between an arena YAML document (format 1) and {@link SimpleArena}: arena meta, spawns and
 * elements. The blocks of the region are kept in a separate {@code .blocks} file.
 *
 * <p>The reader accepts format 1 and refuses everything newer; malformed elements are skipped and reported.
 */
public final class ArenaYaml {

    /**
     * Written into every file by write; read treats a missing format key as this value and rejects
     * anything larger.
     */
    public static final int FORMAT = 1;
    /**
     * Lowercase letters, digits and underscore, 1 to 32 characters: "arena_1" matches, "Arena" or
     * a 33-character name does not.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    /**
     * The top-level keys that read consults and write emits; "build" and "elements" are parents of
     * nested keys rather than values.
     */
    public static final Set<String> KNOWN_KEYS = Set.of(
        "format", "display-name", "enabled", "modes", "world", "region", "players", "rounds", "round-seconds",
        "kit", "loot-required", "stars", "permission", "icon", "example", "waiting", "spectator", "spawns",
        "build", "elements");

    /**
     * Only static members; no instances.
     */
    private ArenaYaml() {
    }

    /**
     * A null id yields false instead of an exception, and matches() requires the whole string to
     * fit the pattern, not just a prefix.
     */
    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * Reads an arena file. Unknown elements (unknown input kinds, invalid zones/doors, malformed entries)
     * are skipped and reported to {@code errors}; a newer format or missing region is an error.
     */
    public static SimpleArena read(String id, YamlConfiguration y, Consumer<String> errors) {
        // A null consumer becomes a no-op so every later err.accept call works without null
        // checks.
        Consumer<String> err = errors == null ? m -> {
        } : errors;
        // A file without a format key reads as format 1; format 2 throws as too new, and 0 or a
        // negative number throws as unknown.
        int format = y.getInt("format", FORMAT);
        if (format > FORMAT)
            throw new IllegalArgumentException("format " + format + " is newer than this plugin (" + FORMAT + ")");
        if (format < 1)
            throw new IllegalArgumentException("unknown format " + format);
        // Unlike elements, a missing region aborts the whole read; box later also throws if
        // region.min or region.max holds fewer than three integers.
        if (!y.isConfigurationSection("region"))
            throw new IllegalArgumentException("no region");

        // Trimming and lowercasing before insertion collapses spellings such as "Duel" and "duel "
        // into one mode "duel".
        Set<String> modes = new LinkedHashSet<>();
        for (String mode : y.getStringList("modes"))
            modes.add(mode.trim().toLowerCase(Locale.ROOT));

        // players / rounds / round-seconds / kit: flat scalar, or a per-mode map
        Map<String, Integer> minPlayers = new HashMap<>(), maxPlayers = new HashMap<>();
        // Top-level min and max go under the "" key; every child section is taken as a mode name,
        // lowercased but not passed through modeKey. Example: players {min: 2, duel: {max: 4}}
        // gives minPlayers {"": 2} and maxPlayers {"duel": 4}.
        ConfigurationSection players = y.getConfigurationSection("players");
        if (players != null) {
            if (players.isInt("min"))
                minPlayers.put("", players.getInt("min"));
            if (players.isInt("max"))
                maxPlayers.put("", players.getInt("max"));
            for (String key : players.getKeys(false)) {
                // getKeys also returns "min" and "max" themselves, but those are scalars, so this
                // yields null and they are skipped here.
                ConfigurationSection sec = players.getConfigurationSection(key);
                if (sec == null)
                    continue;
                if (sec.isInt("min"))
                    minPlayers.put(key.toLowerCase(Locale.ROOT), sec.getInt("min"));
                if (sec.isInt("max"))
                    maxPlayers.put(key.toLowerCase(Locale.ROOT), sec.getInt("max"));
            }
        }
        Map<String, Integer> rounds = perMode(y, "rounds");
        Map<String, Integer> roundSeconds = perMode(y, "round-seconds");
        Map<String, String> kits = perModeText(y, "kit");

        List<SpawnDef> spawns = new ArrayList<>();
        // Each spawn map needs x, y and z; team is optional and lowercased. A map that fails in
        // pos is reported with its raw contents and skipped.
        for (Map<?, ?> map : y.getMapList("spawns")) {
            try {
                Object team = map.get("team");
                spawns.add(new SpawnDef(pos(map), team == null ? null : String.valueOf(team).toLowerCase(Locale.ROOT)));
            } catch (RuntimeException ex) {
                err.accept("spawn " + map + ": " + ex.getMessage());
            }
        }

        // elements
        List<InputDef> inputs = new ArrayList<>();
        ConfigurationSection is = y.getConfigurationSection("elements.inputs");
        if (is != null) {
            // Section keys are the numeric input ids; a non-numeric key makes Integer.parseInt
            // throw below, and that input is reported and skipped.
            for (String ek : is.getKeys(false)) {
                try {
                    ConfigurationSection s = is.getConfigurationSection(ek);
                    if (s == null)
                        throw new IllegalArgumentException("not a section");
                    // An absent kind means PLATE; an unknown kind makes valueOf throw
                    // IllegalArgumentException, which is caught and reported.
                    InputKind kind = InputKind.valueOf(s.getString("kind", "plate").trim().toUpperCase(Locale.ROOT));
                    int[] block = block(s.getIntegerList("block"));
                    InputDef.KeyDef key = null;
                    if (s.isConfigurationSection("key")) {
                        // The key block, like the input block, must list at least three integers;
                        // the colour defaults to red.
                        int[] k = block(s.getIntegerList("key.block"));
                        key = new InputDef.KeyDef(s.getString("key.color", "red").toLowerCase(Locale.ROOT), k[0], k[1], k[2]);
                    }
                    InputDef.ClockDef clock = null;
                    if (s.isConfigurationSection("clock"))
                        clock = new InputDef.ClockDef(s.getInt("clock.from"), s.getInt("clock.to"), s.getBoolean("clock.invert"));
                    // a lock without key is only reported and kept; a clock without times is skipped
                    if (kind == InputKind.LOCK && key == null)
                        err.accept("input " + ek + ": lock without key");
                    if (kind == InputKind.CLOCK && clock == null)
                        throw new IllegalArgumentException("clock without from/to");
                    // Weight is clamped to 1..4, so 7 becomes 4 and 0 becomes 1; negative duration
                    // or min-players become 0.
                    inputs.add(new InputDef(Integer.parseInt(ek.trim()), kind, block[0], block[1], block[2],
                        Math.max(1, Math.min(4, s.getInt("weight", 1))),
                        Math.max(0, s.getInt("duration", 0)), Math.max(0, s.getInt("min-players", 0)), key, clock));
                } catch (RuntimeException ex) {
                    err.accept("input " + ek + ": " + ex.getMessage());
                }
            }
        }
        List<DoorDef> doors = new ArrayList<>();
        ConfigurationSection ds = y.getConfigurationSection("elements.doors");
        if (ds != null) {
            for (String ek : ds.getKeys(false)) {
                try {
                    ConfigurationSection s = ds.getConfigurationSection(ek);
                    if (s == null)
                        throw new IllegalArgumentException("not a section");
                    // An absent open-material means AIR; a name that Material.matchMaterial cannot
                    // resolve rejects the door.
                    Material open = material(s.getString("open-material", "AIR"));
                    if (open == null)
                        throw new IllegalArgumentException("unknown open-material " + s.getString("open-material"));
                    // Every rule except "any" (any case) counts as all, so "ALL" or "both" give
                    // all; only "latch" gives latch mode, everything else means hold.
                    doors.add(new DoorDef(Integer.parseInt(ek.trim()), box(s, "box"), open,
                        List.copyOf(s.getIntegerList("inputs")),
                        !"any".equalsIgnoreCase(s.getString("rule", "all")),
                        "latch".equalsIgnoreCase(s.getString("mode", "hold")),
                        s.getBoolean("inverted", false),
                        Math.max(0, s.getInt("min-players", 0))));
                } catch (RuntimeException ex) {
                    err.accept("door " + ek + ": " + ex.getMessage());
                }
            }
        }
        List<ZoneDef> zones = new ArrayList<>();
        int zi = 0;
        // Zones are a YAML list, not a keyed section, so ids come from the counter zi and run 1,
        // 2, 3 in list order.
        for (Map<?, ?> map : y.getMapList("elements.zones")) {
            try {
                // normalise the keys: a mapList can contain non-String keys
                Map<String, Object> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : map.entrySet())
                    copy.put(String.valueOf(e.getKey()), e.getValue());
                // Wrapping the map in a throwaway section lets the nested "box.min", "box.max" and
                // "text" keys be read by path like the other elements.
                ConfigurationSection s = new YamlConfiguration().createSection("zone", copy);
                String role = s.getString("role", "").trim().toLowerCase(Locale.ROOT);
                String team = s.getString("team");
                // colon > 0 skips a leading colon; a role "name:red" with no team key gives role
                // name and team red, while an explicit team key wins over the suffix.
                int colon = role.indexOf(':');
                if (colon > 0) { // spelling "role:team"
                    if (team == null)
                        team = role.substring(colon + 1);
                    role = role.substring(0, colon);
                }
                // Upper-casing and swapping hyphens for underscores mirrors the writer, so
                // "some-role" maps to SOME_ROLE; an empty role makes valueOf throw and the zone is
                // reported.
                ZoneRole r = ZoneRole.valueOf(role.toUpperCase(Locale.ROOT).replace('-', '_'));
                // A TreeMap keeps the text keys sorted; the result is copied into an immutable map
                // for ZoneDef.
                Map<String, String> texts = new TreeMap<>();
                ConfigurationSection ts = s.getConfigurationSection("text");
                if (ts != null)
                    for (String k : ts.getKeys(false))
                        texts.put(k.toLowerCase(Locale.ROOT), ts.getString(k, ""));
                zones.add(new ZoneDef(++zi, r, box(s, "box"), team == null ? null : team.toLowerCase(Locale.ROOT),
                    Map.copyOf(texts), Math.max(0, s.getInt("round", 0))));
            } catch (RuntimeException ex) {
                err.accept("zone " + map + ": " + ex.getMessage());
            }
        }
        List<LootDef> loot = new ArrayList<>();
        int li = 0;
        for (Object o : y.getList("elements.loot", List.of())) {
            // Each loot entry must be a list of at least three values; extras are ignored. Values
            // go through num, so [1, "64", 3.7] yields 1, 64, 3.
            if (o instanceof List<?> l && l.size() >= 3) {
                try {
                    loot.add(new LootDef(++li, num(l.get(0)), num(l.get(1)), num(l.get(2))));
                } catch (RuntimeException ex) {
                    err.accept("loot " + o + ": " + ex.getMessage());
                }
            } else
                err.accept("loot " + o + ": expected [x, y, z]");
        }

        // Unknown names and any air variant fall back to ECHO_SHARD, so the arena always gets a
        // visible icon.
        Material icon = material(y.getString("icon", "ECHO_SHARD"));
        if (icon == null || isAir(icon))
            icon = Material.ECHO_SHARD;

        // Display name defaults to the id, enabled to false and world to "world". waiting and
        // spectator are optional, but a present section without x, y and z makes pos throw, which
        // is not caught here and aborts the read.
        return new SimpleArena(
            id, y.getString("display-name", id), y.getBoolean("enabled", false),
            Set.copyOf(modes), y.getString("world", "world"), box(y, "region"),
            Map.copyOf(minPlayers), Map.copyOf(maxPlayers), rounds, roundSeconds,
            y.isConfigurationSection("waiting") ? pos(y.getConfigurationSection("waiting").getValues(false)) : null,
            y.isConfigurationSection("spectator") ? pos(y.getConfigurationSection("spectator").getValues(false)) : null,
            List.copyOf(spawns), List.copyOf(inputs), List.copyOf(doors), List.copyOf(zones), List.copyOf(loot),
            Math.max(0, y.getInt("loot-required", 0)),
            materials(y.getStringList("build.break"), err), materials(y.getStringList("build.place"), err),
            kits,
            Math.max(0, y.getInt("stars.echoes", 0)), Math.max(0, y.getInt("stars.seconds", 0)),
            y.getString("permission", ""), icon, y.getString("example"));
    }

    /**
     * Accepts either a section of mode to integer, dropping non-integer values, or a single
     * integer stored under "". Example: rounds: 3 gives {"": 3}; rounds {default: 3, duel: 5}
     * gives {"": 3, "duel": 5}. Any other shape yields an empty map.
     */
    private static Map<String, Integer> perMode(YamlConfiguration y, String key) {
        Map<String, Integer> out = new HashMap<>();
        if (y.isConfigurationSection(key)) {
            ConfigurationSection s = y.getConfigurationSection(key);
            for (String k : s.getKeys(false))
                if (s.isInt(k))
                    out.put(modeKey(k), s.getInt(k));
        } else if (y.isInt(key))
            out.put("", y.getInt(key));
        return Map.copyOf(out);
    }

    /**
     * Same two shapes as perMode, but for text values; a single scalar is taken only when it is a
     * string.
     */
    private static Map<String, String> perModeText(YamlConfiguration y, String key) {
        Map<String, String> out = new HashMap<>();
        if (y.isConfigurationSection(key)) {
            ConfigurationSection s = y.getConfigurationSection(key);
            for (String k : s.getKeys(false))
                out.put(modeKey(k), s.getString(k, ""));
        } else if (y.isString(key))
            out.put("", y.getString(key, ""));
        return Map.copyOf(out);
    }

    private static String modeKey(String mode) {
        String m = mode.trim().toLowerCase(Locale.ROOT);
        // "default" in any case maps to "", matching writePerMode, which writes the "" key as
        // "default".
        return m.equals("default") ? "" : m;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2; anything else is trimmed and parsed,
     * and null becomes "null", which throws NumberFormatException.
     */
    static int num(Object o) {
        return o instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(o).trim());
    }

    private static double dbl(Object o) {
        // Null becomes 0, which makes yaw and pitch optional in pos while x, y and z are checked
        // there before this is reached.
        return o instanceof Number n ? n.doubleValue() : o == null ? 0 : Double.parseDouble(String.valueOf(o).trim());
    }

    private static Pos pos(Map<?, ?> m) {
        if (m.get("x") == null || m.get("y") == null || m.get("z") == null)
            throw new IllegalArgumentException("x, y and z needed");
        return new Pos(dbl(m.get("x")), dbl(m.get("y")), dbl(m.get("z")), (float) dbl(m.get("yaw")), (float) dbl(m.get("pitch")));
    }

    private static int[] block(List<Integer> list) {
        // Only the first three entries are used; a shorter list throws, and the enclosing element
        // is reported and skipped.
        if (list.size() < 3)
            throw new IllegalArgumentException("block needs [x, y, z]");
        return new int[]{list.get(0), list.get(1), list.get(2)};
    }

    private static BlockBox box(ConfigurationSection s, String key) {
        // min and max are passed to BlockBox exactly as written; no reordering happens here.
        int[] min = block(s.getIntegerList(key + ".min"));
        int[] max = block(s.getIntegerList(key + ".max"));
        return new BlockBox(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public static Material material(String name) {
        // Null or blank names give null without consulting Material; other names are trimmed and
        // resolved with matchMaterial, which also returns null for unknown names.
        return name == null || name.isBlank() ? null : Material.matchMaterial(name.trim());
    }

    private static boolean isAir(Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    private static Set<Material> materials(List<String> list, Consumer<String> err) {
        // An EnumSet collapses duplicate names; each unknown name is reported once per occurrence
        // and left out.
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (String s : list) {
            Material m = material(s);
            if (m == null)
                err.accept("unknown material " + s);
            else
                out.add(m);
        }
        return out;
    }

    // ---- writing -------------------------------------------------------

    /** Writes an arena (in format 1). */
    public static YamlConfiguration write(Arena arena) {
        // Builds a fresh configuration each call, so nothing from an earlier file survives into
        // the output.
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of(
            "Written by EchoLoop. You can edit it by hand and run /ecos reload.",
            "Coordinates are absolute block coordinates in \"world\". The blocks of the region are saved in "
                + arena.id() + ".blocks."));
        y.set("format", FORMAT);
        y.set("display-name", displayNameText(arena));
        y.set("enabled", arena.enabled());
        y.set("modes", new ArrayList<>(arena.modes()));
        y.set("world", arena.worldName());
        setBox(y, "region", arena.region());
        // Only SimpleArena exposes its per-mode maps; other arenas are flattened to the values of
        // a single mode.
        if (arena instanceof SimpleArena sa) {
            writePlayers(y, sa.minPlayersByMode(), sa.maxPlayersByMode());
            writePerMode(y, "rounds", sa.roundsByMode());
            writePerMode(y, "round-seconds", sa.roundSecondsByMode());
            writePerModeText(y, "kit", sa.kits());
        } else {
            // The mode taken is the first one the modes set's iterator returns, or "" when there
            // are none; zero values and an empty kit are omitted.
            String mode = arena.modes().isEmpty() ? "" : arena.modes().iterator().next();
            if (arena.minPlayers(mode) > 0)
                y.set("players.min", arena.minPlayers(mode));
            if (arena.maxPlayers(mode) > 0)
                y.set("players.max", arena.maxPlayers(mode));
            if (arena.rounds(mode) > 0)
                y.set("rounds", arena.rounds(mode));
            if (arena.roundSeconds(mode) > 0)
                y.set("round-seconds", arena.roundSeconds(mode));
            if (!arena.kit(mode).isEmpty())
                y.set("kit", arena.kit(mode));
        }
        y.set("loot-required", arena.lootRequired());
        y.set("stars.echoes", arena.starsEchoes());
        y.set("stars.seconds", arena.starsSeconds());
        y.set("permission", arena.permission() == null ? "" : arena.permission());
        // A null icon is written as ECHO_SHARD, the same fallback the reader applies.
        y.set("icon", arena.icon() == null ? Material.ECHO_SHARD.name() : arena.icon().name());
        if (arena.example() != null)
            y.set("example", arena.example());
        if (arena.waiting() != null)
            y.set("waiting", posMap(arena.waiting(), null));
        if (arena.spectator() != null)
            y.set("spectator", posMap(arena.spectator(), null));
        List<Map<String, Object>> spawns = new ArrayList<>();
        for (SpawnDef s : arena.spawns())
            spawns.add(posMap(s.pos(), s.team()));
        y.set("spawns", spawns);
        y.set("build.break", names(arena.breakable()));
        y.set("build.place", names(arena.placeable()));

        // Weight 1, duration 0 and min-players 0 are left out because the reader's defaults
        // restore exactly those values; kind is lowercased here and upper-cased on reading.
        for (InputDef in : arena.inputs()) {
            String b = "elements.inputs." + in.id();
            y.set(b + ".block", List.of(in.x(), in.y(), in.z()));
            y.set(b + ".kind", in.kind().name().toLowerCase(Locale.ROOT));
            if (in.weight() > 1)
                y.set(b + ".weight", in.weight());
            if (in.durationTicks() > 0)
                y.set(b + ".duration", in.durationTicks());
            if (in.minPlayers() > 0)
                y.set(b + ".min-players", in.minPlayers());
            if (in.key() != null) {
                y.set(b + ".key.color", in.key().color());
                y.set(b + ".key.block", List.of(in.key().x(), in.key().y(), in.key().z()));
            }
            if (in.clock() != null) {
                y.set(b + ".clock.from", in.clock().fromTicks());
                y.set(b + ".clock.to", in.clock().toTicks());
                y.set(b + ".clock.invert", in.clock().invert());
            }
        }
        if (arena.inputs().isEmpty())
            y.createSection("elements.inputs"); // stay visible in the file even while empty
        for (DoorDef d : arena.doors()) {
            String b = "elements.doors." + d.id();
            setBox(y, b + ".box", d.box());
            y.set(b + ".open-material", d.openMaterial().name());
            y.set(b + ".inputs", new ArrayList<>(d.inputs()));
            // all is written as "all" and anything else as "any", the two spellings the reader's
            // rule check tells apart.
            y.set(b + ".rule", d.all() ? "all" : "any");
            y.set(b + ".mode", d.latch() ? "latch" : "hold");
            if (d.inverted())
                y.set(b + ".inverted", true);
            if (d.minPlayers() > 0)
                y.set(b + ".min-players", d.minPlayers());
        }
        if (arena.doors().isEmpty())
            y.createSection("elements.doors"); // stay visible in the file even while empty
        // Zone ids are not stored; the reader renumbers zones by list position, so the list order
        // here defines them.
        List<Map<String, Object>> zones = new ArrayList<>();
        for (ZoneDef z : arena.zones()) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Underscores become hyphens, the reverse of the mapping the reader applies before
            // ZoneRole.valueOf.
            m.put("role", z.role().name().toLowerCase(Locale.ROOT).replace('_', '-'));
            m.put("box", boxMap(z.box()));
            if (z.team() != null)
                m.put("team", z.team());
            if (z.round() > 0)
                m.put("round", z.round());
            if (z.texts() != null && !z.texts().isEmpty())
                m.put("text", new TreeMap<>(z.texts()));
            zones.add(m);
        }
        y.set("elements.zones", zones);
        // Each loot point is a plain [x, y, z] list, the shape the reader requires.
        List<List<Integer>> loot = new ArrayList<>();
        for (LootDef l : arena.loot())
            loot.add(List.of(l.x(), l.y(), l.z()));
        y.set("elements.loot", loot);
        return y;
    }

    /**
     * The display name as MiniMessage text: the stored text of a {@link SimpleArena} if present, else the
     * serialized display name component, else the id.
     */
    public static String displayNameText(Arena arena) {
        // A stored non-empty text wins; otherwise an absent or empty component falls back to the
        // id, and any other component is serialized as MiniMessage.
        if (arena instanceof SimpleArena sa && sa.displayNameText() != null && !sa.displayNameText().isEmpty())
            return sa.displayNameText();
        Component name = arena.displayName();
        return name == null || name.equals(Component.empty()) ? arena.id() : MiniMessage.miniMessage().serialize(name);
    }

    /**
     * The "" key becomes players.min and players.max, each other mode becomes players.<mode>.min
     * or max, and values of 0 or less are omitted. TreeMap copies give a sorted, stable key order.
     */
    private static void writePlayers(YamlConfiguration y, Map<String, Integer> minByMode,
                                     Map<String, Integer> maxByMode) {
        Integer min = minByMode == null ? null : minByMode.get("");
        Integer max = maxByMode == null ? null : maxByMode.get("");
        if (min != null && min > 0)
            y.set("players.min", min);
        if (max != null && max > 0)
            y.set("players.max", max);
        if (minByMode != null) {
            for (Map.Entry<String, Integer> e : new TreeMap<>(minByMode).entrySet())
                if (!e.getKey().isEmpty() && e.getValue() > 0)
                    y.set("players." + e.getKey() + ".min", e.getValue());
        }
        if (maxByMode != null) {
            for (Map.Entry<String, Integer> e : new TreeMap<>(maxByMode).entrySet())
                if (!e.getKey().isEmpty() && e.getValue() > 0)
                    y.set("players." + e.getKey() + ".max", e.getValue());
        }
    }

    /**
     * A map holding only "" is written as a flat scalar; otherwise each mode becomes a child key,
     * with "" written as "default". Example: {"": 3, "duel": 5} gives rounds.default: 3 and
     * rounds.duel: 5. Values of 0 or less are skipped.
     */
    private static void writePerMode(YamlConfiguration y, String key, Map<String, Integer> values) {
        if (values == null || values.isEmpty())
            return;
        if (values.size() == 1 && values.containsKey("")) {
            if (values.get("") > 0)
                y.set(key, values.get(""));
        } else {
            for (Map.Entry<String, Integer> e : new TreeMap<>(values).entrySet())
                if (e.getValue() > 0)
                    y.set(key + "." + (e.getKey().isEmpty() ? "default" : e.getKey()), e.getValue());
        }
    }

    /**
     * Same shapes as writePerMode, skipping empty strings instead of non-positive numbers.
     */
    private static void writePerModeText(YamlConfiguration y, String key, Map<String, String> values) {
        if (values == null || values.isEmpty())
            return;
        if (values.size() == 1 && values.containsKey("")) {
            if (!values.get("").isEmpty())
                y.set(key, values.get(""));
        } else {
            for (Map.Entry<String, String> e : new TreeMap<>(values).entrySet())
                if (!e.getValue().isEmpty())
                    y.set(key + "." + (e.getKey().isEmpty() ? "default" : e.getKey()), e.getValue());
        }
    }

    /**
     * Writes min and max under a configuration path, for the region and for door boxes.
     */
    private static void setBox(YamlConfiguration y, String key, BlockBox box) {
        y.set(key + ".min", List.of(box.minX(), box.minY(), box.minZ()));
        y.set(key + ".max", List.of(box.maxX(), box.maxY(), box.maxZ()));
    }

    /**
     * Builds the same min and max structure as a plain map, for zones, which are written as list
     * entries rather than paths.
     */
    private static Map<String, Object> boxMap(BlockBox box) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("min", List.of(box.minX(), box.minY(), box.minZ()));
        m.put("max", List.of(box.maxX(), box.maxY(), box.maxZ()));
        return m;
    }

    private static Map<String, Object> posMap(Pos pos, String team) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("x", pos.x());
        m.put("y", pos.y());
        m.put("z", pos.z());
        // Yaw and pitch are widened to double for the YAML; the reader reads them with dbl and
        // narrows them back to float.
        m.put("yaw", (double) pos.yaw());
        m.put("pitch", (double) pos.pitch());
        if (team != null)
            m.put("team", team);
        return m;
    }

    private static List<String> names(Set<Material> materials) {
        List<String> out = new ArrayList<>();
        for (Material m : materials)
            out.add(m.name());
        // Sorting by name keeps the build lists in a stable alphabetical order in the file.
        out.sort(null);
        return out;
    }
}
