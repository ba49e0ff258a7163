// Stand-in host: an online player, not the host's own code.
package standin.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import standin.Out;
import standin.StandInServer;
import standin.item.BookMetaImpl;
import standin.world.EntityImpl;
import standin.world.LivingEntityImpl;

/**
 * A connected player. What it receives is printed as {@code [name] text} (chat), {@code (title)},
 * {@code (actionbar)} (only when it changed), {@code (book)} and {@code (bossbar +/-)}, and kept
 * for {@link #see(String)}.
 */
public final class PlayerImpl extends LivingEntityImpl implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final String locale;
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    ItemStack cursor;
    private final ViewImpl crafting = new ViewImpl(this, new InventoryImpl(this, 5, "Crafting", InventoryType.CRAFTING));
    private ViewImpl view = crafting;
    private int food = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private boolean allowFlight;
    boolean sneaking;
    private Scoreboard scoreboard;
    private final Set<UUID> hidden = new HashSet<>();
    /** Entities hidden by default that this player was shown. */
    private final Set<UUID> shown = new HashSet<>();
    private final Set<BossBar> bars = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<BukkitBossBar> bukkitBars = new LinkedHashSet<>();
    private String actionBar;
    private String title;
    private final Spigot spigot = new Spigot() {
        @Override public void respawn() { PlayerImpl.this.respawn(); }
        @Override public void sendMessage(BaseComponent component) { tell(component.toPlainText()); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent component) {
            if (position == ChatMessageType.ACTION_BAR) actionBar(component.toPlainText()); else tell(component.toPlainText());
        }
    };

    public PlayerImpl(StandInServer server, String name, UUID id, boolean op, String locale) {
        super(server.mainWorld(), server.mainWorld().getSpawnLocation(), EntityType.PLAYER);
        this.server = server; this.name = name; this.id = id; this.op = op; this.locale = locale;
        scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    // ---- identity, permissions

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public PlayerProfile getPlayerProfile() { return new ProfileImpl(id, name); }
    @Override public Locale locale() {
        String[] parts = locale.split("_");
        return parts.length > 1 ? Locale.of(parts[0], parts[1].toUpperCase(Locale.ROOT)) : Locale.of(parts[0]);
    }
    @Override public String getLocale() { return locale; }
    /** An explicit permission (the {@code perm} verb) wins over the plugin.yml default. */
    @Override public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /** The player's data file in the main world's folder: inventory, held slot, location and game mode. */
    private File dataFile() { return new File(server.getWorldContainer(), server.mainWorld().getName() + "/playerdata/" + id + ".yml"); }
    /** Writes the player's data (the server does at quit and stop); the next join reads it back. */
    @Override public void saveData() {
        YamlConfiguration yml = new YamlConfiguration();
        Location l = getLocation();
        yml.set("location", l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " " + l.getYaw() + " " + l.getPitch());
        yml.set("gamemode", gameMode.name());
        yml.set("held", inventory.held);
        yml.set("inventory", Arrays.asList(inventory.getContents()));
        try {
            yml.save(dataFile());
        } catch (IOException e) {
            Logger.getLogger("Server").log(Level.WARNING, "Failed to save player data for " + name, e);
        }
    }
    /** Before joining: what {@link #saveData()} wrote, the location only if its world is loaded. */
    void loadData() {
        if (!dataFile().isFile()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile());
        List<?> items = yml.getList("inventory", List.of());
        for (int i = 0; i < items.size(); i++) inventory.setItem(i, items.get(i) instanceof ItemStack item ? item : null);
        inventory.held = yml.getInt("held");
        gameMode = GameMode.valueOf(yml.getString("gamemode", "SURVIVAL"));
        String[] at = yml.getString("location", "").split(" ");
        World world = server.getWorld(at[0]);
        if (world != null) moveTo(new Location(world, Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3]),
                Float.parseFloat(at[4]), Float.parseFloat(at[5])));
    }

    // ---- state

    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Sets the mode without any event, unlike Bukkit, which first fires PlayerGameModeChangeEvent
     * and keeps the old mode if a listener cancels it.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int level) { food = level; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float saturation) { this.saturation = saturation; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean flight) { allowFlight = flight; }
    /**
     * Ignored in this stub, so the player never flies. Bukkit sets the flying state, and throws
     * IllegalArgumentException when asked to fly while getAllowFlight is false.
     */
    @Override public void setFlying(boolean flying) {}
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return false; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public boolean canSee(Entity entity) {
        UUID id = entity.getUniqueId();
        return entity instanceof EntityImpl e && !e.isVisibleByDefault() ? shown.contains(id) : !hidden.contains(id);
    }
    /**
     * The plugin argument is ignored, so one showEntity undoes any number of hides. Bukkit tracks
     * hides per plugin and keeps the entity hidden until every plugin that hid it shows it again.
     */
    @Override public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); shown.remove(entity.getUniqueId()); }
    @Override public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); shown.add(entity.getUniqueId()); }
    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    /**
     * Does nothing in this stub, whereas Bukkit sends the sound to this player's client.
     */
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {}
    @Override public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {}
    @Override public Spigot spigot() { return spigot; }

    // ---- inventory

    @Override public PlayerInventoryImpl getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public ViewImpl getOpenInventory() { return view; }
    @Override public InventoryView openInventory(Inventory inventory) {
        // No InventoryCloseEvent or InventoryOpenEvent fires here, unlike Bukkit. An inventory
        // that is not an InventoryImpl only closes the current view and returns the crafting view.
        closeInventory();
        if (inventory instanceof InventoryImpl top) view = new ViewImpl(this, top);
        return view;
    }
    /** Back to the crafting view; the crafting grid and the cursor go back into the inventory. */
    @Override public void closeInventory() {
        InventoryImpl grid = crafting.getTopInventory();
        for (ItemStack item : grid.getContents()) inventory.add(item);
        grid.clear();
        if (cursor != null) inventory.add(cursor);
        cursor = null;
        view = crafting;
    }

    // ---- what the player receives

    /** Chat: one printed line per text line. */
    void tell(String text) { for (String line : text.split("\n", -1)) Out.print("[" + name + "] " + line); }
    private void actionBar(String text) {
        if (!text.equals(actionBar)) Out.print("[" + name + "] (actionbar) " + text);
        actionBar = text;
    }
    private void title(String main, String sub) {
        title = main + " | " + sub;
        Out.print("[" + name + "] (title) " + title);
    }
    private void book(String bookTitle, List<Component> pages) {
        List<String> parts = new ArrayList<>(List.of(bookTitle));
        pages.forEach(p -> parts.add(Texts.plain(p).replace('\n', ' ')));
        Out.print("[" + name + "] (book) " + String.join(" | ", parts));
    }
    void barShown(String barTitle, boolean shown) { Out.print("[" + name + "] (bossbar " + (shown ? "+" : "-") + ") " + barTitle); }

    @Override public void sendMessage(String message) { tell(Texts.strip(message)); }
    @Override public void sendMessage(Component message) { tell(Texts.plain(message)); }
    @Override public void sendActionBar(Component message) { actionBar(Texts.plain(message)); }
    @Override public void showTitle(Title t) { title(Texts.plain(t.title()), Texts.plain(t.subtitle())); }
    @Override public void sendTitle(String main, String sub, int fadeIn, int stay, int fadeOut) { title(Texts.strip(main), Texts.strip(sub)); }
    @Override public void clearTitle() { title = null; }
    @Override public void resetTitle() { title = null; }
    @Override public void showBossBar(BossBar bar) { if (bars.add(bar)) barShown(Texts.plain(bar.name()), true); }
    @Override public void hideBossBar(BossBar bar) { if (bars.remove(bar)) barShown(Texts.plain(bar.name()), false); }
    @Override public void openBook(Book book) { book(Texts.plain(book.title()), book.pages()); }
    @Override public void openBook(ItemStack stack) {
        if (stack.getItemMeta() instanceof BookMetaImpl meta) book(String.valueOf(meta.getTitle()), meta.pages());
    }

    /** Prints what the player sees: one part (sidebar, bossbar, actionbar, title, inventory, hotbar) or, for null, where it is and all. */
    void see(String what) {
        String at = "[" + name + "] ";
        if (what == null) {
            Location l = getLocation();
            Out.print(at + String.format(Locale.ROOT, "%s %.2f %.2f %.2f, health %.1f, %s%s", l.getWorld().getName(), l.getX(), l.getY(), l.getZ(),
                    getHealth(), gameMode, isDead() ? ", dead" : ""));
        }
        if (what == null || what.equals("sidebar")) {
            List<String> lines = ((ScoreboardImpl) scoreboard).sidebar();
            Out.print(at + "(sidebar) " + (lines.isEmpty() ? "none" : lines.get(0)));
            lines.stream().skip(1).forEach(l -> Out.print(at + "  " + l));
        }
        if (what == null || what.equals("bossbar")) {
            List<String> shown = new ArrayList<>();
            bars.forEach(b -> shown.add(Texts.plain(b.name()) + " (" + Math.round(b.progress() * 100) + "%)"));
            bukkitBars.stream().filter(BukkitBossBar::visible)
                    .forEach(b -> shown.add(b.title() + " (" + Math.round(b.progress() * 100) + "%)"));
            if (shown.isEmpty()) shown.add("none");
            shown.forEach(s -> Out.print(at + "(bossbar) " + s));
        }
        if (what == null || what.equals("actionbar")) Out.print(at + "(actionbar) " + (actionBar == null ? "none" : actionBar));
        if (what == null || what.equals("title")) Out.print(at + "(title) " + (title == null ? "none" : title));
        if (what == null || what.equals("inventory")) {
            InventoryImpl top = view.getTopInventory();
            Out.print(at + "(inventory) " + (view == crafting ? "own inventory" : top.title() + " [" + top.getSize() + " slots]"));
            for (int raw = 0; raw < view.size(); raw++) {
                ItemStack item = view.inventory(raw).getItem(view.index(raw));
                if (item != null) Out.print(at + "  " + raw + ": " + Texts.item(item));
            }
            if (cursor != null) Out.print(at + "  cursor: " + Texts.item(cursor));
        }
        if (what == null || what.equals("hotbar")) {
            Out.print(at + "(hotbar) held slot " + inventory.held);
            for (int i = 0; i < 9; i++) Out.print(at + (i == inventory.held ? "> " : "  ") + i + ": " + Texts.item(inventory.getItem(i)));
        }
    }

    // ---- death and respawn

    /** Fires PlayerDeathEvent; unless cancelled the inventory drops and the player waits for {@link #respawn()}. */
    @Override protected void died() {
        PlayerDeathEvent event = new PlayerDeathEvent(this);
        server.callEvent(event);
        if (event.isCancelled()) {
            revive();
            return;
        }
        java.util.logging.Logger.getLogger("Server").info(name + " died");
        // Drops the whole inventory straight away. Bukkit drops the event's getDrops list and
        // honours keepInventory and the new level and exp, so listeners that change these have no
        // effect here.
        for (ItemStack item : inventory.getContents()) if (item != null) getWorld().dropItem(getLocation(), item, null);
        inventory.clear();
        level = 0;
        exp = 0;
    }

    /** Back from the death screen: PlayerRespawnEvent (at the world spawn unless changed), then on Paper PlayerPostRespawnEvent a tick later. */
    void respawn() {
        if (!isDead()) return;
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.mainWorld().getSpawnLocation());
        server.callEvent(event);
        revive();
        food = 20;
        saturation = 5;
        teleport(event.getRespawnLocation());
        if (server.paper()) server.scheduler().runLater(() -> server.callEvent(new PlayerPostRespawnEvent(this)), 1);
    }
}
