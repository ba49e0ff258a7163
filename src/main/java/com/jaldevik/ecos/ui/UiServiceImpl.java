/*
 * Drives the players' UI from a one-tick timer and from game and player events. Each timer run
 * bumps a counter that spaces out the redraws, and the redraw flag forces every cadence on the
 * next run. The same run syncs the hotbar kit of every online player. Game events feed the
 * per-game HUD track with paradox counts and announced doors, and they queue titles and action bar
 * messages. Every click path, from interacts to inventory clicks, drags, drops and hand swaps,
 * keeps tagged kit items fixed as buttons, and quit and leave clear the per-player state the
 * helpers hold.
 */
package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosDoorChangeEvent;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.api.event.EcosGameStateEvent;
import com.jaldevik.ecos.api.event.EcosParadoxEvent;
import com.jaldevik.ecos.api.event.EcosPlayerLeaveGameEvent;
import com.jaldevik.ecos.body.EchoAppearanceImpl;
import com.jaldevik.ecos.body.ViewerPrefs;
import com.jaldevik.ecos.game.EndReason;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameImpl;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.LeaveReason;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.Paradox;
import com.jaldevik.ecos.replay.ParadoxKind;
import com.jaldevik.ecos.replay.ParadoxOutcome;
import com.jaldevik.ecos.ui.menu.Menu;
import com.jaldevik.ecos.ui.menu.Menus;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.scheduler.BukkitTask;

/**
 * The UI service: the HUD tick, round titles, hotbar kits and their clicks, menu clicks, join
 * signs, the results buttons, parties and the admin welcome screen.
 *
 * <p>The only user of {@link Hud}, {@link Sidebar}, {@link JoinSigns}, {@link UiItems},
 * {@link ResultsView} and {@link Parties}. The helpers are built with the service, so its getters
 * work before {@link #start()}; files, listeners and the timer start there.</p>
 */
public final class UiServiceImpl implements UiService, Listener {

    /** Redraw cadences in ticks; the boss bar and the event queue are drawn every tick. */
    private static final int SIDEBAR_TICKS = 10;
    /**
     * Cadences count timer runs; at 20 ticks a second the action bar redraws once a second and the
     * signs every two seconds.
     */
    private static final int ACTION_TICKS = 20;
    private static final int SIGN_TICKS = 40;
    /** Spectator route maps, at the cadence of the players' own. */
    private static final int ROUTE_TICKS = 10;

    private final EcosPlugin plugin;
    private final Hud hud;
    private final UiItems items;
    private final JoinSigns signs;
    private final ResultsView results;
    private final Parties parties = new Parties();

    /** The index of the player each spectator's cycle item went to last. */
    private final Map<UUID, Integer> cycled = new HashMap<>();

    /**
     * Null before start and after shutdown.
     */
    private BukkitTask task;
    /**
     * The service's own count of timer runs since start, used only for the cadences; now() gives
     * the platform tick instead.
     */
    private long ticks;
    /** Set by a reload or a language change: the next tick redraws everything. */
    private boolean redraw;

    public UiServiceImpl(EcosPlugin plugin) {
        this.plugin = plugin;
        this.hud = new Hud(plugin);
        this.items = new UiItems(plugin);
        this.signs = new JoinSigns(plugin);
        this.results = new ResultsView(plugin);
    }

    /** The tick clock of the HUD, the countdowns and the action bar holds; 0 without a platform. */
    public static long now() {
        // Without a platform every countdown and hold is measured from 0.
        Platform platform = Platform.get();
        return platform == null ? 0L : platform.currentTick();
    }

    // ----- lifecycle

