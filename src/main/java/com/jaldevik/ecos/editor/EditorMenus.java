/*
 * Builds chest menus for an arena editing session and routes clicks on them back to editor
 * actions. Each menu is a Menu holder that owns its inventory and a map from slot to action:
 * create makes the holder, set places an icon and registers its action, and item builds icons from
 * message paths. onClick finds a Menu through the top inventory's holder, cancels the click and
 * runs the slot's action on the next tick. Most actions change the draft through editor.actions()
 * and then reopen a menu only if alive shows the same session is still open and not testing.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Chest menus for the editor: block elements, zone roles, input kinds, door links and door rules. */
public final class EditorMenus implements Listener {

    private final EcosPlugin plugin;
    private final EditorServiceImpl editor;

    EditorMenus(EcosPlugin plugin, EditorServiceImpl editor) {
        this.plugin = plugin;
        this.editor = editor;
    }

    /** Marks which real {@link org.bukkit.inventory.Inventory} object is one of our menus. */
    public static final class Menu implements InventoryHolder {
        /**
         * Read by onClick on every click; display-only slots have no entry, so clicking them does
         * nothing.
         */
        private final Map<Integer, Consumer<Player>> actions = new HashMap<>();
        /**
         * Set in create right after construction, because the inventory is created with this
         * holder and so the holder must exist first.
         */
        private Inventory inventory;
        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Size is rows times 9, so the 3 rows used by every menu here give slots 0-26, and slot 22 is
     * the middle of the bottom row.
     */
    private Menu create(Player viewer, int rows, Component title) {
        Menu menu = new Menu();
        menu.inventory = Platform.get().createInventory(menu, rows * 9, title);
        return menu;
    }

    /**
     * A null action leaves a display-only icon; calling set again on a slot replaces both its icon
     * and its action.
     */
    private void set(Menu menu, int slot, ItemStack stack, Consumer<Player> action) {
        menu.inventory.setItem(slot, stack);
        if (action != null) menu.actions.put(slot, action);
    }

