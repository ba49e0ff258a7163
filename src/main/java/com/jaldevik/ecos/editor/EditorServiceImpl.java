package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosDoorChangeEvent;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosInputChangeEvent;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.PlayerSnapshot;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The editor service: the editing sessions, the per-player wand selections, the rendering tick
 * and the hotbar tool handling.
 *
 * <p>Owns the editor's listeners (registered on {@link #start()}, removed on {@link #shutdown()}),
 * the single repeating task that draws every outline and refreshes the floating labels, and the
 * open-editor recovery: a player whose session ended without their inventory being handed back
 * gets the saved copy back the next time they are online and not editing.</p>
 */
public final class EditorServiceImpl implements EditorService, Listener {

    /** The two opposite corners of the working selection (block coordinates, inclusive). */
    public static final class Selection {
        private String world;
        private int[] pos1;
        private int[] pos2;

        public String world() {
            return world;
        }

        public int[] pos1() {
            return pos1;
        }

        public int[] pos2() {
            return pos2;
        }

        public boolean complete() {
            return pos1 != null && pos2 != null;
        }

        public BlockBox box() {
            // Precondition: complete() must be true, since both corners are dereferenced. BlockBox
            // receives the corners in whatever order they were set.
            return new BlockBox(pos1[0], pos1[1], pos1[2], pos2[0], pos2[1], pos2[2]);
        }
    }

    /** A test game an editing admin started, so the report can be worded. */
    private static final class TestRun {
        final UUID admin;
        final String mode;
        final long started = System.currentTimeMillis();
        /** door id -&gt; the round it opened in. Several opens may happen in one game; the first wins. */
        final Map<Integer, Integer> doorsOpened = new LinkedHashMap<>();
        /** input ids that went on during the test. */
        final Set<Integer> inputsOn = new HashSet<>();

        TestRun(UUID admin, String mode) {
            this.admin = admin;
            this.mode = mode;
        }
    }

    private final EcosPlugin plugin;

    private final Map<UUID, EditorSession> sessions = new LinkedHashMap<>();
    private final Map<UUID, Selection> selections = new HashMap<>();
    private final Map<UUID, Integer> lastInteract = new HashMap<>();

    /** arena id -&gt; the test an editing admin started. Feeds the test report. */
    private final Map<String, TestRun> tests = new HashMap<>();
    /** when a test started, per editing admin - to give up waiting for a game that never starts. */
    private final Map<UUID, Integer> testStartTick = new HashMap<>();

    private EditorTools tools;
    private EditorVisuals visuals;
    private EditorMenus menus;
    private EditorActions actions;

    private BukkitTask task;
    private int runs;

    public EditorServiceImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        tools = new EditorTools(plugin);
        visuals = new EditorVisuals(plugin);
        actions = new EditorActions(plugin, this);
        menus = new EditorMenus(plugin, this);
        // load the test records up front
        EditorModule.testRecords(plugin);

        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getPluginManager().registerEvents(menus, plugin);

        // leftover floating labels from a crash: the clean-up on disable does not run then.
        // This service owns every TextDisplay that carries its tag.
        for (World world : Bukkit.getWorlds()) {
            for (Entity stale : world.getEntitiesByClass(TextDisplay.class)) {
                // Only displays carrying this service's label key are removed. Other TextDisplays
                // in the world are left alone.
                if (stale.getPersistentDataContainer().has(visuals.labelKey(), PersistentDataType.BYTE)) {
                    stale.remove();
                }
            }
        }