    @Override
    public void start() {
        // Signs load before the listeners register, so sign events find the registry filled; the
        // timer waits one tick, then runs every tick.
        signs.load();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    @Override
    public void reload() {
        // Reload only sets the flag; the redraw itself waits for the next timer run.
        signs.load();
        redraw = true;
    }

    @Override
    public void shutdown() {
        // The null check lets shutdown run before start, or twice, without failing.
        if (task != null) {
            task.cancel();
            task = null;
        }
        hud.clearAll();
        Sidebar.hideAll();
        // Kit items never outlive the plugin in an inventory.
        for (Player player : Bukkit.getOnlinePlayers()) items.forget(player);
        // Listeners go last, after the HUD, the sidebars and the kit items are gone.
        HandlerList.unregisterAll(this);
    }

    private void tick() {
        ticks++;
        // The flag is read and cleared before drawing, so a flag set during this run applies to
        // the next one.
        boolean all = redraw;
        redraw = false;
        // The second argument forces the sidebar and the third the action bar. Example: on run 30
        // the sidebar is due (30 % 10 is 0) but the action bar is not (30 % 20 is 10); on run 40
        // both are due.
        hud.refresh(now(), all || ticks % SIDEBAR_TICKS == 0, all || ticks % ACTION_TICKS == 0);
        // Every online player, so a kit is also stripped from someone no longer in a game.
        for (Player player : Bukkit.getOnlinePlayers()) syncKit(player);
        if (all || ticks % SIGN_TICKS == 0) signs.refresh();
        // Route maps keep their own cadence, and the redraw flag does not force them.
        if (ticks % ROUTE_TICKS == 0) drawRoutes();
    }

    private void syncKit(Player player) {
        Game game = plugin.games().gameOf(player);
        // The member is null for players outside a game; items.sync then decides which kit, if
        // any, they keep.
        items.sync(player, game, member(game, player.getUniqueId()));
    }

    /** A player's place in a game, spectators included; null when they are not in it. */
    private static Participant member(Game game, UUID id) {
        if (game == null) return null;
        // GameImpl's member lookup is used where available; other Game types fall back to
        // participant.
        return game instanceof GameImpl impl ? impl.member(id) : game.participant(id);
    }

    /** The route maps of every echo, for spectators who turned them on with their routes item. */
    private void drawRoutes() {
        // Route maps need EchoAppearanceImpl, and any other appearance draws none.
        if (!(plugin.appearance() instanceof EchoAppearanceImpl appearance)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Game game = plugin.games().gameOf(player);
            Participant member = member(game, player.getUniqueId());
            // Drawn only for spectators of a live round that has echoes and a runtime, and only if
            // they turned the routes flag on; the flag defaults to off.
            if (member == null || member.state() != ParticipantState.SPECTATING
                    || game.state() != GameState.ROUND_LIVE || game.echoes() == null || game.runtime() == null
                    || !plugin.settings().flag(player.getUniqueId(), PlayerSettings.SPECTATOR_ROUTES, false)) continue;
            // The runtime is held in a local for the lambda, which maps arena coordinates to world
            // ones with yaw and pitch 0.
            ArenaRuntime runtime = game.runtime();
            // The echoes are copied into a new list before drawing.
            appearance.drawRouteMap(player, ViewerPrefs.of(plugin.settings(), player),
                    new ArrayList<>(game.echoes().echoes()), (x, y, z) -> runtime.toWorld(x, y, z, 0f, 0f));
        }
    }

    // ----- UiService

    @Override
    public void actionBar(Player player, ActionPriority priority, Component component, int ticks) {
        // Callers pass ticks; 0 or less means the configured event length.
        hud.push(player, priority, component, ticks, now());
    }

    @Override
    public void refresh(Player player) {
        // Clearing lastState forces this player's sidebar and action bar on the next draw. The
        // refresh that follows is the same one the timer runs, with nothing forced for anyone
        // else.
        Hud.View view = hud.existingView(player.getUniqueId());
        // A forgotten state makes the next draw redo the sidebar and the action bar.
        if (view != null) view.lastState = null;
        hud.refresh(now(), false, false);
        // The kit is forgotten first, so syncKit rebuilds it from scratch instead of keeping what
        // the player had.
        items.forget(player);
        syncKit(player);
    }

    @Override
    public List<UUID> partyOf(UUID player) {
        return parties.membersOf(player);
    }

    @Override
    public boolean registerSign(Block block, String arenaId) {
        return signs.register(block, arenaId);
    }

    @Override
    public void openMainMenu(Player player) {
        Menus.main(plugin, player).open(player);
    }

    @Override
    public void openStatsMenu(Player player, UUID target, String name) {
        Menus.stats(plugin, player, target, name);
    }

    // ----- commands and dev previews

    public int signCount() {
        return signs.count();
    }

    /** [0] the boss bar text, [1] the action bar text, then the sidebar lines; two blanks without a HUD. */
    public List<String> hudText(UUID player) {
        Hud.View view = hud.existingView(player);
        List<String> out = new ArrayList<>();
        // Example: a HUD with three sidebar lines gives five entries, and no HUD gives two empty
        // strings.
        out.add(view == null ? "" : view.barText);
        out.add(view == null ? "" : view.actionText);
        if (view != null) out.addAll(view.sidebarText);
        return out;
    }

    /** The kit the player was given, lowercase. */
    public String kitOf(UUID player) {
        // wantedKit gives the kit the player's state asks for, so the two can differ between
        // syncs.
        return items.kitOf(player).name().toLowerCase(Locale.ROOT);
    }

    /** The kit the player's state asks for, lowercase. */
    public String wantedKit(Player player) {
        Game game = plugin.games().gameOf(player);
        return UiItems.kitFor(game, member(game, player.getUniqueId())).name().toLowerCase(Locale.ROOT);
    }

    /** Gives a kit by name: lobby, spectator or plan; anything else strips the kit items. */
    public void giveKit(Player player, String kit) {
        // Tagged items are removed first for every name, so a known kit replaces the current one
        // instead of adding to it.
        items.removeTagged(player);
        switch (kit) {
            case "lobby" -> items.giveLobby(player, plugin.games().gameOf(player));
            case "spectator" -> items.giveSpectator(player);
            case "plan" -> items.givePlan(player);
            default -> { }
        }
    }

    /** {arena, mode} of the game the player was last in, or null; the mode may be null. */
    public String[] lastGame(UUID player) {
        ResultsView.Last last = results.lastOf(player);
        return last == null ? null : new String[] {last.arena(), last.mode()};
    }

    public Parties parties() {
        return parties;
    }

    /** The admin welcome and setup screen; shown once on an admin's first join, and by /ecos admin. */
    public void sendWelcome(Player player) {
        // The arena count feeds both the screen and the no-arenas hint below.
        int arenas = plugin.arenas().all().size();
        plugin.msg().sendRaw(player, "welcome.screen", "player", player.getName(),
                "version", plugin.platform().pluginVersion(), "language", plugin.msg().language(),
                "languages", String.join(", ", plugin.msg().languages()), "arenas", arenas,
                "signs", signs.count());
        if (arenas == 0) plugin.msg().sendRaw(player, "welcome.no-arenas");
        // Marked as seen after sending, whether from the join task or the command, so onJoin's
        // check skips later joins.
        plugin.settings().set(player.getUniqueId(), PlayerSettings.WELCOME_SEEN, "true");
    }

    /**
     * Writes the server language to config.yml, the key Msg reads, and redraws what shows it.
     * False when config.yml did not load, since it is then never saved.
     */
    public boolean setServerLanguage(String code) {
        if (!plugin.isConfigLoadedOk()) return false;
        plugin.getConfig().set("language", code);
        plugin.saveConfig();
        // Msg reloads after the save so it reads the new language; the signs redraw now and
        // everything else on the next timer run, through the flag.
        plugin.msg().reload();
        signs.refresh();
        redraw = true;
        return true;
    }

    /** /ecos sign: registers the sign the player looks at for a target (menu, a mode or an arena). */
    public void signLookedAt(Player player, String target) {
        // Only a block within five blocks along the player's line of sight counts; null means
        // nothing is there.
        Block block = player.getTargetBlockExact(5);
        if (block == null || !Tag.ALL_SIGNS.isTagged(block.getType())) {
            plugin.msg().send(player, "command.sign.look-at-sign");
            return;
        }
        // parse turns the typed text into a target, or null when it names nothing known.
        String parsed = signs.parse(target);
        if (parsed == null) {
            plugin.msg().send(player, "command.sign.unknown-target", "target", target);
            return;
        }
        // A false result is reported to the player as a broken sign file.
        if (!signs.register(block, parsed)) {
            plugin.msg().send(player, "command.sign.file-broken");
            return;
        }
        plugin.msg().send(player, "command.sign.created", "target", parsed);
    }

    /** What a player sees at the end of a game, for the dev preview. */
    public void previewResults(Player player, GameResult result, String arenaId) {
        // Only the result's mode id is used.
        results.sendButtons(player, arenaId, result.modeId());
    }

    // ----- game events

    @EventHandler(priority = EventPriority.MONITOR)
    public void onState(EcosGameStateEvent event) {
        Game game = event.getGame();
        GameState to = event.getTo();
        // The HUD hears of every state change, while the rest of this handler acts only on three
        // states.
        hud.stateChanged(game, to);
        // The paradoxes of a player are counted per round.
        if (to == GameState.ROUND_INTRO) hud.track(game).paradoxes.clear();
        if (to != GameState.ROUND_INTRO && to != GameState.ROUND_END && to != GameState.FINAL_REPLAY) return;
        // The round is the last when a round count is set and reached. Example: with 3 rounds,
        // round 3 is the last; with 0 rounds no round is.
        boolean last = game.rounds() > 0 && game.round() >= game.rounds();
        for (Participant participant : GameInfo.online(game)) {
            Player player = participant.player();
            // The HUD set, plus the takes that replay this round and the paradoxes of the round.
            Object[] values = with(values(player, game, participant),
                    "my_echoes", Hud.activeEchoes(game, participant.uuid()),
                    "paradoxes", hud.paradoxesOf(game, participant.uuid()));
            // ROUND_INTRO shows a title and a subtitle, chosen by whether this is the last round;
            // ROUND_END shows only a title and FINAL_REPLAY only a subtitle.
            switch (to) {
                case ROUND_INTRO -> plugin.msg().showTitle(player, last ? "bossbar.titles.last" : "bossbar.titles.round",
                        last ? "bossbar.titles.last-sub" : "bossbar.titles.echoes", 5, 40, 10, values);
                case ROUND_END -> plugin.msg().showTitle(player, "bossbar.titles.cut", null, 0, 15, 5, values);
                default -> plugin.msg().showTitle(player, null, "bossbar.titles.replay", 5, 50, 10, values);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onParadox(EcosParadoxEvent event) {
        Game game = event.getGame();
        Paradox paradox = event.getParadox();
        // A paradox without an echo is ignored entirely, so it is not counted either.
        if (paradox == null || paradox.echo() == null) return;
        Hud.Track track = hud.track(game);
        // Counted per echo owner: the first paradox puts 1 and each later one adds 1.
        track.paradoxes.merge(paradox.echo().owner(), 1, Integer::sum);
        track.paradoxesTotal++;
        // Only a paradox that freezes or collapses an echo shows; echo kills are announced by the mode.
        if (event.getOutcome() != ParadoxOutcome.FREEZE && event.getOutcome() != ParadoxOutcome.COLLAPSE
                || paradox.kind() == ParadoxKind.KILLED) return;
        // Reached only for FREEZE or COLLAPSE outcomes of kinds other than KILLED, since && binds
        // tighter than || in the filter above. The counting happens before the filter, so
        // paradoxes that show nothing are still counted.
        String key = "actionbar.paradox." + paradox.kind().key();
        for (Participant participant : GameInfo.online(game)) {
            Player player = participant.player();
            // A length of 0 means the configured event length, as in actionBar.
            hud.push(player, ActionPriority.PARADOX,
                    plugin.msg().component(player, key, values(player, game, participant)), 0, now());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDoor(EcosDoorChangeEvent event) {
        Game game = event.getGame();
        // Each door is announced once per round, when it first opens during play.
        if (!event.isOpen() || game.state() != GameState.ROUND_LIVE
                || !hud.track(game).doorsAnnounced.add(event.getDoorId())) return;
        // Thanks to short-circuiting, a door is added to doorsAnnounced only when it opens during
        // a live round; a false add, for a door already there, skips the announcement.
        for (Participant participant : GameInfo.online(game)) {
            Player player = participant.player();
            hud.push(player, ActionPriority.EVENT, plugin.msg().component(player, "actionbar.door-open",
                    with(values(player, game, participant), "door", event.getDoorId())), 0, now());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(EcosGameEndEvent event) {
        Game game = event.getGame();
        // Only games the mode finished get result buttons or a remembered last game, and test
        // games never do.
        if (event.getReason() != EndReason.MODE_FINISHED || game.test()) return;
        String arena = game.arena().id();
        for (Participant participant : GameInfo.online(game)) {
            Player player = participant.player();
            // The last game is remembered at once, while the buttons wait for the next tick.
            results.remember(player.getUniqueId(), arena, game.modeId());
            // A tick later, so the buttons come after the mode's own result lines.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have quit by then.
                if (player.isOnline()) results.sendButtons(player, arena, game.modeId());
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLeave(EcosPlayerLeaveGameEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        Game game = event.getGame();
        // Leaving also records the last game, so lastGame works for players who left before the
        // end; test games are left out.
        if (game != null && !game.test()) results.remember(player.getUniqueId(), game.arena().id(), game.modeId());
        // Clears the HUD with the player at hand, whereas onQuit passes null.
        hud.clear(player, player.getUniqueId());
        items.forget(player);
    }

    /** The HUD placeholders of a participant; none when the game cannot provide them. */
    private Object[] values(Player player, Game game, Participant participant) {
        try {
            // Any RuntimeException from the HUD yields an empty array, so the message still goes
            // out with only the extra pairs added by with.
            return hud.values(player, game, participant, hud.track(game), now());
        } catch (RuntimeException e) {
            return new Object[0];
        }
    }

    private static Object[] with(Object[] base, Object... extra) {
        // Example: a base of 4 values and 2 extras give a 6-entry array with the extras at indexes
        // 4 and 5.
        Object[] merged = Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, merged, base.length, extra.length);
        return merged;
    }

    // ----- players

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only admins get the welcome screen.
        if (!player.hasPermission("ecos.admin")) return;
        // A moment after joining, so the screen is not lost among the join messages.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // After 40 ticks the player must still be online and must not have seen the screen;
            // the flag defaults to unseen.
            if (player.isOnline() && !plugin.settings().flag(player.getUniqueId(), PlayerSettings.WELCOME_SEEN, false)) {
                sendWelcome(player);
            }
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // quit returns the party the player was in, or null, and the other members who are online
        // are told.
        Parties.Party party = parties.quit(id);
        if (party != null) {
            for (UUID member : party.members()) {
                // The quitter is skipped, and Bukkit.getPlayer gives null for anyone offline.
                Player online = member.equals(id) ? null : Bukkit.getPlayer(member);
                if (online != null) plugin.msg().send(online, "party.member-left", "player", player.getName());
            }
        }
        // Every per-player record in the helpers and in cycled is dropped, so nothing carries over
        // to the next session.
        hud.clear(null, id);
        hud.forgetBest(id);
        results.forget(id);
        items.forget(player);
        cycled.remove(id);
    }

    // ----- join signs

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Platform platform = plugin.platform();
        // The first line, stripped of formatting, trimmed and lowercased, must be one of the sign
        // tags; any other sign is left alone.
        String tag = Msg.strip(GameInfo.plain(platform.line(event, 0))).trim().toLowerCase(Locale.ROOT);
        if (!signs.tags().contains(tag)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("ecos.sign.create")) {
            plugin.msg().send(player, "command.no-permission");
            return;
        }
        // The second line names the target and goes through parse.
        String line = GameInfo.plain(platform.line(event, 1)).trim();
        String target = signs.parse(line);
        if (target == null) {
            plugin.msg().send(player, "command.sign.unknown-target", "target", line);
            return;
        }
        if (!signs.fileOk()) {
            plugin.msg().send(player, "command.sign.file-broken");
            return;
        }
        // The live lines go into the event now; the sign is registered a tick later, or the
        // event would write its lines over the drawn ones.
        List<Component> lines = signs.firstLines(target);
        for (int i = 0; i < lines.size(); i++) platform.line(event, i, lines.get(i));
        Block block = event.getBlock();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The created message is sent only when registration succeeds.
            if (signs.register(block, target)) plugin.msg().send(player, "command.sign.created", "target", target);
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Only registered join signs are guarded, and other blocks break as usual.
        if (signs.targetOf(event.getBlock()) == null) return;
        Player player = event.getPlayer();
        // Only sign makers may take a join sign down.
        if (!player.hasPermission("ecos.sign.create")) {
            event.setCancelled(true);
            return;
        }
        // Removed from the registry only once the permission check lets the break through.
        signs.remove(event.getBlock());
        plugin.msg().send(player, "command.sign.removed");
    }

    // ----- clicks: kit items, join signs and menus

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // PHYSICAL actions, such as stepping on a pressure plate, are ignored.
        if (event.getAction() == Action.PHYSICAL) return;
        Player player = event.getPlayer();
        // actionOf is null for any item that is not a kit item.
        String action = items.actionOf(event.getItem());
        if (action != null) {
            // Kit items are buttons: never placed, used or eaten. The offhand copy only cancels.
            event.setCancelled(true);
            // Only a right click with the main hand runs the button; other clicks are only
            // cancelled.
            if (event.getHand() == EquipmentSlot.HAND
                    && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
                useKitItem(player, action);
            }
            return;
        }
        // A join sign is used only by a main-hand right click on the block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        String target = signs.targetOf(event.getClickedBlock());
        if (target == null) return;
        event.setCancelled(true);
        signs.use(player, target);
    }

    private void useKitItem(Player player, String action) {
        Game game = plugin.games().gameOf(player);
        // Every kit button plays the click sound, and the second argument is its fallback spec.
        plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
        switch (action) {
            case UiItems.READY -> plugin.games().toggleReady(player);
            case UiItems.LEAVE -> plugin.games().leave(player, LeaveReason.COMMAND);
            case UiItems.SELECTOR -> openMainMenu(player);
            case UiItems.GUIDE -> guide(player, game);
            case UiItems.FOLLOW -> {
                if (game != null) Menus.follow(plugin, player, game).open(player);
            }
            case UiItems.CYCLE -> cycle(player, game);
            case UiItems.ROUTES -> {
                UUID id = player.getUniqueId();
                // Toggles the routes flag, which is stored as text; it defaults to off, so the
                // first use turns the maps on.
                boolean on = !plugin.settings().flag(id, PlayerSettings.SPECTATOR_ROUTES, false);
                plugin.settings().set(id, PlayerSettings.SPECTATOR_ROUTES, Boolean.toString(on));
                plugin.msg().actionBar(player, on ? "spectate.routes-on" : "spectate.routes-off");
            }
            default -> { }
        }
    }

    /** The guide book of the game's mode, one list entry per page. */
    private void guide(Player player, Game game) {
        // Without a game the heist guide is shown, and a mode with no guide pages opens nothing.
        List<Component> pages = plugin.msg().components(player, "guide." + (game == null ? "heist" : game.modeId()));
        if (pages.isEmpty()) return;
        plugin.platform().openBook(player, Book.book(plugin.msg().component(player, "guide.title"),
                Component.text("EchoLoop"), pages));
    }

    /** Takes a spectator to the next player still in play, in turn. */
    private void cycle(Player player, Game game) {
        // The targets are rebuilt on every use from online participants still playing, leaving out
        // the user.
        if (game == null) return;
        List<Player> targets = new ArrayList<>();
        for (Participant participant : GameInfo.online(game)) {
            if (participant.state() == ParticipantState.PLAYING && !participant.player().equals(player)) {
                targets.add(participant.player());
            }
        }
        if (targets.isEmpty()) {
            plugin.msg().actionBar(player, "menu.follow.empty");
            return;
        }
        // The stored index starts at -1, so the first use picks target 0. Example: with 3 targets
        // and a last index of 2, the next is 0. The modulo keeps the index in range when the list
        // shrinks, though it may then land on a different player.
        int next = (cycled.getOrDefault(player.getUniqueId(), -1) + 1) % targets.size();
        cycled.put(player.getUniqueId(), next);
        Player target = targets.get(next);
        // Above the target, like following from the menu.
        player.teleport(target.getLocation().clone().add(0, 1.5, 0));
        plugin.msg().actionBar(player, "menu.follow.player", "player", target.getName());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        // Only clicks by players are handled.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A menu is recognised by the holder of the top inventory.
        if (event.getView().getTopInventory().getHolder() instanceof Menu menu) {
            // Every click is cancelled while a menu is open, including clicks in the player's own inventory.
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // Only raw slots inside the menu's own inventory map to an action; clicks in the
            // player's inventory or outside the window get none.
            Menu.Action action = slot >= 0 && slot < menu.getInventory().getSize() ? menu.actionAt(slot) : null;
            if (action == null) return;
            ClickType click = event.getClick();
            // On the next tick: an action may close or replace the open inventory.
            Bukkit.getScheduler().runTask(plugin, () -> action.click(player, click));
            return;
        }
        // Kit items stay where they were given, number-key swaps included.
        boolean hotbarSwap = event.getHotbarButton() >= 0
                && items.actionOf(player.getInventory().getItem(event.getHotbarButton())) != null;
        // A kit item under the click, on the cursor or in the swap slot blocks the click.
        if (items.actionOf(event.getCurrentItem()) != null || items.actionOf(event.getCursor()) != null || hotbarSwap) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        // A drag is cancelled while a menu is open, or when a kit item is being dragged.
        if (event.getView().getTopInventory().getHolder() instanceof Menu || items.actionOf(event.getOldCursor()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // A kit item can never be dropped.
        if (items.actionOf(event.getItemDrop().getItemStack()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // Kit items never move between hands.
        if (items.actionOf(event.getMainHandItem()) != null || items.actionOf(event.getOffHandItem()) != null) {
            event.setCancelled(true);
        }
    }
}
