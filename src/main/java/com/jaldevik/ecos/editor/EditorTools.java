package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.util.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** The editor's hotbar tools. */
public final class EditorTools {

    /** Each tool and its hotbar slot. */
    public enum Tool {
        // The wand's material comes from the config.
        WAND(0, null),
        /**
         * No tool uses slot 5. Every slot must be in 0-8 to sit in the hotbar.
         */
        SPAWN(1, Material.RECOVERY_COMPASS),
        INPUT(2, Material.STONE_PRESSURE_PLATE),
        DOOR(3, Material.IRON_DOOR),
        ZONE(4, Material.LIME_STAINED_GLASS),
        TEST(6, Material.LIME_DYE),
        CHECKLIST(7, Material.WRITABLE_BOOK),
        SAVE(8, Material.LIME_BED);

        public final int slot;
        /** The tool's item material; null for the wand, which uses the configured one. */
        final Material material;

        Tool(int slot, Material material) {
            this.slot = slot;
            this.material = material;
        }

        /** The lang key stem for this tool. */
        public String key() {
            // This lower-case name is both the lang key stem and the PDC mark; of() upper-cases it
            // back, so renaming a constant stops older items being recognised.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final EcosPlugin plugin;
    /** The PDC key that marks an item as an editor tool. */
    private final NamespacedKey key;

    public EditorTools(EcosPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "editor_tool");
    }

    /** A fresh tool item, named and described for {@code viewer}. */
    public ItemStack create(Player viewer, Tool tool) {
        // Only the wand has a null material; it reads the config and falls back to echo shard.
        Material material = tool.material != null ? tool.material
                : Compat.itemMaterial(plugin.getConfig().getString("editor.wand-material", "ECHO_SHARD"), Material.ECHO_SHARD);
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        Platform.get().displayName(meta, plugin.msg().component(viewer, "editor.item." + tool.key() + ".name")
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        List<Component> lore = new ArrayList<>();
        for (Component line : plugin.msg().components(viewer, "editor.item." + tool.key() + ".lore")) {
            lore.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        Platform.get().lore(meta, lore);
        if (tool == Tool.WAND) {
            // Give the wand an enchantment glint.
            meta.setEnchantmentGlintOverride(true);
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, tool.key());
        stack.setItemMeta(meta);
        return stack;
    }

    /** The tool {@code stack} is, or null if it is not one. Identified by the PDC mark, not the material. */
    public Tool of(ItemStack stack) {
        // Null, air and stacks without meta cannot carry the mark.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return null;
        String mark = stack.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (mark == null) return null;
        try {
            return Tool.valueOf(mark.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null; // unknown tool name
        }
    }

    /** Clears {@code player}'s inventory, armor and off-hand, then gives every tool in its slot. */
    public void giveHotbar(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        // Four nulls empty the four armor slots.
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(null);
        for (Tool tool : Tool.values()) {
            inventory.setItem(tool.slot, create(player, tool));
        }
        // Slot 0 holds the wand.
        inventory.setHeldItemSlot(0); // select the wand
    }

    /** Takes the tools back; the wand only with {@code everything}. Returns how many items were removed. */
    public int removeTools(Player player, boolean everything) {
        int removed = 0;
        PlayerInventory inventory = player.getInventory();
        // The size covers the whole player inventory, not just the hotbar, so tools moved out of
        // the hotbar are removed too.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            Tool tool = of(inventory.getItem(slot));
            // The wand stays unless everything is requested; other items are never touched.
            if (tool == null || (!everything && tool == Tool.WAND)) continue;
            inventory.setItem(slot, null);
            removed++;
        }
        return removed;
    }

}
