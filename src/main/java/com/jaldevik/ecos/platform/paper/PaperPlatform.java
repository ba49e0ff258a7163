/*
 * Adapts the platform abstraction to Paper by passing each call straight to Paper's own
 * Adventure-component methods on players, item meta, entities, signs, scoreboards and teams. Most
 * methods are stateless one-line delegations. The only held state is the plugin, used for the
 * plugin version, and the Minecraft version, read once at construction. Several setters replace a
 * null component with an empty one. Item byte conversion maps null, air and empty stacks to an
 * empty array and maps that array back to an air stack, so callers can round-trip absent items
 * without null checks.
 */
package com.jaldevik.ecos.platform.paper;

import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.ServerCheck;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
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
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * The Paper platform, built on Paper's Adventure-based API.
 */
public final class PaperPlatform implements Platform {

    private final Plugin plugin;
    /**
     * Read once when the platform is constructed, so minecraftVersion returns the same string for
     * the object's lifetime without repeating the check.
     */
    private final String version = ServerCheck.minecraftVersion();

    public PaperPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return Bukkit.getName();
    }

    @Override
    public String minecraftVersion() {
        return version;
    }

    @Override
    public boolean isPaper() {
        return true;
    }

    @Override
    public String pluginVersion() {
        // The version comes from the plugin's own metadata, not from the server.
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public int currentTick() {
        return Bukkit.getCurrentTick();
    }

    @Override
    public byte[] itemToBytes(ItemStack stack) {
        // Null, air and zero-or-negative-amount stacks all encode to a zero-length array, which
        // itemFromBytes turns back into an air stack.
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) return new byte[0];
        return stack.serializeAsBytes();
    }

    @Override
    public ItemStack itemFromBytes(byte[] bytes) {
        // Null or empty input yields a new air stack without attempting deserialization, the
        // counterpart of the empty encoding in itemToBytes.
        if (bytes == null || bytes.length == 0) return new ItemStack(Material.AIR);
        return ItemStack.deserializeBytes(bytes);
    }

    @Override
    public int dataVersion() {
        // Any failure of the unsafe lookup, errors included, is reported as 0, so callers must
        // treat 0 as an unknown data version.
        try {
            return Bukkit.getUnsafe().getDataVersion();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // ---- Sending ----

    @Override
    public void sendMessage(CommandSender target, Component component) {
        target.sendMessage(component);
    }

    @Override
    public void sendActionBar(Player player, Component component) {
        player.sendActionBar(component);
    }

    @Override
    public void showTitle(Player player, Title title) {
        player.showTitle(title);
    }

    @Override
    public void clearTitle(Player player) {
        player.clearTitle();
    }

    @Override
    public void showBossBar(Player player, BossBar bar) {
        player.showBossBar(bar);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        player.hideBossBar(bar);
    }

    @Override
    public void openBook(Player player, Book book) {
        player.openBook(book);
    }

    @Override
    public String locale(Player player) {
        Locale locale = player.locale();
        // A player with no locale gives the empty string; otherwise the locale's string form is
        // lower-cased with the root locale, so en_US becomes en_us.
        return locale == null ? "" : locale.toString().toLowerCase(Locale.ROOT);
    }

    // ---- ItemMeta ----

    @Override
    public void displayName(ItemMeta meta, Component component) {
        meta.displayName(component);
    }

    @Override
    public Component displayName(ItemMeta meta) {
        return meta.displayName();
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lines) {
        // A null or empty list is passed on as null, so the meta's lore is cleared rather than set
        // to zero lines.
        meta.lore(lines == null || lines.isEmpty() ? null : lines);
    }

    // ---- Inventories ----

    @Override
    public Inventory createInventory(InventoryHolder holder,
                                     int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    // ---- Entity names ----

    @Override
    public void customName(Entity entity, Component component) {
        entity.customName(component);
    }

    @Override
    public Component customName(Entity entity) {
        return entity.customName();
    }

    @Override
    public void text(TextDisplay display, Component component) {
        display.text(component);
    }

    @Override
    public Component text(TextDisplay display) {
        return display.text();
    }

    @Override
    public float bodyYaw(LivingEntity entity) {
        return entity.getBodyYaw();
    }

    @Override
    public void bodyYaw(LivingEntity entity, float yaw) {
        entity.setBodyYaw(yaw);
    }

    @Override
    public void lockEquipment(ArmorStand stand) {
        // All equipment slot values are passed, so every slot of the stand is disabled.
        stand.setDisabledSlots(EquipmentSlot.values());
    }

    @Override
    public void noMobPickup(Item item) {
        // Mobs can no longer pick up this dropped item; players are not affected by this flag.
        item.setCanMobPickup(false);
    }

    @Override
    public boolean isCritical(EntityDamageByEntityEvent event) {
        return event.isCritical();
    }

    @Override
    public boolean isReplaceable(Block block) {
        return block.isReplaceable();
    }

    // ---- Sign text lines ----

    @Override
    public void line(SignSide side, int i, Component component) {
        // A null component becomes an empty one, so the line is blanked instead of null being
        // handed to the sign.
        side.line(i, component == null ? Component.empty() : component);
    }

    @Override
    public Component line(SignSide side, int i) {
        return side.line(i);
    }

    @Override
    public Component line(SignChangeEvent event, int i) {
        return event.line(i);
    }

    @Override
    public void line(SignChangeEvent event, int i, Component component) {
        event.line(i, component == null ? Component.empty() : component);
    }

    // ---- Scoreboards ----

    @Override
    public Objective registerObjective(Scoreboard scoreboard,
                                       String name, Component title) {
        // The dummy criteria means scores change only when the plugin sets them, never from game
        // statistics.
        return scoreboard.registerNewObjective(name,
                Criteria.DUMMY, title);
    }

    @Override
    public void title(Objective objective, Component title) {
        objective.displayName(title);
    }

    @Override
    public void hideNumbers(Objective objective) {
        // The blank number format hides the score numbers shown beside each entry.
        objective.numberFormat(NumberFormat.blank());
    }

    @Override
    public void prefix(Team team, Component component) {
        // Null becomes empty here as in the sign setters, which clears the prefix.
        team.prefix(component == null ? Component.empty() : component);
    }

    @Override
    public Component prefix(Team team) {
        return team.prefix();
    }

    @Override
    public void suffix(Team team, Component component) {
        team.suffix(component == null ? Component.empty() : component);
    }

    @Override
    public Component suffix(Team team) {
        return team.suffix();
    }

    @Override
    public void displayName(Team team, Component component) {
        team.displayName(component == null ? Component.empty() : component);
    }

    @Override
    public Component displayName(Team team) {
        return team.displayName();
    }

    @Override
    public void color(Team team, NamedTextColor color) {
        team.color(color);
    }

    @Override
    public NamedTextColor color(Team team) {
        // Returns null when the team has no colour or its colour is not one of the named colours,
        // so callers never receive an arbitrary RGB colour through this method.
        if (!team.hasColor()) return null;
        return team.color() instanceof NamedTextColor named ? named : null;
    }
}
