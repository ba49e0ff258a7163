package com.jaldevik.ecos.game;

import com.jaldevik.ecos.util.Compat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * A captured copy of a player's inventory, state and location, plus the logic
 * to give it back ("restore") and to persist it as YAML.
 *
 * <p>The saved file also records which slots were filled, so that items which
 * this server version can no longer read are detected on load instead of
 * silently turning into empty slots.</p>
 */
public final class PlayerSnapshot {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** A snapshot file that exists but can't be trusted (unreadable, incomplete,
     *  or a slot that was saved filled now reads empty). */
    public static final class CorruptSnapshotException extends RuntimeException {
        public CorruptSnapshotException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final ItemStack[] contents;     // storage slots
    private final ItemStack[] armor;        // 4 slots
    private final ItemStack offhand;
    private final String worldName;
    private final double[] coords;          // x, y, z, yaw, pitch
    private final GameMode gameMode;
    private final double health;
    private final int food;
    private final float saturation;
    private final float exp;
    private final int level;
    private final boolean allowFlight;
    private final List<PotionEffect> effects;

    private PlayerSnapshot(ItemStack[] contents, ItemStack[] armor, ItemStack offhand,
                           String worldName, double[] coords, GameMode gameMode, double health,
                           int food, float saturation, float exp, int level, boolean allowFlight,
                           List<PotionEffect> effects) {
        this.contents = contents;
        this.armor = armor;
        this.offhand = offhand;
        this.worldName = worldName;
        this.coords = coords;
        this.gameMode = gameMode;
        this.health = health;
        this.food = food;
        this.saturation = saturation;
        this.exp = exp;
        this.level = level;
        this.allowFlight = allowFlight;
        this.effects = effects;
    }

    /** Captures the player's current state (deep copies of the items). */
    public static PlayerSnapshot capture(Player player) {
        Location loc = player.getLocation();
        double[] coords = new double[] {loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()};
        return new PlayerSnapshot(
                cloneAll(player.getInventory().getStorageContents()),
                cloneAll(player.getInventory().getArmorContents()),
                clone(player.getInventory().getItemInOffHand()),
                loc.getWorld() == null ? null : loc.getWorld().getName(),
                coords,
                player.getGameMode(),
                player.getHealth(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getExp(),
                player.getLevel(),
                player.getAllowFlight(),
                new ArrayList<>(player.getActivePotionEffects()));
    }

    /** Restores the captured state, falling back to the first world's spawn. */
    public void restore(Player player) {
        restore(player, Bukkit.getWorlds().get(0).getSpawnLocation());
    }

    /** Restores the captured state and teleports the player. */
    public void restore(Player player, Location fallback) {
        restore(player, fallback, true);
    }

    /**
     * Clears the player's current inventory state and puts the captured one
     * back. The saved location is preferred; {@code fallback} is used when
     * there is none or its world is not loaded. The player is only teleported
     * when {@code allowTeleport} is set.
     *
     * @return the location that was chosen (saved or fallback); null when no
     *         usable location is known.
     */
    public Location restore(Player player, Location fallback, boolean allowTeleport) {
        // The saved point wins over fallback, and any choice whose world is null becomes null, so
        // the teleport below and the returned value always have a loaded world.
        Location pos = savedLocation();
        if (pos == null) pos = fallback;
        if (pos != null && pos.getWorld() == null) pos = null;
        // A player riding something is dismounted first, so the move below applies to the player
        // alone.
        if (player.isInsideVehicle()) player.leaveVehicle();

        // Drop cursor items and items in crafting-like views first, so they are
        // not handed back on top of the restored inventory.
        discardLooseItems(player);
        if (allowTeleport && pos != null) player.teleport(pos);
        // The view is closed again after the teleport, and the cursor emptied again, so nothing
        // the close hands back survives into the restored state.
        player.closeInventory();
        player.setItemOnCursor(null);
        // Replace the current inventory with the captured copy instead of adding to it.
        player.getInventory().clear();
        player.getInventory().setStorageContents(cloneAll(contents));
        player.getInventory().setArmorContents(cloneAll(armor));
        player.getInventory().setItemInOffHand(clone(offhand));

        // A missing game mode means SURVIVAL here, just as in save and matchesState, so the three
        // stay consistent.
        player.setGameMode(gameMode == null ? GameMode.SURVIVAL : gameMode);
        // Health is kept between 0.5 and the value from Compat.maxHealth: a saved 0 restores as
        // 0.5, so the player is never restored dead, and a saved 40 against a maximum of 20
        // restores as 20.
        player.setHealth(Math.max(0.5, Math.min(health, Compat.maxHealth(player))));
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setExp(exp);
        player.setLevel(level);
        player.setAllowFlight(allowFlight);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setGlowing(false);
        // Every current effect is removed first, so afterwards the player has exactly the captured
        // effects.
        for (PotionEffect active : player.getActivePotionEffects()) {
            player.removePotionEffect(active.getType());
        }
        for (PotionEffect effect : effects) player.addPotionEffect(effect);
        return pos;
    }

    /**
     * Removes the item on the cursor and empties the top inventory of an open
     * view whose type would hand its items back on close, then closes the view.
     */
    static void discardLooseItems(Player player) {
        // The cursor is emptied before and after the close, because closing a view can put an item
        // back on it.
        player.setItemOnCursor(null);
        try {
            InventoryView view = player.getOpenInventory();
            // getTopInventory is looked up reflectively once and cached.
            Method getTop = topInventory;
            if (getTop == null) {
                getTop = InventoryView.class.getMethod("getTopInventory");
                topInventory = getTop;
            }
            Object top = view == null ? null : getTop.invoke(view);
            // Types are matched by name, so a name this server's enum lacks simply never matches.
            if (top instanceof Inventory open && RETURNS_ON_CLOSE.contains(open.getType().name())) {
                open.clear();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best effort only; the inventory is closed below either way.
        }
        player.closeInventory();
        player.setItemOnCursor(null);
    }

    // Inventory types whose items are handed back to the player when the view closes.
    private static final Set<String> RETURNS_ON_CLOSE = Set.of(
            "CRAFTING", "WORKBENCH", "ANVIL", "ENCHANTING", "GRINDSTONE", "STONECUTTER",
            "LOOM", "CARTOGRAPHY", "SMITHING", "SMITHING_NEW", "MERCHANT", "BEACON");
    /**
     * Cached result of the reflective lookup in discardLooseItems; null until the first call.
     */
    private static volatile Method topInventory;

    private Location savedLocation() {
        // A capture without a world leaves worldName null, and a loaded file without location.x
        // leaves coords null; both mean there is no saved point.
        if (worldName == null || coords == null) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world, coords[0], coords[1], coords[2], (float) coords[3], (float) coords[4]);
    }

    /** Persists the snapshot to disk (YAML serialisation of the items). */
    public void save(File file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("contents", toList(contents));
        yaml.set("armor", toList(armor));
        yaml.set("offhand", offhand);
        // These index lists are the basis for checkSlots in load. Example: a stack only in slots 0
        // and 8 saves [0, 8].
        yaml.set("slots.contents", filledSlots(contents));
        yaml.set("slots.armor", filledSlots(armor));
        yaml.set("slots.offhand", !isEmpty(offhand));
        // With no world the location section is left out, and load then yields no saved point.
        if (worldName != null && coords != null) {
            yaml.set("location.world", worldName);
            yaml.set("location.x", coords[0]);
            yaml.set("location.y", coords[1]);
            yaml.set("location.z", coords[2]);
            yaml.set("location.yaw", coords[3]);
            yaml.set("location.pitch", coords[4]);
        }
        // load needs this key to be present; a file without it is rejected as incomplete.
        yaml.set("gamemode", gameMode == null ? "SURVIVAL" : gameMode.name());
        yaml.set("health", health);
        yaml.set("food", food);
        yaml.set("saturation", saturation);
        yaml.set("exp", exp);
        yaml.set("level", level);
        yaml.set("allow-flight", allowFlight);
        yaml.set("effects", new ArrayList<PotionEffect>(effects));

        // Write to a sibling temp file and move it over the target, so a crash mid-save
        // can never leave a half-written snapshot behind.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        // The .tmp sibling is written in full before anything touches the target.
        yaml.save(tmp);
        try {
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | UnsupportedOperationException atomicUnsupported) {
            // Fall back to a plain replacing move when the atomic move fails.
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Loads a snapshot file, or {@code null} when no file exists. Throws
     * {@link CorruptSnapshotException} when the file is present but unreadable or
     * incomplete, or when an item can't be read by this server version.
     * {@code logger} (optional) is only used for non-fatal warnings.
     */
    public static PlayerSnapshot load(File file, Logger logger) {
        // Only a missing file gives null; every other problem throws.
        if (!file.isFile()) return null;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            throw new CorruptSnapshotException("unreadable snapshot " + file.getName() + ": " + e.getMessage(), e);
        }
        if (!yaml.isList("contents") || !yaml.isList("armor") || !yaml.contains("gamemode")) {
            throw new CorruptSnapshotException("incomplete snapshot " + file.getName() + " (missing contents/armor/gamemode)", null);
        }

        // Storage is read as 36 slots and armor as 4, whatever lengths were saved.
        ItemStack[] contents = fromList(yaml.getList("contents"), 36, file);
        ItemStack[] armor = fromList(yaml.getList("armor"), 4, file);
        Object offhandObj = yaml.get("offhand");
        // An absent off-hand is allowed; anything present that is not an ItemStack is rejected.
        if (offhandObj != null && !(offhandObj instanceof ItemStack)) {
            throw new CorruptSnapshotException("snapshot " + file.getName() + " has an unreadable off-hand item", null);
        }
        // Slots saved filled but loaded empty mean lost items. Without a 'slots'
        // section there is nothing to verify.
        if (yaml.contains("slots")) {
            checkSlots(yaml.getList("slots.contents"), contents, "contents", file);
            checkSlots(yaml.getList("slots.armor"), armor, "armor", file);
            if (yaml.getBoolean("slots.offhand", false) && isEmpty((ItemStack) offhandObj)) {
                throw new CorruptSnapshotException(
                        "snapshot " + file.getName() + " lost its off-hand item (it could not be read by this server version)", null);
            }
        }

        String worldName = null;
        double[] coords = null;
        // A world name without location.x is ignored. A location.x without a world leaves
        // worldName null, so the saved point is unusable.
        if (yaml.contains("location.x")) {
            worldName = yaml.getString("location.world");
            coords = new double[] {
                    yaml.getDouble("location.x"), yaml.getDouble("location.y"), yaml.getDouble("location.z"),
                    yaml.getDouble("location.yaw"), yaml.getDouble("location.pitch")};
        }
        GameMode gameMode;
        try {
            // An unknown or misspelt mode name falls back to SURVIVAL instead of failing the load.
            gameMode = GameMode.valueOf(yaml.getString("gamemode", "SURVIVAL"));
        } catch (IllegalArgumentException e) {
            gameMode = GameMode.SURVIVAL;
        }
        // Only real PotionEffect entries are kept; unreadable ones are skipped with a warning.
        List<PotionEffect> effects = new ArrayList<>();
        for (Object raw : yaml.getList("effects", List.of())) {
            if (raw instanceof PotionEffect effect) {
                effects.add(effect);
            } else if (raw != null && logger != null) {
                logger.warning("Snapshot " + file.getName() + ": skipped an unreadable potion effect");
            }
        }

        // The defaults (20 health, 20 food, 5 saturation) match a new player's values, so a file
        // missing these keys restores a fresh state.
        return new PlayerSnapshot(contents, armor, (ItemStack) offhandObj, worldName, coords, gameMode,
                yaml.getDouble("health", 20.0),
                yaml.getInt("food", 20),
                (float) yaml.getDouble("saturation", 5.0),
                (float) yaml.getDouble("exp", 0.0),
                yaml.getInt("level", 0),
                yaml.getBoolean("allow-flight", false),
                effects);
    }

    /**
     * Moves an unusable snapshot aside under a timestamped name, so it stays
     * available for an admin and is no longer picked up for restoring.
     */
    public static File quarantine(File file) throws IOException {
        // The stamp has one-second resolution; a second move of the same file within the same
        // second replaces the first moved copy.
        File dst = new File(file.getParentFile(), file.getName() + ".corrupt-" + LocalDateTime.now().format(STAMP));
        java.nio.file.Files.move(file.toPath(), dst.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return dst;
    }

    /** Where a player's recovery snapshot lives. */
    public static File fileFor(File dir, UUID uuid) {
        return new File(dir, uuid + ".yml");
    }

    /**
     * True when the player's inventory, game mode, level and XP equal this
     * snapshot.
     */
    public boolean matchesState(Player player) {
        PlayerInventory inventory = player.getInventory();
        // Health, food, effects and location are not compared; only items, mode, level and XP are.
        return sameItems(contents, inventory.getStorageContents())
                && sameItems(armor, inventory.getArmorContents())
                && sameItem(offhand, inventory.getItemInOffHand())
                && player.getGameMode() == (gameMode == null ? GameMode.SURVIVAL : gameMode)
                && player.getLevel() == level
                && Math.abs(player.getExp() - exp) < 0.0001f;
    }

    private static boolean sameItems(ItemStack[] snapshot, ItemStack[] current) {
        // A slot past the end of either array counts as empty, so arrays of different lengths
        // match when the extra slots are empty. A null current array counts as all empty.
        int common = Math.max(snapshot.length, current == null ? 0 : current.length);
        for (int i = 0; i < common; i++) {
            ItemStack a = i < snapshot.length ? snapshot[i] : null;
            ItemStack b = current == null || i >= current.length ? null : current[i];
            if (!sameItem(a, b)) return false;
        }
        return true;
    }

    private static boolean sameItem(ItemStack a, ItemStack b) {
        // Two empty slots match; an empty and a filled slot don't.
        boolean aEmpty = isEmpty(a);
        boolean bEmpty = isEmpty(b);
        if (aEmpty || bEmpty) return aEmpty && bEmpty;
        try {
            // Items are compared only when both are non-empty.
            return a.equals(b);
        } catch (RuntimeException incomparable) {
            // Stacks that can't be compared count as different.
            return false;
        }
    }

    /**
     * A marker written after a restore. It is bound to the snapshot file by its
     * SHA-256 hash and records when the restore happened, optionally where, and
     * whether a login check already looked at it.
     */
    public static final class ShutdownMark {

        private final long restoredAt;
        private final String world;
        private final double[] xyz;
        private final boolean loginChecked;

        private ShutdownMark(long restoredAt, String world, double[] xyz, boolean loginChecked) {
            this.restoredAt = restoredAt;
            this.world = world;
            this.xyz = xyz;
            this.loginChecked = loginChecked;
        }

        /** Writes a mark for the given snapshot file and restore location. */
        public static void write(File file, File snapshot, Location pos) throws IOException {
            String world = pos == null || pos.getWorld() == null ? null : pos.getWorld().getName();
            double[] xyz = world == null ? null : new double[] {pos.getX(), pos.getY(), pos.getZ()};
            new ShutdownMark(System.currentTimeMillis(), world, xyz, false).save(file, snapshot);
        }

        /** Reads the mark; null when missing, unreadable, or the snapshot changed since. */
        public static ShutdownMark read(File file, File snapshot) {
            if (!file.isFile() || !snapshot.isFile()) return null;
            // An empty marker carries no hash. It is accepted only when written no earlier than
            // the snapshot, and it then has no location and is not login-checked.
            if (file.length() == 0) { // empty marker: only the modification times are compared
                return file.lastModified() >= snapshot.lastModified()
                        ? new ShutdownMark(file.lastModified(), null, null, false) : null;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
                String expected = yaml.getString("snapshot-sha256");
                // The hash is compared ignoring case, so uppercase hex in the file still matches.
                // Any change to the snapshot's bytes invalidates the mark.
                if (expected == null || !expected.equalsIgnoreCase(fingerprint(snapshot))) return null;
            } catch (IOException | InvalidConfigurationException | RuntimeException stale) {
                return null;
            }
            String world = yaml.getString("location.world");
            double[] xyz = world == null || !yaml.contains("location.x") ? null
                    : new double[] {yaml.getDouble("location.x"), yaml.getDouble("location.y"),
                    yaml.getDouble("location.z")};
            // restored-at defaults to the marker's modification time. A world without location.x
            // gives no location.
            return new ShutdownMark(yaml.getLong("restored-at", file.lastModified()),
                    xyz == null ? null : world, xyz, yaml.getBoolean("login-checked", false));
        }
        public long restoredAt() { return restoredAt; }
        public boolean loginChecked() { return loginChecked; }

        /** Rewrites this mark with the login check recorded. */
        public void saveLoginChecked(File file, File snapshot) throws IOException {
            // Keeps the restore time and location and only sets the flag; the hash is taken from
            // the snapshot's current bytes.
            new ShutdownMark(restoredAt, world, xyz, true).save(file, snapshot);
        }

        /** True when {@code here} is in the recorded world within {@code radius} of the recorded point. */
        public boolean leftAt(Location here, double radius) {
            if (world == null || xyz == null || here == null || here.getWorld() == null) return false;
            if (!here.getWorld().getName().equals(world)) return false;
            double dx = here.getX() - xyz[0];
            double dy = here.getY() - xyz[1];
            double dz = here.getZ() - xyz[2];
            // Squared distances avoid a square root. Example: offsets 2, 2, 1 give 9, which equals
            // a radius of 3 squared, so it counts as inside.
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }

        private void save(File file, File snapshot) throws IOException {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("snapshot-sha256", fingerprint(snapshot));
            yaml.set("restored-at", restoredAt);
            if (world != null && xyz != null) {
                yaml.set("location.world", world);
                yaml.set("location.x", xyz[0]);
                yaml.set("location.y", xyz[1]);
                yaml.set("location.z", xyz[2]);
            }
            // The flag is written only when set; read treats its absence as false.
            if (loginChecked) yaml.set("login-checked", true);
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            yaml.save(tmp);
            try {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | UnsupportedOperationException atomicUnsupported) {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }

        private static String fingerprint(File file) throws IOException {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                // The whole file is read into memory and hashed; HexFormat writes 64 lowercase hex
                // characters.
                return java.util.HexFormat.of().formatHex(digest.digest(java.nio.file.Files.readAllBytes(file.toPath())));
            } catch (NoSuchAlgorithmException impossible) {
                throw new IOException("SHA-256 is not available", impossible);
            }
        }
    }

    private static List<ItemStack> toList(ItemStack[] items) {
        List<ItemStack> out = new ArrayList<>();
        // Nulls are kept in place, so list positions equal slot indices for fromList and
        // filledSlots.
        for (ItemStack item : items) out.add(item == null ? null : item.clone());
        return out;
    }

    private static ItemStack[] fromList(List<?> raw, int size, File file) {
        ItemStack[] out = new ItemStack[size];
        // A null list yields all empty slots.
        if (raw == null) return out;
        for (int i = 0; i < raw.size(); i++) {
            Object entry = raw.get(i);
            if (entry == null) continue; // an empty slot
            // An entry that did not deserialise into an item must not silently become an empty slot.
            if (!(entry instanceof ItemStack item)) {
                throw new CorruptSnapshotException("snapshot " + file.getName() + " has an unreadable item at slot " + i, null);
            }
            // Entries beyond the expected size are ignored.
            if (i < size) {
                out[i] = item;
            }
        }
        return out;
    }

    /** The indices of the non-empty slots. */
    private static List<Integer> filledSlots(ItemStack[] items) {
        List<Integer> filled = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (!isEmpty(items[i])) filled.add(i);
        }
        return filled;
    }

    /** Throws when a slot recorded as filled is missing or now reads empty. */
    private static void checkSlots(List<?> recorded, ItemStack[] loaded, String section, File file) {
        if (recorded == null) {
            throw new CorruptSnapshotException("snapshot " + file.getName() + " has an unreadable slots." + section, null);
        }
        for (Object slot : recorded) {
            if (!(slot instanceof Number number)) {
                throw new CorruptSnapshotException("snapshot " + file.getName() + " has an unreadable slots." + section, null);
            }
            int index = number.intValue();
            // A recorded index outside the loaded array, for example 36 or more for storage,
            // counts as lost.
            if (index < 0 || index >= loaded.length || isEmpty(loaded[index])) {
                throw new CorruptSnapshotException("snapshot " + file.getName() + " lost the item in "
                        + section + " slot " + index + " (it could not be read by this server version)", null);
            }
        }
    }

    /** Null, air and a non-positive amount count as empty. */
    private static boolean isEmpty(ItemStack item) {
        if (item == null) return true;
        try {
            // Because an unreadable type counts as empty, checkSlots reports such an item as lost
            // instead of loading it as nothing.
            return item.getType().isAir() || item.getAmount() <= 0;
        } catch (RuntimeException unknownMaterial) {
            // An item whose type can't be read is treated as empty.
            return true;
        }
    }

    private static ItemStack[] cloneAll(ItemStack[] items) {
        ItemStack[] out = new ItemStack[items.length];
        // Each slot is cloned, so the snapshot and the player never share stack instances.
        for (int i = 0; i < items.length; i++) out[i] = clone(items[i]);
        return out;
    }

    private static ItemStack clone(ItemStack item) {
        return item == null ? null : item.clone();
    }
}
