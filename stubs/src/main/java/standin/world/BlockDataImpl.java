// Stand-in host: block data (material and properties), not the host's own code.
package standin.world;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.TrapDoor;

/**
 * A material with its block state properties, kept sorted by name as the game writes them. The kinds
 * the plug-in reads (doors, trapdoors, gates, switches, plates, lamps, facing blocks) are subclasses
 * implementing their interfaces; the accessors live here and read the property map.
 */
public class BlockDataImpl implements BlockData {
    private static final Pattern FORM = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[(.*)])?");
    /** Allowed values of the properties this stand-in interprets. */
    private static final Map<String, String> VALUES = Map.of("facing", "north|south|east|west|up|down", "half", "upper|lower|top|bottom",
            "hinge", "left|right", "face", "floor|wall|ceiling", "power", "[0-9]|1[0-5]", "rotation", "[0-9]|1[0-5]",
            "open", "true|false", "powered", "true|false", "lit", "true|false");

    private final Material material;
    private final TreeMap<String, String> props = new TreeMap<>();
    /** Properties named in the parsed text, which matches() compares; null once built or changed in code. */
    private Set<String> given;

    BlockDataImpl(Material material) { this.material = material; }

    /** A material's default block data. */
    public static BlockData create(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        String n = m.name();
        BlockDataImpl d;
        // Only the kinds tested here get default properties, and not always all of the game's: a
        // chest or furnace gets only facing, where the game also gives a chest type and
        // waterlogged and a furnace lit, and any other block, such as a log, gets none. Slabs,
        // signs, stairs and chests also lack the game's own interfaces (Slab, Sign, Stairs,
        // Chest), so instanceof checks on them fail here.
        if (n.endsWith("_TRAPDOOR")) d = new TrapDoorData(m).with("facing=north,half=bottom,open=false,powered=false,waterlogged=false");
        else if (n.endsWith("_DOOR")) d = new DoorData(m).with("facing=north,half=lower,hinge=left,open=false,powered=false");
        else if (n.endsWith("_FENCE_GATE")) d = new GateData(m).with("facing=north,in_wall=false,open=false,powered=false");
        else if (n.endsWith("_BUTTON") || m == Material.LEVER) d = new SwitchData(m).with("face=wall,facing=north,powered=false");
        else if (n.endsWith("WEIGHTED_PRESSURE_PLATE") || m == Material.TARGET) d = new AnalogueData(m).with("power=0");
        else if (n.endsWith("_PRESSURE_PLATE")) d = new PlateData(m).with("powered=false");
        else if (m == Material.REDSTONE_LAMP) d = new LampData(m).with("lit=false");
        else if (n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN")) d = new FacingData(m).with("facing=north,waterlogged=false");
        else if (n.endsWith("_HANGING_SIGN")) d = new BlockDataImpl(m).with("attached=false,rotation=0,waterlogged=false");
        else if (n.endsWith("_SIGN")) d = new BlockDataImpl(m).with("rotation=0,waterlogged=false");
        else if (n.endsWith("_STAIRS")) d = new StairsData(m).with("facing=north,half=bottom,shape=straight,waterlogged=false");
        else if (n.endsWith("_SLAB")) d = new BlockDataImpl(m).with("type=bottom,waterlogged=false");
        else if (m == Material.LADDER || n.endsWith("_WALL_BANNER") || n.endsWith("_WALL_TORCH") || m == Material.LECTERN
                || n.endsWith("CHEST") || m == Material.FURNACE) d = new FacingData(m).with("facing=north");
        else d = new BlockDataImpl(m);
        return d;
    }

    /** Parses "minecraft:oak_door[facing=north,half=lower]" (namespace optional); unknown properties are kept. */
    public static BlockData parse(String s) {
        Matcher f = FORM.matcher(s.trim());
        Material m = f.matches() ? Material.matchMaterial(f.group(1)) : null;
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + s);
        BlockDataImpl d = (BlockDataImpl) create(m);
        d.given = new TreeSet<>();
        if (f.group(2) != null && !f.group(2).isBlank()) {
            for (String p : f.group(2).split(",")) {
                String[] kv = p.split("=", 2);
                String k = kv[0].trim(), v = kv.length < 2 ? "" : kv[1].trim().toLowerCase(Locale.ROOT);
                // Only properties in VALUES have their values checked, with the same values for
                // every block, so a door with facing=up passes; any other name, or a property the
                // block does not have, is stored as given, where the server rejects such data with
                // IllegalArgumentException.
                if (k.isEmpty() || v.isEmpty() || VALUES.containsKey(k) && !v.matches(VALUES.get(k))) {
                    throw new IllegalArgumentException("Could not parse data: " + s);
                }
                d.props.put(k, v);
                d.given.add(k);
            }
        }
        return d;
    }

    BlockDataImpl with(String defaults) {
        for (String p : defaults.split(",")) props.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        return this;
    }
    String prop(String key, String fallback) { return props.getOrDefault(key, fallback); }
    private void set(String key, Object value) { props.put(key, String.valueOf(value).toLowerCase(Locale.ROOT)); given = null; }

    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() {
        StringBuilder b = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            b.append('[');
            props.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            b.append(']');
        }
        return b.toString();
    }
    @Override public SoundGroup getSoundGroup() {
        // Only names starting with these six woods sound as wood; every other block, including
        // other woods, glass or wool, gets the stone group, unlike the game, where each block has
        // its own group.
        String group = material.name().matches("(OAK|SPRUCE|BIRCH|JUNGLE|ACACIA|DARK_OAK)_.*") ? "wood" : "stone";
        return new SoundGroup() {
            @Override public Sound getBreakSound() { return () -> NamespacedKey.minecraft("block." + group + ".break"); }
            @Override public Sound getPlaceSound() { return () -> NamespacedKey.minecraft("block." + group + ".place"); }
        };
    }
    /** Same material and, for parsed data, the properties it named; else all properties. */
    @Override public boolean matches(BlockData data) {
        if (!(data instanceof BlockDataImpl d) || d.material != material) return false;
        if (d.given == null) return d.props.equals(props);
        for (String k : d.given) if (!Objects.equals(d.props.get(k), props.get(k))) return false;
        return true;
    }
    @Override public BlockDataImpl clone() {
        BlockDataImpl c = (BlockDataImpl) create(material);
        c.props.clear();
        c.props.putAll(props);
        c.given = given == null ? null : new TreeSet<>(given);
        return c;
    }
    @Override public boolean equals(Object o) { return o instanceof BlockDataImpl d && d.material == material && d.props.equals(props); }
    @Override public int hashCode() { return material.hashCode() * 31 + props.hashCode(); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    // Accessors of the kinds below; each reads its property.
    public boolean isOpen() { return Boolean.parseBoolean(prop("open", "false")); }
    public void setOpen(boolean open) { set("open", open); }
    public boolean isPowered() { return Boolean.parseBoolean(prop("powered", "false")); }
    public void setPowered(boolean powered) { set("powered", powered); }
    public int getPower() { return Integer.parseInt(prop("power", "0")); }
    public void setPower(int power) {
        if (power < 0 || power > 15) throw new IllegalArgumentException("Invalid power " + power);
        set("power", power);
    }
    public int getMaximumPower() { return 15; }
    public boolean isLit() { return Boolean.parseBoolean(prop("lit", "false")); }
    public void setLit(boolean lit) { set("lit", lit); }
    public BlockFace getFacing() { return BlockFace.valueOf(prop("facing", "north").toUpperCase(Locale.ROOT)); }
    public Bisected.Half getHalf() { return prop("half", "bottom").matches("upper|top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM; }

    static final class DoorData extends BlockDataImpl implements Door { DoorData(Material m) { super(m); } }
    static final class TrapDoorData extends BlockDataImpl implements TrapDoor { TrapDoorData(Material m) { super(m); } }
    static final class GateData extends BlockDataImpl implements Gate { GateData(Material m) { super(m); } }
    static final class SwitchData extends BlockDataImpl implements Directional, Powerable { SwitchData(Material m) { super(m); } }
    static final class PlateData extends BlockDataImpl implements Powerable { PlateData(Material m) { super(m); } }
    static final class AnalogueData extends BlockDataImpl implements AnaloguePowerable { AnalogueData(Material m) { super(m); } }
    static final class LampData extends BlockDataImpl implements Lightable { LampData(Material m) { super(m); } }
    static final class FacingData extends BlockDataImpl implements Directional { FacingData(Material m) { super(m); } }
    static final class StairsData extends BlockDataImpl implements Directional, Bisected { StairsData(Material m) { super(m); } }
}
