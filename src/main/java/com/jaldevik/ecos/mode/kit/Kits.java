package com.jaldevik.ecos.mode.kit;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.mode.ModeItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * The starting kits of the games:
 *
 * <ul>
 *   <li>{@code heist-basic} &middot; eight building blocks of the arena's
 *       placeable material. No pickaxe, no armour, no weapon.</li>
 *   <li>{@code heist-none} &middot; nothing at all.</li>
 *   <li>{@code duel-basic} &middot; stone sword, bow, arrows,
 *       16 wool in the team colour and a dyed leather chestplate.</li>
 * </ul>
 */
public final class Kits {

    public static final String HEIST_BASIC = "heist-basic";
    public static final String HEIST_NONE = "heist-none";
    public static final String DUEL_BASIC = "duel-basic";

    public static final List<String> IDS = List.of(HEIST_BASIC, HEIST_NONE, DUEL_BASIC);

    /** The hotbar slot that every kit leaves free. */
    public static final int CUT_SLOT = 8;

    /** The hotbar slot that heist kits also leave free. */
    public static final int REDO_SLOT = 7;

    private Kits() { }

    /**
     * The effective kit of an arena: the arena's own choice wins,
     * otherwise the default matching the mode (heist-basic / duel-basic).
     */
    public static String resolve(Arena arena, String mode) {
        // With no arena, or with a blank or unknown kit id, this falls back to the mode's default
        // below.
        String chosen = arena == null ? "" : arena.kit(mode);
        String id = chosen == null ? "" : chosen.trim().toLowerCase(Locale.ROOT);
        if (IDS.contains(id)) {
            return id;
        }
        // Only the mode "war" defaults to the duel kit; every other mode, including null, gets
        // heist-basic.
        return "war".equals(mode) ? DUEL_BASIC : HEIST_BASIC;
    }

    /**
     * The items the kit puts into the inventory (armour is
     * handled separately, see {@link #chestplate}). When an {@code items}
     * store is given, every item is tagged "kit" on it.
     */
    public static List<ItemStack> items(String kitId, Arena arena, String teamColor,
                                        int arrows, ModeItems items) {
        List<ItemStack> out = new ArrayList<>();
        switch (kitId) {
            case HEIST_BASIC -> {
                // Only the building blocks: no pickaxe and no weapon.
                Material block = heistBlock(arena);
                if (block != null) {
                    out.add(new ItemStack(block, 8));
                }
            }
            case DUEL_BASIC -> {
                out.add(unbreakable(new ItemStack(Material.STONE_SWORD)));
                out.add(unbreakable(new ItemStack(Material.BOW)));
                if (arrows > 0) {
                    // Arrows are capped at one stack of 64, and a count of zero or less adds none.
                    out.add(new ItemStack(Material.ARROW, Math.min(64, arrows)));
                }
                out.add(new ItemStack(wool(teamColor), 16));
            }
            default -> {
                // heist-none: nothing at all.
            }
        }
        // Items are tagged only after the list is complete, so each kit stack is tagged exactly
        // once.
        if (items != null) {
            for (ItemStack stack : out) {
                items.tag(stack, "kit");
            }
        }
        return out;
    }

    /**
     * The placeable building block of the heist kit: oak planks when the
     * arena allows them, otherwise the alphabetically first item block
     * of the arena's placeable list - deterministic, no surprise from the
     * set order. Null for an empty placeable list.
     */
    public static Material heistBlock(Arena arena) {
        if (arena == null || arena.placeable() == null || arena.placeable().isEmpty()) {
            return null;
        }
        // Oak planks are preferred whenever the arena allows them, whatever else is in the list.
        if (arena.placeable().contains(Material.OAK_PLANKS)) {
            return Material.OAK_PLANKS;
        }
        // Only materials that are both a block and an item can be handed out and placed. Taking
        // the smallest enum name makes the choice independent of set order.
        return arena.placeable().stream()
                .filter(Material::isBlock).filter(Material::isItem)
                .min(Comparator.comparing(Enum::name))
                .orElse(null);
    }

