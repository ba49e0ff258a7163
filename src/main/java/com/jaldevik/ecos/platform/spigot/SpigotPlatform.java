/*
 * Implements the Platform abstraction for plain Spigot. Wherever a Bukkit API expects text,
 * Adventure components are converted into legacy colour-coded strings, or into BungeeCord
 * components for player chat and books, and legacy strings read back are converted the other way.
 * The constructor registers the boss bar mirror as an event listener and starts a repeating task
 * that advances the tick counter read by currentTick, so the object should be built while the
 * plugin is enabled. Items are saved as a marker byte followed by a UTF-8 YAML dump, and anything
 * else reads back as air. Features that Spigot lacks are empty methods, and isPaper always returns
 * false.
 */
package com.jaldevik.ecos.platform.spigot;

import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.ServerCheck;
import com.jaldevik.ecos.platform.TextCodec;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Platform backend for Spigot servers.
 */
public final class SpigotPlatform implements Platform {

    /**
     * Leading byte that marks items serialized by this backend as YAML.
     */
    static final byte ITEM_FORMAT_YAML = (byte) 'Y';

    private final JavaPlugin plugin;
    /**
     * The Minecraft version is read once at construction, and every call returns that cached
     * value.
     */
    private final String version = ServerCheck.minecraftVersion();
    private final SpigotBossBars bossBars;
    /**
     * The field is volatile so that readers off the main thread see the latest count. Only the
     * timer task writes it, so the non-atomic increment has a single writer.
     */
    private volatile int tick;
    /**
     * The field records whether the warning about unreadable items has already been logged, so
     * that later calls skip it.
     */
    private volatile boolean warnedPaperItems;