    /**
     * The name comes from path + ".name" and lore from path + ".lore", the lore only when that key
     * exists; the same placeholders go to both. Italic is turned off only where absent, so styling
     * written into the message still wins.
     */
    private ItemStack item(Player player, Material material, String path, Object... placeholders) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        Platform.get().displayName(meta,
                plugin.msg().component(player, path + ".name", placeholders)
                        .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        if (plugin.msg().has(path + ".lore")) {
            List<Component> lore = new ArrayList<>();
            for (Component line : plugin.msg().components(player, path + ".lore", placeholders)) {
                lore.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            Platform.get().lore(meta, lore);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** True while {@code player} is still editing {@code session} and not testing it. */
    private boolean alive(Player player, EditorSession session) {
        // Compared by reference, so once the player's session is ended or replaced, actions from
        // an old menu stop reopening menus.
        return editor.session(player) == session && !session.testing;
    }

    // ----- menus -----

    /** Everything that can be attached to {@code block}. */
    public void openElementMenu(Player player, EditorSession session, Block block) {
        ArenaDraft draft = session.draft;
        // The coordinates are shown in the title through the "pos" placeholder, for example "12,
        // 64, -3".
        String at = block.getX() + ", " + block.getY() + ", " + block.getZ();
        Menu menu = create(player, 3, plugin.msg().component(player,
                "editor.menu.element.title", "block", block.getType().name().toLowerCase(Locale.ROOT), "pos", at));

        // Whether an input already sits on this block decides what slot 10 does (add one, or cycle
        // its weight) and whether the link and minimum-players slots appear.
        InputDef input = draft.inputAt(block.getX(), block.getY(), block.getZ());
        if (input == null) {
            set(menu, 10, item(player, Material.STONE_PRESSURE_PLATE, "editor.menu.element.input"), p -> {
                editor.actions().addInput(p, session, block, null);
                // Only reopen if the input was actually added.
                if (alive(p, session) && draft.inputAt(block.getX(), block.getY(), block.getZ()) != null) openElementMenu(p, session, block);
            });
        } else {
            set(menu, 10, item(player, Material.HEAVY_WEIGHTED_PRESSURE_PLATE,
                    "editor.menu.element.input-existing",
                    "n", input.id(), "kind", editor.actions().kindName(player, input.kind()),
                    "weight", input.weight(), "min", input.minPlayers()), p -> {
                // Only a plate has a weight; it cycles 1-4.
                if (input.kind() == InputKind.PLATE) {
                    // Worked cycle: 1 gives 2, 2 gives 3, 3 gives 4, and 4 gives 4 % 4 + 1 = 1.
                    int next = input.weight() % 4 + 1;
                    editor.actions().setProperty(p, session, "input:" + input.id(), "weight", new String[]{String.valueOf(next)});
                }
                if (alive(p, session)) openElementMenu(p, session, block);
            });
            set(menu, 14, item(player, Material.LEAD, "editor.menu.element.link", "n", input.id()),
                    p -> openLinkMenu(p, session, input.id()));
            set(menu, 16, item(player, Material.COMPARATOR, "editor.menu.element.min-players",
                    "n", input.id(), "min", input.minPlayers()), p -> {
                // Cycles 0-4.
                editor.actions().setProperty(p, session, "input:" + input.id(), "min-players",
                        new String[]{String.valueOf((input.minPlayers() + 1) % 5)});
                // input was captured when this menu was built, so the value is only fresh because
                // the menu is reopened after each change.
                if (alive(p, session)) openElementMenu(p, session, block);
            });
        }
        set(menu, 11, item(player, Material.IRON_DOOR, "editor.menu.element.door"), p -> {
            // Like the remove and zone choices, this action closes the menu and does not reopen
            // it.
            p.closeInventory();
            editor.actions().addDoor(p, session);
        });
        // A value above zero is read as the id of loot already on this block. It is fixed when the
        // menu is built and picks both the icon and what a click does; removal addresses it as
        // "loot:" + id.
        int lootAt = draft.lootAt(block.getX(), block.getY(), block.getZ());
        set(menu, 12, item(player, Material.CHEST, lootAt > 0
                ? "editor.menu.element.loot-remove" : "editor.menu.element.loot"), p -> {
            if (lootAt > 0) editor.actions().remove(p, session, "loot:" + lootAt);
            else editor.actions().addLoot(p, session, block);
            if (alive(p, session)) openElementMenu(p, session, block);
        });
        set(menu, 13, item(player, Material.LIME_STAINED_GLASS, "editor.menu.element.zone"),
                p -> openZoneMenu(p, session));
        set(menu, 15, item(player, Material.BARRIER, "editor.menu.element.remove"), p -> {
            p.closeInventory();
            editor.actions().removeAt(p, session, block);
        });
        set(menu, 22, item(player, Material.ARROW, "editor.menu.close"), HumanEntity::closeInventory);

        // Opened only after every slot has its icon and action.
        player.openInventory(menu.inventory);
    }

    public void openKindMenu(Player player, EditorSession session, Block block) {
        Menu menu = create(player, 3, plugin.msg().component(player,
                "editor.menu.kind.title", "block", block.getType().name().toLowerCase(Locale.ROOT)));
        // Indexed in step with EditorActions.INPUT_KINDS, so that list must not be longer than
        // this array; kinds fill slots from 10 upward, six kinds taking slots 10-15.
        Material[] icons = {Material.STONE_PRESSURE_PLATE, Material.STONE_BUTTON, Material.LEVER, Material.TARGET,
                Material.TRIPWIRE_HOOK, Material.CLOCK};
        int slot = 10;
        for (int i = 0; i < EditorActions.INPUT_KINDS.size(); i++) {
            // Each name in INPUT_KINDS must match an InputKind constant once upper-cased, or
            // valueOf throws.
            InputKind kind = InputKind.valueOf(EditorActions.INPUT_KINDS.get(i).toUpperCase(Locale.ROOT));
            set(menu, slot++, item(player, icons[i], "editor.menu.kind.option", "kind", editor.actions().kindName(player, kind)), p -> {
                p.closeInventory();
                editor.actions().addInput(p, session, block, kind);
            });
        }
        set(menu, 22, item(player, Material.ARROW, "editor.menu.close"), HumanEntity::closeInventory);
        player.openInventory(menu.inventory);
    }

    public void openLinkMenu(Player player, EditorSession session, int inputId) {
        Menu menu = create(player, 3, plugin.msg().component(player, "editor.menu.link.title", "n", inputId));
        // Doors take slots 0-17 in draft order, and any later ones are not shown.
        int slot = 0;
        for (DoorDef door : session.draft.doors) {
            if (slot >= 18) break; // only the first two rows hold doors
            boolean linked = door.inputs().contains(inputId);
            set(menu, slot++, item(player, linked ? Material.IRON_DOOR : Material.OAK_DOOR,
                    linked ? "editor.menu.link.linked" : "editor.menu.link.unlinked",
                    "door", door.id(), "inputs", EditorVisuals.links(door)), p -> {
                // Linking passes only this one input; whichever way it toggles, the rule menu for
                // that door opens next.
                if (linked) editor.actions().unlink(p, session, door.id(), inputId);
                else editor.actions().link(p, session, door.id(), List.of(inputId), null, null);
                if (alive(p, session)) openRuleMenu(p, session, door.id(), inputId);
            });
        }
        // slot is still 0 only when the draft has no doors, so an inert notice fills the middle
        // slot.
        if (slot == 0) {
            set(menu, 13, item(player, Material.STRUCTURE_VOID, "editor.menu.link.no-doors"), null);
        }
        set(menu, 22, item(player, Material.ARROW, "editor.menu.close"), HumanEntity::closeInventory);
        player.openInventory(menu.inventory);
    }

    public void openRuleMenu(Player player, EditorSession session, int doorId, int inputId) {
        // The door may have been removed since the link menu was built, so the menu closes instead
        // of showing stale rules.
        DoorDef door = session.draft.door(doorId);
        if (door == null) { player.closeInventory(); return; }
        Menu menu = create(player, 3, plugin.msg().component(player,
                "editor.menu.rule.title", "door", doorId, "inputs", EditorVisuals.links(door)));
        // Left pair: all/any; right pair: hold/latch. The active choice is shown in lime.
        set(menu, 10, item(player, door.all() ? Material.LIME_DYE : Material.GRAY_DYE, "editor.menu.rule.all"),
                p -> rule(p, session, doorId, inputId, true, null));
        set(menu, 11, item(player, !door.all() ? Material.LIME_DYE : Material.GRAY_DYE, "editor.menu.rule.any"),
                p -> rule(p, session, doorId, inputId, false, null));
        set(menu, 15, item(player, !door.latch() ? Material.LIME_DYE : Material.GRAY_DYE, "editor.menu.rule.hold"),
                p -> rule(p, session, doorId, inputId, null, false));
        set(menu, 16, item(player, door.latch() ? Material.LIME_DYE : Material.GRAY_DYE, "editor.menu.rule.latch"),
                p -> rule(p, session, doorId, inputId, null, true));
        set(menu, 22, item(player, Material.ARROW, "editor.menu.back"), p -> openLinkMenu(p, session, inputId));
        player.openInventory(menu.inventory);
    }

    /**
     * Each rule button passes exactly one of all and latch, with the other null, along with an
     * empty input list.
     */
    private void rule(Player player, EditorSession session, int doorId, int inputId, Boolean all, Boolean latch) {
        editor.actions().link(player, session, doorId, List.of(), all, latch);
        if (alive(player, session)) openRuleMenu(player, session, doorId, inputId);
    }

    public void openZoneMenu(Player player, EditorSession session) {
        Menu menu = create(player, 3, plugin.msg().component(player, "editor.menu.zone.title"));
        // Each entry is {role name, team or null, icon material}.
        List<Object[]> roles = new ArrayList<>();
        roles.add(new Object[]{"vault", null, Material.LIME_STAINED_GLASS});
        roles.add(new Object[]{"exit", null, Material.LIGHT_BLUE_STAINED_GLASS});
        roles.add(new Object[]{"death", null, Material.RED_STAINED_GLASS});
        roles.add(new Object[]{"no-echo", null, Material.GRAY_STAINED_GLASS});
        roles.add(new Object[]{"hint", null, Material.OAK_SIGN});
        roles.add(new Object[]{"crown", null, Material.GOLDEN_HELMET});
        for (String team : editor.actions().teams()) {
            // Banner icon from the team name, for example "red" gives RED_BANNER; names that match
            // no material use a white banner.
            Material banner = Material.matchMaterial(team.toUpperCase(Locale.ROOT) + "_BANNER");
            roles.add(new Object[]{"base", team, banner == null ? Material.WHITE_BANNER : banner});
        }
        // The finish and checkpoint roles are offered only when the draft's modes include "trial".
        if (session.draft.modes.contains("trial")) {
            roles.add(new Object[]{"finish", null, Material.WHITE_BANNER});
            roles.add(new Object[]{"checkpoint", null, Material.LODESTONE});
        }
        // Roles fill slots from 0 in list order: the six fixed roles, one base per team, then the
        // trial roles.
        int slot = 0;
        for (Object[] r : roles) {
            String role = (String) r[0];
            String team = (String) r[1];
            // A role with a team gets the team label after its name; a role without one shows its
            // name alone.
            String label = plugin.msg().raw(player, "editor.role." + role)
                    + (team == null ? "" : " " + plugin.msg().raw(player, "editor.label.team",
                    "team", editor.visuals().teamName(player, team)));
            set(menu, slot++, item(player, (Material) r[2], "editor.menu.zone.role", "role", label), p -> {
                p.closeInventory();
                editor.actions().addZone(p, session, role, team);
            });
        }
        set(menu, 22, item(player, Material.ARROW, "editor.menu.close"), HumanEntity::closeInventory);
        player.openInventory(menu.inventory);
    }

    // ----- routing -----

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        // Inventories whose top holder is not a Menu are left alone entirely.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        // Every click is cancelled while a menu is open, including clicks in the player's own inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots at or past the menu's size are in the player's own inventory, and negative
        // ones are outside the window; those clicks stay cancelled but run nothing.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= menu.inventory.getSize()) return;
        Consumer<Player> action = menu.actions.get(event.getRawSlot());
        if (action == null) return;
        // Run on the next tick, outside the click event, since the actions close and reopen inventories.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                action.accept(player);
            } catch (RuntimeException e) {
                // A failing action is logged with its stack trace, so the warning names the editor
                // menu as the source.
                plugin.getLogger().log(Level.WARNING, "Editor menu action failed", e);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        // Drags are cancelled whenever a menu is the top inventory, even drags that touch only the
        // player's own slots.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }
}
