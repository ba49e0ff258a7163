/*
 * Builds and recognizes plugin items by marking them in the item's persistent data container.
 * Typed items, such as the redo compass and the loot helmet, get a string under itemKey through
 * tag. Key items instead get an integer id under keyKey. Each factory creates the stack, sets a
 * localized name and lore through named, then adds its marker. The recognition methods read those
 * same two entries back.
 */
package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Factory and recognition helpers for mode items, which are marked with persistent data:
 * redo compasses, loot helmets and keys.
 */
public final class ModeItems {

    public static final String REDO = "redo";
    public static final String LOOT = "loot";
    public static final String KIT = "kit";

    private final EcosPlugin plugin;
    /**
     * Persistent-data entry holding the string type that tag writes and typeOf reads.
     */
    private final NamespacedKey itemKey;
    /**
     * Persistent-data entry holding the integer id that key writes and keyOf reads.
     */
    private final NamespacedKey keyKey;

    public ModeItems(EcosPlugin plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "mode-item");
        this.keyKey = new NamespacedKey(plugin, "key");
    }

    public NamespacedKey itemKey() {
        return itemKey;
    }

    public NamespacedKey keyKey() {
        return keyKey;
    }

    /** Typed custom item or null. */
    public String typeOf(ItemStack stack) {
        // Null, air and meta-less stacks have no persistent data to read, so they report no type.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return null;
        }
        return stack.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING);
    }

    /** Key id or -1. */
    public int keyOf(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return -1;
        }
        Integer id = stack.getItemMeta().getPersistentDataContainer().get(keyKey, PersistentDataType.INTEGER);
        // A missing entry maps to -1, which leaves 0 usable as a real key id.
        return id == null ? -1 : id;
    }

    public boolean isModeItem(ItemStack stack) {
        // Key items carry no type string, so the key id check is what makes them count; a stack
        // holding only id 0 still counts.
        return typeOf(stack) != null || keyOf(stack) >= 0;
    }

    public ItemStack tag(ItemStack stack, String type) {
        ItemMeta meta = stack.getItemMeta();
        // A stack without meta is returned unchanged and untagged.
        if (meta == null) {
            return stack;
        }
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, type);
        // getItemMeta hands out a copy, so the changed meta must be written back for the tag to
        // stick.
        stack.setItemMeta(meta);
        return stack;
    }

    // ------------------------------------------------------------------
    // Factories
    // ------------------------------------------------------------------

    /** The redo compass, showing the count left. */
    public ItemStack redo(Player viewer, int left) {
        ItemStack stack = new ItemStack(Material.RECOVERY_COMPASS);
        // The remaining count fills the left placeholder in both the name and the lore messages.
        named(stack, viewer, "heist.redo.name", "heist.redo.lore", "left", left);
        return tag(stack, REDO);
    }

    /** An unbreakable loot helmet. */
    public ItemStack lootHelmet(Player viewer) {
        ItemStack stack = new ItemStack(Material.GOLDEN_HELMET);
        // A null lore key gives the helmet a name and no lore.
        named(stack, viewer, "heist.loot.helmet", null);
        ItemMeta meta = stack.getItemMeta();
        // The meta is read again after named has stored it, so making the helmet unbreakable keeps
        // the name and lore.
        if (meta != null) {
            meta.setUnbreakable(true);
            stack.setItemMeta(meta);
        }
        return tag(stack, LOOT);
    }

    /** A colored key (tripwire hook carrying the key id). */
    public ItemStack key(Player viewer, int id, String color) {
        ItemStack stack = new ItemStack(Material.TRIPWIRE_HOOK);
        String localizedColor = plugin.msg().raw(viewer, "heist.key.color." + color);
        // A result equal to the lookup key counts as a missing translation; for color red, the
        // text heist.key.color.red falls back to red.
        if (localizedColor.equals("heist.key.color." + color)) {
            // No translation for this color: use the raw color code.
            localizedColor = color;
        }
        // The code placeholder is looked up without the fallback that the color gets.
        named(stack, viewer, "heist.key.name", "heist.key.lore",
                "color", localizedColor,
                "code", plugin.msg().raw(viewer, "heist.key.code." + color));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // The id goes under keyKey instead of through tag, so key items have no type string.
            meta.getPersistentDataContainer().set(keyKey, PersistentDataType.INTEGER, id);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack named(ItemStack stack, Player viewer, String nameKey, String loreKey,
                            Object... args) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        // Italic is turned off explicitly, because the client shows custom item names in italic by
        // default.
        Platform.get().displayName(meta, plugin.msg().component(viewer, nameKey, args)
                .decoration(TextDecoration.ITALIC, false));
        if (loreKey != null) {
            List<Component> lines = new ArrayList<>();
            for (Component line : plugin.msg().components(viewer, loreKey, args)) {
                lines.add(line.decoration(TextDecoration.ITALIC, false));
            }
            // An empty lore list leaves the stack's existing lore untouched.
            if (!lines.isEmpty()) {
                Platform.get().lore(meta, lines);
            }
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