    public SpigotPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        this.bossBars = new SpigotBossBars(plugin);
        Bukkit.getPluginManager().registerEvents(bossBars, plugin);
        // The task waits one tick and then repeats every tick, so the counter rises by one per
        // server tick starting from 0. After Integer.MAX_VALUE increments it wraps to a negative
        // value.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> tick++, 1L, 1L);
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
        return false;
    }

    @Override
    public String pluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public int currentTick() {
        return tick;
    }

    @Override
    public byte[] itemToBytes(ItemStack item) {
        // Null items, air and stacks with a non-positive amount all serialize to an empty array,
        // which itemFromBytes turns back into air.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return new byte[0];
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("item", item);
        byte[] body = yaml.saveToString().getBytes(StandardCharsets.UTF_8);
        // The output is one byte longer than the YAML body to hold the marker; for example, a
        // 120-byte body gives a 121-byte array with the marker at index 0.
        byte[] out = new byte[body.length + 1];
        out[0] = ITEM_FORMAT_YAML;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    @Override
    public ItemStack itemFromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return new ItemStack(Material.AIR);
        }
        // Any first byte other than the YAML marker is treated as foreign data.
        if (bytes[0] != ITEM_FORMAT_YAML) {
            // Not written by this backend; it loads as air.
            if (!warnedPaperItems) {
                warnedPaperItems = true;
                plugin.getLogger().warning(
                        "Some items were saved on Paper and cannot be read on Spigot; "
                                + "they load as air.");
            }
            return new ItemStack(Material.AIR);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // The YAML is decoded after skipping the marker byte. An array holding only the marker
            // decodes to an empty string, so getItemStack returns null and the method returns air.
            yaml.loadFromString(new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read a saved item", e);
            return new ItemStack(Material.AIR);
        }
        ItemStack item = yaml.getItemStack("item");
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public int dataVersion() {
        try {
            // Any failure here, including errors thrown rather than exceptions, reports data
            // version 0.
            return Bukkit.getUnsafe().getDataVersion();
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public void sendMessage(CommandSender target, Component component) {
        if (target == null) {
            return;
        }
        // Players receive a rich BungeeCord component; other senders, such as the console, receive
        // plain text with the formatting removed.
        if (target instanceof Player player) {
            player.spigot().sendMessage(SpigotText.bungee(component));
        } else {
            target.sendMessage(TextCodec.plain(component));
        }
    }

    @Override
    public void sendActionBar(Player player, Component component) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, SpigotText.bungee(component));
    }

    @Override
    public void showTitle(Player player, Title title) {
        // When the title carries no times of its own, these defaults of 10, 70 and 20 ticks are
        // used.
        int fadeIn = 10;
        int stay = 70;
        int fadeOut = 20;
        Title.Times times = title.times();
        if (times != null) {
            fadeIn = ticks(times.fadeIn());
            stay = ticks(times.stay());
            fadeOut = ticks(times.fadeOut());
        }
        String main = TextCodec.legacy(title.title());
        String sub = TextCodec.legacy(title.subtitle());
        // A null title or subtitle is sent as an empty string.
        player.sendTitle(main == null ? "" : main, sub == null ? "" : sub, fadeIn, stay, fadeOut);
    }

    /**
     * Durations are converted at 50 ms per tick. For example, 1500 ms gives 30 ticks, 49 ms gives
     * 0, and a negative or null duration gives 0.
     */
    static int ticks(Duration duration) {
        if (duration == null) {
            return 0;
        }
        // Clamped so very long durations do not overflow an int.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, duration.toMillis() / 50L));
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    @Override
    public void showBossBar(Player player, BossBar bar) {
        bossBars.show(player, bar);
    }

    @Override
    public void hideBossBar(Player player, BossBar bar) {
        bossBars.hide(player, bar);
    }

    /** The number of bars currently being mirrored onto Bukkit bars. */
    public int bridgedBossBars() {
        return bossBars.size();
    }

    @Override
    public String toString() {
        return "SpigotPlatform[tick=" + tick + ", bossBars=" + bossBars.size() + "]";
    }

    @Override
    public void openBook(Player player, Book book) {
        ItemStack stack = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) stack.getItemMeta();
        // If no book meta is available, nothing is opened.
        if (meta == null) {
            return;
        }

        String title = TextCodec.plain(book.title());
        // An empty title becomes "-", and a title longer than 32 characters keeps only its first
        // 32; a 40-character title, for example, is cut to 32.
        meta.setTitle(title.isEmpty() ? "-" : (title.length() > 32 ? title.substring(0, 32) : title));
        String author = TextCodec.plain(book.author());
        meta.setAuthor(author.isEmpty() ? "-" : author);
        List<BaseComponent[]> pages = new ArrayList<>();
        for (Component page : book.pages()) {
            // Each Adventure page becomes a single-element component array, which is the per-page
            // form that setPages takes.
            pages.add(new BaseComponent[] {SpigotText.bungee(page)});
        }
        meta.spigot().setPages(pages);
        stack.setItemMeta(meta);
        player.openBook(stack);
    }

    @Override
    public String locale(Player player) {
        String locale = player.getLocale();
        // The locale is lowercased with Locale.ROOT so that the result does not depend on the
        // server's default locale. A null locale becomes an empty string.
        return locale == null ? "" : locale.toLowerCase(Locale.ROOT);
    }

    @Override
    public void displayName(ItemMeta meta, Component name) {
        meta.setDisplayName(TextCodec.itemLegacy(name));
    }

    @Override
    public Component displayName(ItemMeta meta) {
        // This returns null, rather than an empty component, when the item has no display name.
        return meta.hasDisplayName() ? TextCodec.fromLegacy(meta.getDisplayName()) : null;
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lore) {
        // A null or empty list removes the lore entirely. Within a list, any line that converts to
        // null is stored as an empty string so that the line positions are kept.
        if (lore == null || lore.isEmpty()) {
            meta.setLore(null);
        } else {
            List<String> lines = new ArrayList<>(lore.size());
            for (Component line : lore) {
                String legacy = TextCodec.itemLegacy(line);
                lines.add(legacy == null ? "" : legacy);
            }
            meta.setLore(lines);
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        String legacy = TextCodec.legacy(title);
        // When the title converts to null, Bukkit's default inventory title is used.
        return legacy == null
                ? Bukkit.createInventory(holder, size)
                : Bukkit.createInventory(holder, size, legacy);
    }

    @Override
    public void customName(Entity entity, Component name) {
        entity.setCustomName(TextCodec.legacy(name));
    }

    @Override
    public Component customName(Entity entity) {
        return TextCodec.fromLegacy(entity.getCustomName());
    }

    @Override
    public void text(TextDisplay display, Component text) {
        display.setText(TextCodec.legacy(text));
    }

    @Override
    public Component text(TextDisplay display) {
        String text = display.getText();
        // A null text becomes an empty component, whereas customName passes a null name straight
        // to TextCodec.fromLegacy.
        return text == null ? Component.empty() : TextCodec.fromLegacy(text);
    }

    @Override
    public float bodyYaw(LivingEntity entity) {
        // The entity's location yaw stands in for the body yaw.
        return entity.getLocation().getYaw();
    }

    @Override
    public void bodyYaw(LivingEntity entity, float yaw) {
        // Rotate the whole entity, and only when the yaw actually changes.
        if (Math.abs(entity.getLocation().getYaw() - yaw) > 0.01F) {
            // The current pitch is kept, so only the horizontal facing changes. Differences of
            // 0.01 degrees or less are ignored.
            entity.setRotation(yaw, entity.getLocation().getPitch());
        }
    }

    @Override
    public void lockEquipment(ArmorStand stand) {
        // Lock every slot against every kind of lock.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            for (ArmorStand.LockType type : ArmorStand.LockType.values()) {
                try {
                    stand.addEquipmentLock(slot, type);
                } catch (RuntimeException ignored) {
                    // Slots that cannot be locked are skipped.
                }
            }
        }
    }

    @Override
    public void noMobPickup(Item item) {
        // Not supported on Spigot.
    }

    @Override
    public boolean isCritical(EntityDamageByEntityEvent event) {
        // Arrows report their own critical flag. A player's melee hit counts as critical only
        // while the player is falling and off the ground, not climbing, in water, sprinting,
        // blinded or riding, and only when the target is a living entity.
        Entity damager = event.getDamager();
        if (damager instanceof AbstractArrow arrow) {
            return arrow.isCritical();
        }
        if (damager instanceof Player player
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return player.getFallDistance() > 0.0F
                    && !player.isOnGround()
                    && !player.isClimbing()
                    && !player.isInWater()
                    && !player.isSprinting()
                    && !player.hasPotionEffect(PotionEffectType.BLINDNESS)
                    && !player.isInsideVehicle()
                    && event.getEntity() instanceof LivingEntity;
        }
        return false;
    }

    @Override
    public boolean isReplaceable(Block block) {
        Material type = block.getType();
        // A block counts as replaceable when it is air or is tagged REPLACEABLE.
        return type.isAir() || Tag.REPLACEABLE.isTagged(type);
    }

    @Override
    public void line(SignSide side, int index, Component line) {
        String legacy = TextCodec.legacy(line);
        side.setLine(index, legacy == null ? "" : legacy);
    }

    @Override
    public Component line(SignSide side, int index) {
        return TextCodec.fromLegacy(side.getLine(index));
    }

    @Override
    public Component line(SignChangeEvent event, int index) {
        String line = event.getLine(index);
        // Unlike the SignSide reader, this returns null when the event has no text for the line.
        return line == null ? null : TextCodec.fromLegacy(line);
    }

    @Override
    public void line(SignChangeEvent event, int index, Component line) {
        String legacy = TextCodec.legacy(line);
        event.setLine(index, legacy == null ? "" : legacy);
    }

    @Override
    public Objective registerObjective(Scoreboard scoreboard, String name, Component title) {
        String legacy = TextCodec.legacy(title);
        // Objectives use the DUMMY criteria. When the title converts to null, the objective's name
        // doubles as its display name.
        return scoreboard.registerNewObjective(name, Criteria.DUMMY, legacy == null ? name : legacy);
    }

    @Override
    public void title(Objective objective, Component title) {
        String legacy = TextCodec.legacy(title);
        objective.setDisplayName(legacy == null ? "" : legacy);
    }

    @Override
    public void hideNumbers(Objective objective) {
        // Not supported on Spigot.
    }

    @Override
    public void prefix(Team team, Component prefix) {
        String legacy = TextCodec.legacy(prefix);
        team.setPrefix(legacy == null ? "" : legacy);
    }

    @Override
    public Component prefix(Team team) {
        return TextCodec.fromLegacy(team.getPrefix());
    }

    @Override
    public void suffix(Team team, Component suffix) {
        String legacy = TextCodec.legacy(suffix);
        team.setSuffix(legacy == null ? "" : legacy);
    }

    @Override
    public Component suffix(Team team) {
        return TextCodec.fromLegacy(team.getSuffix());
    }

    @Override
    public void displayName(Team team, Component name) {
        String legacy = TextCodec.legacy(name);
        team.setDisplayName(legacy == null ? "" : legacy);
    }

    @Override
    public Component displayName(Team team) {
        return TextCodec.fromLegacy(team.getDisplayName());
    }

    @Override
    public void color(Team team, NamedTextColor color) {
        team.setColor(chatColor(color));
    }

    @Override
    public NamedTextColor color(Team team) {
        ChatColor color;
        try {
            // When getColor throws IllegalStateException, the method reports no colour.
            color = team.getColor();
        } catch (IllegalStateException e) {
            // No colour can be read from this team.
            return null;
        }
        return namedColor(color);
    }

    /**
     * A null colour maps to RESET. Other colours are matched by their Adventure name in upper
     * case, so dark_aqua becomes DARK_AQUA.
     */
    static ChatColor chatColor(NamedTextColor color) {
        if (color == null) {
            return ChatColor.RESET;
        }
        try {
            return ChatColor.valueOf(NamedTextColor.NAMES.key(color).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Names without a ChatColor counterpart fall back to reset.
            return ChatColor.RESET;
        }
    }

    static NamedTextColor namedColor(ChatColor color) {
        // Formatting codes such as BOLD or RESET are not colours and map to null. A colour such as
        // RED is looked up by its lowercase name, red.
        if (color == null || !color.isColor()) {
            return null;
        }
        return NamedTextColor.NAMES.value(color.name().toLowerCase(Locale.ROOT));
    }
}
