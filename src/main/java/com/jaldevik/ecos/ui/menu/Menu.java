/*
 * Chest-style menu that acts as its own inventory holder, so code holding the top inventory can
 * get the Menu back through getHolder and ask actionAt for the slot's click Action. Callers place
 * items with set, which keeps each slot's item and handler in step. They then call fill to pad the
 * empty slots and open to show it. The static helpers build stacks with non-italic names and lore,
 * and turn raw message lines into lore.
 */
package com.jaldevik.ecos.ui.menu;

import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Небольшой helper меню: слоты, предметы и действия по клику.
 */
public class Menu implements InventoryHolder {

    private final Inventory inventory;
    /**
     * Maps a slot index to its click handler; a slot with no entry has no action, so actionAt
     * returns null for it.
     */
    private final Map<Integer, Action> actions = new HashMap<>();
    private final String id;
    private final Component title;

    /**
     * Rows are clamped to 1..6 before multiplying by 9, so 0 rows gives 9 slots and 8 rows gives
     * 54.
     */
    public Menu(String id, int rows, Component title) {
        this.id = id;
        this.title = title;
        this.inventory = Platform.get().createInventory(
                this, Math.max(1, Math.min(6, rows)) * 9, title);
    }

    public String id() {
        return id;
    }

    public Component title() {
        return title;
    }

    /**
     * Out-of-range slots are ignored. A null action removes any earlier handler, so a replaced
     * item does not keep the old behaviour.
     */
    public void set(int slot, ItemStack stack, Action action) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, stack);
        if (action == null) {
            actions.remove(slot);
        } else {
            actions.put(slot, action);
        }
    }

    /**
     * Only slots that are still empty get the pane, so this must run after all set calls.
     */
    public void fill(Material material) {
        ItemStack pane = item(material, Component.text(" "), List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, pane);
            }
        }
    }

    public Action actionAt(int slot) {
        return actions.get(slot);
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public static ItemStack item(Material material, Component name, List<Component> lore) {
        // A null or air material falls back to PAPER. Lore is applied only when it has lines, and
        // every ItemFlag is added.
        ItemStack stack = new ItemStack(material == null || material.isAir() ? Material.PAPER : material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            Platform.get().displayName(meta, plain(name));
            List<Component> rendered = new ArrayList<>();
            for (Component line : lore) {
                rendered.add(plain(line));
            }
            if (!rendered.isEmpty()) {
                Platform.get().lore(meta, rendered);
            }
            meta.addItemFlags(ItemFlag.values());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public static List<Component> lore(List<String> raw) {
        List<Component> out = new ArrayList<>();
        // A single empty line counts as no lore and gives an empty list, as does an empty input.
        if (raw.size() == 1 && raw.get(0).isEmpty()) {
            return out;
        }
        for (String line : raw) {
            out.add(Msg.color(line));
        }
        return out;
    }

    public static Component plain(Component component) {
        // Null becomes an empty component; an italic setting the component already has is kept,
        // and only an absent one is turned off.
        return component == null
                ? Component.empty()
                : component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    @FunctionalInterface
    public interface Action {
        void click(Player player, ClickType click);
    }
}