    /** The building material (wool) of a duel team in the team colour. */
    public static Material wool(String teamColor) {
        return switch (teamColor == null ? "" : teamColor.toLowerCase(Locale.ROOT)) {
            case "red" -> Material.RED_WOOL;
            case "blue" -> Material.BLUE_WOOL;
            case "green" -> Material.GREEN_WOOL;
            case "yellow" -> Material.YELLOW_WOOL;
            default -> Material.WHITE_WOOL;
        };
    }

    /** The leather colour of the duel armour - the team colour. */
    public static Color color(String teamColor) {
        return switch (teamColor == null ? "" : teamColor.toLowerCase(Locale.ROOT)) {
            case "red" -> Color.fromRGB(0xB02E26);
            case "blue" -> Color.fromRGB(0x3C44AA);
            case "green" -> Color.fromRGB(0x5E7C16);
            case "yellow" -> Color.fromRGB(0xFED83D);
            default -> Color.fromRGB(0xF9FFFE);
        };
    }

    /** The colour-dyed, unbreakable duel kit chestplate the kit puts on the player. */
    public static ItemStack chestplate(String teamColor) {
        ItemStack stack = new ItemStack(Material.LEATHER_CHESTPLATE);
        // Armour meta is applied only when the item really has leather meta; otherwise a plain
        // chestplate is returned.
        if (stack.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(color(teamColor));
            meta.setUnbreakable(true);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static ItemStack unbreakable(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Equips a player. The duel kit clears the whole inventory and puts on
     * the dyed chestplate; heist kits clear every slot except the cut slot,
     * plus armour and off hand, and empty the cut slot only when it holds a
     * keyed or loot item. The kit items are then placed from slot 0 on,
     * skipping the cut slot and, for heist kits, the redo slot.
     *
     * @param arrows the configured arrow count
     * @return the number of the kit items
     */
    public static int give(Player player, String kitId, Arena arena, String teamColor,
                           int arrows, ModeItems items) {
        PlayerInventory inv = player.getInventory();
        List<ItemStack> kit = items(kitId, arena, teamColor, arrows, items);
        if (DUEL_BASIC.equals(kitId)) {
            // The duel kit wipes everything, including armour, the off hand and the cut slot,
            // before putting on the chestplate.
            inv.clear();
            inv.setChestplate(items == null ? chestplate(teamColor)
                    : items.tag(chestplate(teamColor), "kit"));
        } else {
            // heist kits: inventory stacks cleared; kits carry NO armour,
            // so armour pieces are removed as well.
            for (int slot = 0; slot < CUT_SLOT; slot++) {
                inv.setItem(slot, null);
            }
            for (int slot = 9; slot < 36; slot++) {
                inv.setItem(slot, null);
            }
            // An array of four nulls clears every armour slot.
            inv.setArmorContents(new ItemStack[4]);
            inv.setItem(EquipmentSlot.OFF_HAND, null);
            // keyed or loot items in the cut slot are removed too.
            if (items != null) {
                ItemStack slot8 = inv.getItem(CUT_SLOT);
                // A key index of 0 or more marks a keyed item. Only keyed or loot items are
                // cleared from the cut slot; anything else stays.
                if (slot8 != null && (items.keyOf(slot8) >= 0
                        || "loot".equals(items.typeOf(slot8)))) {
                    inv.setItem(CUT_SLOT, null);
                }
            }
        }
        int placed = 0;
        for (ItemStack stack : kit) {
            // The cut slot, and in heist kits the redo slot, stay free.
            if (placed == CUT_SLOT
                    || (!DUEL_BASIC.equals(kitId) && placed == REDO_SLOT)) {
                placed++;
            }
            // 36 is the end of main storage (slots 0 to 35), so nothing spills into armour or
            // off-hand slots.
            if (placed >= 36) {
                break;
            }
            inv.setItem(placed++, stack);
        }
        // This returns the size of the kit list, not the number of slots actually filled.
        return kit.size();
    }
}
