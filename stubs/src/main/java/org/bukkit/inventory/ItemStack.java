// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.Metas;

/**
 * A stack of items: type, amount and meta. The meta is copied in and out; a stack serializes to a
 * map (type, amount, meta) and, as bytes, to the YAML text of a configuration holding it under "item".
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null && !Metas.isEmpty(meta); }
    /** A copy of the meta (a fresh one of the type's kind if none is set); null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Metas.create(type); }
    /**
     * Stores any meta and always returns true; Bukkit instead returns false and keeps the old meta
     * when the meta does not apply to the stack's type.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || other.type == type && Metas.equal(other.meta, meta));
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return (31 * (31 + type.hashCode()) + amount) * 31 + (hasItemMeta() ? meta.hashCode() : 0); }
    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", Metas.serialize(meta));
        return map;
    }
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack stack = new ItemStack(Material.valueOf((String) args.get("type")),
                args.get("amount") instanceof Number n ? n.intValue() : 1);
        Map<String, Object> meta = Metas.map(args.get("meta"));
        if (meta != null) stack.meta = Metas.deserialize(stack.type, meta);
        return stack;
    }

    /**
     * The bytes are UTF-8 YAML text holding the stack under "item"; Paper writes NBT data here, so
     * bytes from one cannot be read by the other.
     */
    public byte[] serializeAsBytes() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("item", this);
        return yaml.saveToString().getBytes(StandardCharsets.UTF_8);
    }
    public static ItemStack deserializeBytes(byte[] bytes) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
        return yaml.getItemStack("item");
    }
}
