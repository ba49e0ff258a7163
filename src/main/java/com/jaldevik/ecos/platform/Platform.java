package com.jaldevik.ecos.platform;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.block.Block;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Everything that has to differ between Paper and Spigot, behind one interface.
 *
 * <p>The backend is chosen by {@link PlatformFactory} and installed in
 * {@link PlatformHolder}.
 */
public interface Platform {

    /**
     * This reads the volatile field in PlatformHolder. It is null until PlatformHolder.set has
     * run.
     */
    static Platform get() {
        return PlatformHolder.current;
    }

    // server

    String name();

    String minecraftVersion();

    boolean isPaper();

    String pluginVersion();

    /** The server's current tick. */
    int currentTick();

    // item serialization

    byte[] itemToBytes(ItemStack item);

    /**
     * This is the counterpart of itemToBytes and is fed the bytes that method produced.
     */
    ItemStack itemFromBytes(byte[] data);

    /** The Minecraft data version (DataVersion) this server writes and reads. */
    int dataVersion();

    // chat, sent as Adventure components

    void sendMessage(CommandSender to, Component text);

    /**
     * Text goes in as a Component, so callers do not depend on which backend sends it.
     */
    void sendActionBar(Player to, Component text);

    void showTitle(Player to, Title title);

    void clearTitle(Player to);

    // bossbars

    void showBossBar(Player to, BossBar bar);

    /**
     * This is the counterpart of showBossBar for the same bar instance.
     */
    void hideBossBar(Player to, BossBar bar);

    // books + names + lore

    void openBook(Player to, Book book);

    String locale(Player player);

    void displayName(ItemMeta meta, Component name);

    /**
     * This reads back the name the setter above writes, as a Component on either backend.
     */
    Component displayName(ItemMeta meta);

    void lore(ItemMeta meta, List<Component> lines);

    // inventories

    /** Create an inventory with an Adventure title. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    // entities + text displays

    void customName(Entity entity, Component name);

    Component customName(Entity entity);

    void text(TextDisplay display, Component text);

    Component text(TextDisplay display);

    // living entities + mobs

    float bodyYaw(LivingEntity entity);

    /**
     * This is the setter for the yaw read above.
     */
    void bodyYaw(LivingEntity entity, float yaw);

    /** Lock a stand's equipment so it cannot be taken. */
    void lockEquipment(ArmorStand stand);

    /** Stop mobs from picking this item up. */
    void noMobPickup(Item item);

    // combat + world

    boolean isCritical(EntityDamageByEntityEvent event);

    boolean isReplaceable(Block block);

    // signs

    void line(SignSide side, int index, Component text);

    Component line(SignSide side, int index);

    /**
     * This reads the line as edited in the event, which may differ from what the sign currently
     * stores.
     */
    Component line(SignChangeEvent event, int index);

    /**
     * This changes the text the sign gets once the event completes.
     */
    void line(SignChangeEvent event, int index, Component text);

    // scoreboards

    Objective registerObjective(Scoreboard scoreboard, String name, Component title);

    void title(Objective objective, Component title);

    void hideNumbers(Objective objective);

    void prefix(Team team, Component prefix);

    Component prefix(Team team);

    void suffix(Team team, Component suffix);

    Component suffix(Team team);

    void displayName(Team team, Component name);

    Component displayName(Team team);

    /**
     * Team color takes a NamedTextColor, so hex colors cannot be set here.
     */
    void color(Team team, NamedTextColor color);

    NamedTextColor color(Team team);
}
