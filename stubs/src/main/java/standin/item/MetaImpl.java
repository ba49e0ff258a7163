// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Plain item meta: display name, lore, flags, unbreakable, glint override and persistent data. */
public class MetaImpl implements ItemMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glint;
    private DataContainer data = new DataContainer();

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : LEGACY.deserialize(name); }
    public List<Component> lore() { return lore == null ? null : List.copyOf(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore.stream().map(LEGACY::deserialize).toList()); }
    public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(flags); }
    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(Arrays.asList(add)); }
    public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public MetaImpl clone() {
        try {
            MetaImpl m = (MetaImpl) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.flags = flags.clone();
            m.data = data.copy();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** The set values only; empty for a blank meta. Components are stored as JSON text. */
    public Map<String, Object> serialize() {
        // The server's serialized meta also carries a meta-type entry. This map has no such entry,
        // so a blank meta gives an empty map here.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", JSON.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(JSON::serialize).toList());
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        if (unbreakable) map.put("unbreakable", true);
        if (glint != null) map.put("enchantment-glint-override", glint);
        if (!data.isEmpty()) map.put("custom", data.toMap());
        return map;
    }
    /** Reads back what {@link #serialize()} wrote. */
    protected void load(Map<String, Object> map) {
        if (map.get("display-name") instanceof String s) displayName = JSON.deserialize(s);
        if (map.get("lore") instanceof List<?> l) lore = new ArrayList<>(l.stream().map(o -> JSON.deserialize(String.valueOf(o))).toList());
        if (map.get("flags") instanceof List<?> l) l.forEach(f -> flags.add(ItemFlag.valueOf(String.valueOf(f))));
        unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        if (map.get("enchantment-glint-override") instanceof Boolean b) glint = b;
        Map<String, Object> custom = Metas.map(map.get("custom"));
        if (custom != null) data = DataContainer.fromMap(custom);
    }

    @Override public boolean equals(Object o) { return o instanceof MetaImpl m && m.getClass() == getClass() && m.serialize().equals(serialize()); }
    @Override public int hashCode() { return serialize().hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + serialize(); }
}