        // someone who was editing when the server died must not keep an editing hotbar
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Delayed by 2 ticks, the same way a join is handled a few ticks later. This covers
            // players who were already online when the service started.
            Bukkit.getScheduler().runTaskLater(plugin, () -> restorePending(player), 2L);
        }
    }

    @Override
    public void reload() {
        // labels are rebuilt, and a running outline task restarts with the configured cadence
        for (EditorSession session : sessions.values()) {
            session.labelsDirty = true;
        }
        // Only a task that was running is restarted, and the restart picks up the newly configured
        // interval. With no task running, the next ensureTask creates one.
        if (task != null) {
            task.cancel();
            task = null;
            ensureTask();
        }
    }

    @Override
    public void shutdown() {
        if (task != null) {
            try {
                task.cancel();
            } catch (RuntimeException ignored) {
            }
            task = null;
        }
        // close every session the way a disconnect would; an in-memory session cannot survive a reload
        for (EditorSession session : List.copyOf(sessions.values())) {
            try {
                Player player = Bukkit.getPlayer(session.playerId);
                // A testing session skips the revert and keeps its inventory copy on disk. That
                // copy is handed back later through restorePending.
                if (!session.testing) revert(session);
                end(player, session, !session.testing);
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.SEVERE, "Could not close the editor of " + session.playerId, error);
            }
        }
        sessions.clear();
        HandlerList.unregisterAll(this);
        if (menus != null) HandlerList.unregisterAll(menus);
    }

    @Override
    public boolean isEditing(Player player) {
        return player != null && sessions.containsKey(player.getUniqueId());
    }

    @Override
    public boolean isBeingEdited(String arenaId) {
        if (arenaId == null) return false;
        for (EditorSession session : sessions.values()) {
            // A session that is running a test does not count as editing the arena. sessionOf, in
            // contrast, returns testing sessions too.
            if (session.arenaId().equalsIgnoreCase(arenaId) && !session.testing) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------------------
    // Accessors the action/menu layers use
    // ----------------------------------------------------------------------------------

    /** The session of a player, or null. */
    public EditorSession session(Player player) {
        return player == null ? null : sessions.get(player.getUniqueId());
    }

    /** A copy of the open sessions - safe to iterate off the tick. */
    public Collection<EditorSession> sessions() {
        return List.copyOf(sessions.values());
    }

    /** The session editing this arena id, or null. */
    public EditorSession sessionOf(String arenaId) {
        for (EditorSession session : sessions.values()) {
            if (session.arenaId().equalsIgnoreCase(arenaId)) return session;
        }
        return null;
    }

    public Selection selection(Player player) {
        return selections.computeIfAbsent(player.getUniqueId(), id -> new Selection());
    }

    public EditorTools tools() {
        return tools;
    }

    public EditorActions actions() {
        return actions;
    }

    public EditorMenus menus() {
        return menus;
    }

    EditorVisuals visuals() {
        return visuals;
    }

    public ValidationContext context() {
        return new BukkitValidationContext(plugin);
    }

    public TestRecords testRecords() {
        return EditorModule.testRecords(plugin);
    }

    // ----------------------------------------------------------------------------------
    // Selection
    // ----------------------------------------------------------------------------------

    /** Sets one working corner. A selection from another world than the current corner is dropped. */
    public void setPos(Player player, int which, int x, int y, int z) {
        Selection selection = selection(player);
        String world = player.getWorld().getName();
        // A corner from another world would form a box across two worlds. Both corners are
        // therefore dropped before the new one is stored.
        if (selection.world != null && !selection.world.equals(world)) {
            selection.pos1 = null;
            selection.pos2 = null;
        }
        selection.world = world;
        if (which == 1) selection.pos1 = new int[]{x, y, z};
        else selection.pos2 = new int[]{x, y, z};

        // The size part is empty until both corners are set.
        String size = selection.complete() ? plugin.msg().raw(player, "editor.selection.size",
                "x", selection.box().sizeX(), "y", selection.box().sizeY(), "z", selection.box().sizeZ(),
                "blocks", selection.box().volume()) : "";
        plugin.msg().send(player, which == 1 ? "editor.pos1" : "editor.pos2", "x", x, "y", y, "z", z, "size", size);
        plugin.msg().playSound(player, "editor-pos", "block.note_block.pling 0.6 2");
        ensureTask();
    }

    // ----------------------------------------------------------------------------------
    // The open / close / snapshot lifecycle
    // ----------------------------------------------------------------------------------

    /** Skips the step the player is on, so the assistant moves on. */
    public void skipStep(Player player, EditorSession session) {
        Assistant.Step step = Assistant.current(session.arena(), context(), session.skipped);
        if (step == null) {
            plugin.msg().send(player, "editor.step.nothing-to-skip");
            return;
        }
        session.skipped.add(step);
        session.announcedStep = false;
        plugin.msg().send(player, "editor.step.skipped",
                "name", plugin.msg().raw(player, "editor.step." + step.key() + ".name"));
    }

    public void resetSkipped(Player player, EditorSession session) {
        session.skipped.clear();
        session.announcedStep = false;
        plugin.msg().send(player, "editor.step.reset");
    }

    public void clearSelection(Player player) {
        selections.remove(player.getUniqueId());
        plugin.msg().send(player, "editor.selection.cleared");
        stopTaskIfIdle();
    }

    private File sessionsFolder() {
        return new File(new File(plugin.getDataFolder(), "editor"), "sessions");
    }

    private File snapshotFile(UUID player) {
        return PlayerSnapshot.fileFor(sessionsFolder(), player);
    }

    /**
     * Opens an editing session. The player's inventory is snapshotted and stored immediately -
     * BEFORE the tools go in - so whatever ends the session, even a server crash, the inventory
     * can be handed back.
     *
     * @return false when the session could not be opened; the player was told why
     */
    public boolean open(Player player, ArenaDraft draft, boolean created) {
        if (sessions.containsKey(player.getUniqueId())) {
            plugin.msg().send(player, "editor.already-editing", "arena",
                    sessions.get(player.getUniqueId()).arenaId());
            return false;
        }
        // a stored snapshot from a previous session must never be overwritten - that would
        // destroy the player's inventory for good. Restoring it instead cannot lose anything.
        File pending = snapshotFile(player.getUniqueId());
        if (pending.isFile()) restorePending(player);
        // Checks the file again because restorePending may leave it in place. It does so when the
        // player is in a game or the copy loads as null. A corrupt copy is moved aside, which lets
        // the open continue.
        if (pending.isFile()) {
            plugin.msg().send(player, "editor.open.pending");
            return false;
        }

        PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
        try {
            File dir = sessionsFolder();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("could not create " + dir);
            snapshot.save(pending); // the inventory is on disk before any tool goes in
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the inventory of " + player.getName() + " before editing", error);
            plugin.msg().send(player, "editor.open.snapshot-failed");
            return false;
        }

        EditorSession session = new EditorSession(player.getUniqueId(), draft, created, snapshot,
                created ? null : plugin.arenas().get(draft.id));
        sessions.put(player.getUniqueId(), session);

        tools.giveHotbar(player);
        plugin.msg().send(player, created ? "editor.open.created" : "editor.open.edit", "arena", draft.id);
        plugin.msg().sendRaw(player, "editor.open.help");
        plugin.msg().playSound(player, "editor-add", "entity.experience_orb.pickup 0.6 1.6");
        ensureTask();
        return true;
    }

    /**
     * Ends a session: removes the floating labels, hides the boss bar, and - when asked to and the
     * player is still there - restores the inventory and deletes the stored copy.
     */
    void end(Player player, EditorSession session, boolean restoreInventory) {
        // Removed first so the session is gone before anything else runs. After that,
        // restorePending no longer treats the player as editing.
        sessions.remove(session.playerId);
        testStartTick.remove(session.playerId);
        visuals.hideBars(player, session);
        visuals.clearLabels(session);
        // If the inventory is not handed back here, the stored copy stays on disk. restorePending
        // returns it the next time the player is online and not editing.
        if (restoreInventory && player != null && player.isOnline()) {
            session.snapshot.restore(player, player.getLocation(), false);
            deleteSnapshotFile(session.playerId);
        }
        stopTaskIfIdle();
    }

    private void stopTaskIfIdle() {
        if (sessions.isEmpty() && selections.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Throws the session's draft away. */
    public void cancel(Player player, EditorSession session) {
        revert(session);
        end(player, session, true);
        plugin.msg().send(player, "editor.cancel.done", "arena", session.arenaId());
    }

    /**
     * Undoes the pre-test save: a draft that was thrown away must not be live in the lobby.
     * Restores the stored original, or removes the arena a first-time build created.
     */
    private void revert(EditorSession session) {
        // Only a session that actually saved for a test has anything to undo. The flag is cleared
        // before the restore, so a second call does nothing.
        if (!session.savedForTest) return;
        session.savedForTest = false;
        try {
            // An edited arena gets its stored original back. An arena first built in this session
            // is deleted instead.
            if (session.original != null) plugin.arenas().save(session.original);
            else plugin.arenas().delete(session.arenaId());
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "Could not undo the test save of arena " + session.arenaId(), error);
        }
    }

    private void deleteSnapshotFile(UUID player) {
        File file = snapshotFile(player);
        if (file.exists() && !file.delete())
            plugin.getLogger().warning("Could not delete " + file);
    }

    /**
     * Restores a stored inventory copy for a player who is NOT editing. Without a stored copy,
     * removes leftover hotbar tools instead. An unreadable copy is moved aside for an admin.
     */
    void restorePending(Player player) {
        // Never touches a player with an open session, since their stored copy is the one that
        // session will restore.
        if (player == null || !player.isOnline() || sessions.containsKey(player.getUniqueId())) return;
        File file = snapshotFile(player.getUniqueId());
        if (!file.isFile()) {
            // Without a stored copy, any editor tools left in the inventory are all the player
            // still has from a session, and they are removed.
            int removed = tools.removeTools(player, false);
            if (removed > 0)
                plugin.getLogger().info("Removed " + removed + " leftover editor tools from " + player.getName());
            return;
        }
        // a player in a game keeps the file until they are out of it
        if (plugin.games() != null && plugin.games().gameOf(player) != null) return;
        try {
            PlayerSnapshot snapshot = PlayerSnapshot.load(file, plugin.getLogger());
            // A null load leaves the file in place, so the restore is tried again on a later call.
            if (snapshot == null) {
                return;
            }
            snapshot.restore(player, player.getLocation(), false);
            deleteSnapshotFile(player.getUniqueId());
            plugin.msg().send(player, "editor.restored");
        } catch (PlayerSnapshot.CorruptSnapshotException error) {
            plugin.getLogger().log(Level.SEVERE, "Editor inventory copy of " + player.getName() + " is unreadable", error);
            try {
                File moved = PlayerSnapshot.quarantine(file);
                plugin.getLogger().severe("Moved to " + moved + " for an admin to check.");
            } catch (IOException moveError) {
                plugin.getLogger().log(Level.SEVERE, "Could not move " + file, moveError);
            }
            plugin.msg().send(player, "editor.restore-failed");
        }
    }

    // ----------------------------------------------------------------------------------
    // Save
    // ----------------------------------------------------------------------------------

    /**
     * Saves the draft disabled, closes the session, captures the arena and only then enables it
     * again - if it was enabled before (or is new) and validates without errors.
     */
    public void save(Player player, EditorSession session) {
        // A draft with no region is never saved.
        if (session.draft.region == null) {
            plugin.msg().send(player, "editor.save.no-region");
            return;
        }
        // an arena whose runtime is not ready yet must not be saved over
        String arenaId = session.arena().id();
        // An arena whose runtime is not ready is never overwritten. The save is refused before
        // anything changes.
        if (plugin.runtimes() != null && !plugin.runtimes().ready(arenaId)) {
            plugin.msg().send(player, "editor.save.restoring", "arena", arenaId);
            return;
        }

        // the arena is saved disabled; enabling happens after the capture
        boolean wasEnabled = session.created || (session.original != null && session.original.enabled());
        // Saved disabled so that the capture runs on an arena that is not live. Enabling happens
        // afterwards, in the callback.
        session.draft.enabled = false;
        session.markChanged();

        Arena arena = session.arena();
        try {
            plugin.arenas().save(arena);
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "Could not save arena " + arena.id(), error);
            plugin.msg().send(player, "editor.save.failed", "error", String.valueOf(error.getMessage()));
            return;
        }
        end(player, session, true);
        plugin.msg().send(player, "editor.save.saved", "arena", arena.id());

        // enabling waits for the capture no matter how it ends
        UUID playerId = player.getUniqueId();
        // Validation and the enable step run even when the capture failed. The admin is looked up
        // again because they may have left by the time the capture completes.
        captureThen(arena, error -> {
            Player admin = Bukkit.getPlayer(playerId);
            if (error != null) {
                plugin.msg().send(admin, "editor.save.snapshot-failed", "error", describe(error));
            }
            List issues = plugin.validator().validate(arena);
            boolean errors = ArenaChecks.hasErrors(issues);
            if (!errors && wasEnabled) {
                ArenaDraft published = ArenaDraft.from(arena);
                published.enabled = true;
                try {
                    plugin.arenas().save(published.toArena());
                    plugin.msg().send(admin, "editor.save.enabled", "arena", arena.id(),
                            "warnings", ArenaChecks.count(issues, false));
                } catch (IOException | RuntimeException error1) {
                    plugin.getLogger().log(Level.SEVERE, "Could not enable arena " + arena.id(), error1);
                }
            } else if (errors) {
                plugin.msg().send(admin, "editor.save.not-enabled", "arena", arena.id(),
                        "errors", ArenaChecks.count(issues, true));
            } else {
                plugin.msg().send(admin, "editor.save.kept-disabled", "arena", arena.id());
            }
        });
    }

    /**
     * Runs the capture and only then calls {@code then} on the main thread - synchronously when the
     * capture failed early. When the capture completes off the main thread, the callback is posted
     * there, so it may touch Bukkit.
     */
    void captureThen(Arena arena, Consumer<Throwable> then) {
        CompletableFuture<Void> future;
        try {
            future = plugin.snapshots().capture(arena);
        } catch (RuntimeException error) {
            // A capture that throws instead of returning a future still reaches the callback,
            // synchronously. Callers therefore always get exactly one call.
            then.accept(error); // the capture itself may throw
            return;
        }
        future.whenComplete((value, error) -> {
            // whenComplete may run on the calling thread when the future has already finished.
            // Only a completion off the main thread is posted back to the scheduler.
            if (Bukkit.isPrimaryThread()) then.accept(error);
            else Bukkit.getScheduler().runTask(plugin, () -> then.accept(error));
        });
    }

    static String describe(Throwable error) {
        // Unwraps only the wrapper layers added by futures, so the message shown comes from the
        // real cause. A blank or missing message falls back to the exception's simple class name.
        Throwable root = error;
        while (root.getCause() != null && (root instanceof CompletionException
                || root instanceof ExecutionException)) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message != null && !message.isBlank() ? message : root.getClass().getSimpleName();
    }

    // ----------------------------------------------------------------------------------
    // Test
    // ----------------------------------------------------------------------------------

    /**
     * Saves, captures and starts a test game. The editing session STAYS open and the inventory
     * snapshot stays untouched: the admin comes back to the editor as they left it.
     */
    public void test(Player player, Arena arena, String modeId, int roundsOverride) {
        EditorSession session = session(player);
        if (session != null) {
            if (session.draft.region == null) {
                plugin.msg().send(player, "test.no-region");
                return;
            }
            // The test copy is saved disabled as well. savedForTest is set only after the save
            // succeeds, so revert never undoes a save that failed.
            session.draft.enabled = false;
            session.markChanged();
            Arena snapshot = session.arena();
            try {
                plugin.arenas().save(snapshot);
            } catch (IOException | RuntimeException error) {
                plugin.msg().send(player, "editor.save.failed", "error", String.valueOf(error.getMessage()));
                return;
            }
            // marked so that cancelling or leaving the editor undoes this save (see revert)
            session.savedForTest = true;
            plugin.msg().send(player, "test.preparing", "arena", snapshot.id());

            UUID playerId = player.getUniqueId();
            captureThen(snapshot, error -> {
                Player admin = Bukkit.getPlayer(playerId);
                EditorSession current = admin == null ? null : session(admin);
                // Compares by identity, so a newer session the player opened meanwhile does not
                // receive this test. An admin who went offline gets nothing.
                if (admin == null || current != session) return; // left the editor in the meantime
                if (error != null) {
                    plugin.msg().send(admin, "test.snapshot-failed", "error", describe(error));
                }
                runTest(admin, session, snapshot, modeId, roundsOverride);
            });
            return;
        }
        // called from outside an editor
        runTest(player, null, arena, modeId, roundsOverride);
    }

    private void runTest(Player player, EditorSession session, Arena arena, String modeId, int roundsOverride) {
        if (session != null) {
            session.testing = true;
            visuals.hideBars(player, session);
            visuals.clearLabels(session);
            // The tick loop uses this to give up on a game that never starts.
            testStartTick.put(player.getUniqueId(), Platform.get().currentTick());
        }
        // Keyed by the lower-cased arena id, so one arena holds at most one pending test. A second
        // test of the same arena replaces the first record.
        tests.put(arena.id().toLowerCase(Locale.ROOT), new TestRun(player.getUniqueId(), modeId));

        Game game = null;
        try {
            game = plugin.games().startTest(player, arena, modeId, roundsOverride);
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "startTest failed for arena " + arena.id(), error);
        }
        if (game == null) {
            // no game started: drop the test record and return to the editor
            tests.remove(arena.id().toLowerCase(Locale.ROOT));
            plugin.msg().send(player, "test.not-started", "arena", arena.id());
            // A test that never started sends the admin straight back to the editor, with no
            // record left behind.
            if (session != null) resumeAfterTest(player, session);
            return;
        }
        plugin.msg().send(player, "test.started", "arena", arena.id(),
                "mode", modeName(player, modeId), "rounds", game.rounds());
    }

    private void resumeAfterTest(Player player, EditorSession session) {
        session.testing = false;
        // Labels were cleared when the test started, so they are rebuilt. The assistant step is
        // announced again.
        session.labelsDirty = true;
        session.announcedStep = false;
        testStartTick.remove(session.playerId);
        // the test ended (or never started): the hotbar offers the editor again
        if (tools.of(player.getInventory().getItem(EditorTools.Tool.WAND.slot)) == null) {
            tools.giveHotbar(player);
        }
        plugin.msg().send(player, "test.back-to-editor", "arena", session.arenaId());
    }

    // ---- hooking a test run while it is happening, to tell what happened in it ----------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDoor(EcosDoorChangeEvent event) {
        Game game = event.getGame();
        if (game == null || !game.test() || !event.isOpen()) return;
        TestRun run = tests.get(game.arenaId().toLowerCase(Locale.ROOT));
        // putIfAbsent keeps the round of the first opening. A door that opens again later does not
        // move its recorded round.
        if (run != null) run.doorsOpened.putIfAbsent(event.getDoorId(), game.round());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInput(EcosInputChangeEvent event) {
        Game game = event.getGame();
        if (game == null || !game.test() || !event.isOn()) return;
        TestRun run = tests.get(game.arenaId().toLowerCase(Locale.ROOT));
        if (run != null) run.inputsOn.add(event.getInputId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(EcosGameEndEvent event) {
        Game game = event.getGame();
        if (game == null || !game.test()) return;
        TestRun run = tests.remove(game.arenaId().toLowerCase(Locale.ROOT));
        if (run == null) return;

        GameResult result = event.getResult();
        // a test counts as completed only when someone won and the mode itself finished the game
        boolean completed = false;
        long time = System.currentTimeMillis() - run.started;
        int echoes = 0;
        int paradoxes = 0;
        if (result != null) {
            // Prefers the game's own duration and falls back to wall-clock time since the test run
            // was created. With no result the test never counts as completed, and echoes and
            // paradoxes stay 0.
            time = result.millis() > 0 ? result.millis() : time;
            for (ParticipantResult participant : result.players()) {
                completed |= participant.won();
                echoes += participant.echoesUsed();
                paradoxes += participant.paradoxes();
            }
            // One winner is not enough. The game must also have ended because the mode finished
            // it, not for any other EndReason.
            completed &= event.getReason() == EndReason.MODE_FINISHED;
        }

        Arena arena = game.arena();
        String hash = ArenaValidatorImpl.hash(plugin, arena);
        String versionText = Platform.get().pluginVersion();
        testRecords().put(arena.id(), new TestRecords.Entry(completed, hash, game.modeId(), game.round(), game.rounds(),
                time, echoes, paradoxes, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), versionText));

        Player admin = Bukkit.getPlayer(run.admin);
        if (admin == null) return;

        String elapsed = formatTime(time);
        if (completed) {
            plugin.msg().send(admin, "test.report.completed", "arena", arena.id(),
                    "mode", modeName(admin, game.modeId()), "round", game.round(), "rounds", game.rounds(),
                    "time", elapsed, "echoes", echoes, "paradoxes", paradoxes);
        } else {
            plugin.msg().send(admin, "test.report.failed", "arena", arena.id(),
                    "mode", modeName(admin, game.modeId()), "round", game.round(), "rounds", game.rounds(),
                    "time", elapsed, "reason", plugin.msg().raw(admin, "test.reason." + event.getReason().name().toLowerCase(Locale.ROOT)));
        }

        // doors that opened, and inputs that never went on
        StringBuilder doors = new StringBuilder();
        for (var entry : run.doorsOpened.entrySet()) {
            if (doors.length() > 0) doors.append(", ");
            doors.append(plugin.msg().raw(admin, "test.report.door", "n", entry.getKey(), "round", entry.getValue()));
        }
        StringBuilder inputs = new StringBuilder();
        for (InputDef input : arena.inputs()) {
            if (run.inputsOn.contains(input.id())) continue;
            if (inputs.length() > 0) inputs.append(", ");
            inputs.append('#').append(input.id());
        }
        plugin.msg().send(admin, "test.report.doors",
                "doors", doors.length() == 0 ? plugin.msg().raw(admin, "test.report.none") : doors.toString(),
                "inputs", inputs.length() == 0 ? plugin.msg().raw(admin, "test.report.none") : inputs.toString());
    }

    static String formatTime(long millis) {
        // Negative durations clamp to 0. For example, 125000 ms gives 125 s and "2:05", and
        // 3599999 ms gives "59:59".
        long seconds = Math.max(0, millis / 1000);
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    String modeName(CommandSender to, String modeId) {
        String key = "editor.mode-name." + modeId;
        return plugin.msg().has(key) ? plugin.msg().raw(to, key) : modeId;
    }

    // ----------------------------------------------------------------------------------
    // The render tick
    // ----------------------------------------------------------------------------------

    private void ensureTask() {
        // The task only runs while there is an open session or a selection. ensureTask and
        // stopTaskIfIdle apply the same emptiness test.
        if (task != null || (sessions.isEmpty() && selections.isEmpty())) return;
        // The configured interval is clamped to at least 2 ticks and defaults to 10. The first run
        // comes 1 tick after scheduling.
        long interval = Math.max(2, plugin.getConfig().getLong("editor.outline-interval-ticks", 10L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, interval);
    }

    private void tick() {
        runs++;
        if (sessions.isEmpty() && selections.isEmpty()) {
            stopTaskIfIdle();
            return;
        }
        long interval = Math.max(2, plugin.getConfig().getLong("editor.outline-interval-ticks", 10L));
        // Selects roughly one pass in every 40 ticks for the slower bar update. With an interval
        // of 10, (runs * 10) % 40 is below 10 only on every fourth run, i.e. every 2 seconds. With
        // an interval of 15 the products go 15, 30, 5, 20, 35, 10, so the hits land on runs 3 and
        // 6, still about once per 40 ticks.
        boolean slow = ((runs * interval) % 40L) < interval;
        ValidationContext context = context();

        // a testing session returns to the editor once its game is over (or never started)
        for (EditorSession session : List.copyOf(sessions.values())) {
            Player player = Bukkit.getPlayer(session.playerId);
            if (player == null) continue;
            try {
                if (session.testing) {
                    Integer since = testStartTick.get(session.playerId);
                    boolean answered = plugin.games() != null && plugin.games().gameOf(player) != null;
                    // no game more than two seconds after the start: the editor must not stay blind forever
                    if (!answered && (since == null || Platform.get().currentTick() - since > 40)) {
                        resumeAfterTest(player, session);
                    }
                    continue;
                }

                session.ticks++;
                visuals.refreshLabels(player, session);
                EditorTools.Tool held = tools.of(player.getInventory().getItemInMainHand());
                boolean wand = held == EditorTools.Tool.WAND;
                visuals.drawParticles(player, session, selections.get(player.getUniqueId()), wand);
                visuals.updateBars(player, session, context, slow);
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.WARNING, "Editor refresh failed for " + player.getName(), error);
            }
        }

        // selections of players without a session are drawn while they hold the wand
        for (Map.Entry<UUID, Selection> entry : selections.entrySet()) {
            if (sessions.containsKey(entry.getKey())) continue;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && tools.of(player.getInventory().getItemInMainHand()) == EditorTools.Tool.WAND) {
                visuals.drawSelection(player, entry.getValue());
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // Hotbar tool handling
    // ----------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.PHYSICAL) return;
        Player player = event.getPlayer();
        EditorTools.Tool tool = tools.of(event.getItem());
        if (tool == null) return;

        // The offhand copy of the event is cancelled, so each click acts only once, through the
        // main hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            event.setCancelled(true); // a tool in the offhand does nothing
            return;
        }
        EditorSession session = session(player);
        // While testing, the event is neither denied nor acted on.
        if (session != null && session.testing) return; // the tools hang on the hotbar during the test
        event.setUseInteractedBlock(Event.Result.DENY); // no sign editing, no door opening
        event.setUseItemInHand(Event.Result.DENY);      // no blocks placed with the wand

        int tick = Platform.get().currentTick();
        Integer previous = lastInteract.put(player.getUniqueId(), tick);
        // A click within 3 ticks of the previous one counts as a duplicate. The tick is recorded
        // even for dropped events, so clicks repeated quickly keep extending the window.
        boolean debounced = previous != null && tick - previous < 3;
        // Left clicks on a block are never debounced, so setting corner 1 always goes through.
        // Every other action inside the window is dropped.
        if (debounced && event.getAction() != Action.LEFT_CLICK_BLOCK) return; // duplicate of the same click

        // The permission is checked after the debounce, so clicks without permission still update
        // the last click tick.
        if (!player.hasPermission("ecos.admin.setup")) return;

        // Outside a session, only the wand works, and it only works on selections. Any other tool
        // is a leftover, and the whole toolset is removed.
        if (session == null && tool != EditorTools.Tool.WAND) {
            tools.removeTools(player, false);
            plugin.msg().send(player, "editor.not-editing");
            return;
        }

        Action action = event.getAction();
        Block target = event.getClickedBlock();
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        boolean shift = player.isSneaking();

        switch (tool) {
            case WAND -> {
                if (action == Action.LEFT_CLICK_BLOCK && target != null) {
                    setPos(player, 1, target.getX(), target.getY(), target.getZ());
                } else if (action == Action.LEFT_CLICK_AIR && shift) {
                    clearSelection(player);
                } else if (action == Action.RIGHT_CLICK_BLOCK && target != null && shift) {
                    if (session == null) {
                        plugin.msg().send(player, "editor.not-editing");
                    } else {
                        menus.openElementMenu(player, session, target);
                    }
                } else if (action == Action.RIGHT_CLICK_BLOCK && target != null) {
                    setPos(player, 2, target.getX(), target.getY(), target.getZ());
                } else if (action == Action.RIGHT_CLICK_AIR) {
                    if (session == null) {
                        plugin.msg().send(player, "editor.not-editing");
                    } else {
                        actions.checklist(player, session);
                    }
                }
            }
            case SPAWN -> { if (right) actions.addSpawn(player, session, null); }
            case INPUT -> {
                if (right && target != null) actions.addInput(player, session, target, null);
                else if (right) plugin.msg().send(player, "editor.element.look-at-block");
            }
            case DOOR -> { if (right) actions.addDoor(player, session); }
            case ZONE -> { if (right) menus.openZoneMenu(player, session); }
            case TEST -> { if (right) actions.test(player, session, null, 0); }
            case CHECKLIST -> { if (right) actions.checklist(player, session); }
            case SAVE -> {
                if (right && shift) actions.cancel(player, session);
                else if (right) save(player, session);
            }
            default -> { }
        }
    }

    /** Blocks the tools from doing anything in the world - the editor hotbar is not a block tool. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (tools.of(event.getPlayer().getInventory().getItemInMainHand()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (tools.of(event.getItemInHand()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (tools.of(event.getItemDrop().getItemStack()) == null) return;
        // Dropping is allowed freely during a test. Outside a test the drop is cancelled while
        // editing, or the dropped item is deleted when there is no session.
        EditorSession session = session(event.getPlayer());
        if (session != null && !session.testing) {
            event.setCancelled(true); // only during a test may the hotbar be tidied by hand
        } else if (session == null) {
            event.getItemDrop().remove(); // a leftover of a dead session is not worth saving
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (tools.of(event.getMainHandItem()) == null && tools.of(event.getOffHandItem()) == null) return;
        EditorSession session = session(event.getPlayer());
        // Swapping a tool into or out of the offhand is blocked only while editing, not during a
        // test.
        if (session != null && !session.testing) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        EditorSession session = session(player);
        if (session == null || session.testing) return; // during a test the hotbar may be tidied up

        // the player's own inventory (top view CRAFTING or CREATIVE) and the editor menus are exempt
        if (event.getView().getTopInventory().getType() == InventoryType.CRAFTING) return;
        if (event.getView().getTopInventory().getType() == InventoryType.CREATIVE) return;
        // Editor menus handle their own clicks, so they are not cancelled here.
        if (event.getView().getTopInventory().getHolder() instanceof EditorMenus.Menu) return;

        ItemStack clicked = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        // getHotbarButton is -1 unless a number key was used. A number-key swap that would pull a
        // tool out of the hotbar is blocked as well.
        boolean hotbarSwap = event.getHotbarButton() >= 0 && tools.of(player.getInventory().getItem(event.getHotbarButton())) != null;

        if (tools.of(clicked) != null || tools.of(cursor) != null || hotbarSwap) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        EditorSession session = session(player);
        if (session == null || session.testing) return;
        if (event.getView().getTopInventory().getType() == InventoryType.CRAFTING) return;
        if (event.getView().getTopInventory().getType() == InventoryType.CREATIVE) return;
        // Only the item being dragged is checked. A drag of a tool over any inventory other than
        // the player's own is cancelled.
        if (tools.of(event.getOldCursor()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Selections and click timestamps are per connection and are dropped on quit. That may let
        // the task stop.
        selections.remove(player.getUniqueId());
        lastInteract.remove(player.getUniqueId());
        EditorSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            stopTaskIfIdle();
            return;
        }
        // an unsaved draft does not survive a disconnect; say so in the log
        if (session.changed) {
            plugin.getLogger().info(player.getName() + " left while editing arena " + session.arenaId()
                    + "; unsaved changes were discarded.");
        }
        // the test save has to go too, or a draft the admin never saved stays live in the lobby
        if (!session.testing) revert(session);
        // During a test the inventory is not restored here, so the stored copy stays for
        // restorePending.
        end(player, session, !session.testing);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // a few ticks later, once the player has fully joined
        Bukkit.getScheduler().runTaskLater(plugin, () -> restorePending(player), 3L);
    }
}
