/*
 * Builds the player menus: the main screen, a paged arena list per mode, stats, settings and a
 * spectator follow list. Labels come from plugin message paths through text and lore with
 * name/value token pairs. Click actions are lambdas that usually play the click sound and then
 * open another freshly built menu, run an ecos command, or join a game. Menus are rebuilt rather
 * than updated in place. The one exception is arena cards, whose best time arrives asynchronously
 * and is written into the slot only if that same Menu is still open. Stats also load
 * asynchronously, and their screen opens only once loading completes.
 */
package com.jaldevik.ecos.ui.menu;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.stats.PlayerStats;
import com.jaldevik.ecos.ui.GameInfo;
import com.jaldevik.ecos.ui.PlayerSettings;
import com.jaldevik.ecos.ui.UiFormat;
import com.jaldevik.ecos.util.Compat;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Строитель всех меню игрока.
 * <p>
 * Звук и текстовые подписи берутся из сообщений плагина; здесь фиксируется
 * только действие, которое должно быть выполнено после клика.
 */
public final class Menus {

    /** Количество арен на постраничной витрине одного режима. */
    private static final int ARENAS_PER_PAGE = 45;

    private Menus() {
    }

    /**
     * Fetches the raw message for this player with the token pairs and colors it into one
     * component.
     */
    private static Component text(EcosPlugin plugin, Player player, String path, Object... tokens) {
        return Msg.color(plugin.msg().raw(player, path, tokens));
    }

    /**
     * Multi-line variant of the lookup; Menu.lore turns a lone empty line into no lore at all.
     */
    private static List<Component> lore(EcosPlugin plugin, Player player, String path, Object... tokens) {
        return Menu.lore(plugin.msg().list(player, path, tokens));
    }

    /**
     * Plays the menu-click sound through the message service; most click handlers call this before
     * doing anything else.
     */
    private static void click(EcosPlugin plugin, Player player) {
        plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
    }

    /** Режим считается включённым по конфигу и реально зарегистрированным. */
    private static boolean modeEnabled(EcosPlugin plugin, String id) {
        // A missing config key counts as enabled, so only an explicit false or an unregistered
        // mode turns a mode off.
        return plugin.getConfig().getBoolean("modes." + id + ".enabled", true)
                && plugin.modes().get(id) != null;
    }

    // ------------------------------------------------------------------
    // Главное
    // ------------------------------------------------------------------

    public static Menu main(EcosPlugin plugin, Player player) {
        // Three-row menu. Slots 11 and 13 hold the first two entries of GameInfo.MODES, and any
        // further mode gets no slot.
        Menu menu = new Menu("main", 3, text(plugin, player, "menu.main.title"));

        int[] slots = {11, 13};
        for (int index = 0; index < GameInfo.MODES.size() && index < slots.length; index++) {
            String id = GameInfo.MODES.get(index);
            // The handler checks enabled state and permission again at click time, because the
            // icon reflects the state from when the menu was built.
            menu.set(slots[index], modeItem(plugin, player, id), (clicker, clickType) -> {
                click(plugin, clicker);
                if (!modeEnabled(plugin, id) || !clicker.hasPermission("ecos.mode." + id)) {
                    plugin.msg().send(clicker, "menu.main.mode-locked-message",
                            "mode", GameInfo.modeName(plugin, clicker, id));
                    return;
                }
                // Shift-клик или ПКМ открывает список арен вместо быстрого входа.
                if (clickType.isRightClick() || clickType.isShiftClick()) {
                    arenas(plugin, clicker, id, 1).open(clicker);
                } else {
                    // A plain left click passes the mode id to join, while arena cards pass an
                    // arena id to the same method.
                    clicker.closeInventory();
                    plugin.games().join(clicker, id);
                }
            });
        }

        menu.set(15, Menu.item(Material.IRON_DOOR, text(plugin, player, "menu.main.tutorial.name"),
                lore(plugin, player, "menu.main.tutorial.lore")),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    clicker.closeInventory();
                    // Tutorial, like top below, is handed to the plugin's own command, run as the
                    // clicker.
                    clicker.performCommand("ecos tutorial");
                });

        // The player's own head; clicking it loads the player's own stats.
        menu.set(19, head(player, player,
                        text(plugin, player, "menu.main.stats.name"),
                        lore(plugin, player, "menu.main.stats.lore")),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    // The menu is not closed here, because stats opens its screen only after the
                    // asynchronous load finishes.
                    stats(plugin, clicker, clicker.getUniqueId(), clicker.getName());
                });

        // The top button is added only when a command handler exists and knows a top subcommand;
        // otherwise slot 21 gets the filler pane.
        if (plugin.command() != null && plugin.command().find("top") != null) {
            menu.set(21, Menu.item(Material.GOLDEN_HELMET, text(plugin, player, "menu.main.top.name"),
                    lore(plugin, player, "menu.main.top.lore")),
                    (clicker, clickType) -> {
                        click(plugin, clicker);
                        clicker.closeInventory();
                        clicker.performCommand("ecos top");
                    });
        }

        menu.set(23, Menu.item(Material.COMPARATOR, text(plugin, player, "menu.main.settings.name"),
                lore(plugin, player, "menu.main.settings.lore")),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    settings(plugin, clicker).open(clicker);
                });

        menu.set(25, Menu.item(Material.RED_BED, text(plugin, player, "menu.close"), List.of()),
                (clicker, clickType) -> clicker.closeInventory());

        // Fill runs last so the gray panes only cover slots nothing above has claimed.
        menu.fill(Material.GRAY_STAINED_GLASS_PANE);
        return menu;
    }

    /** Иконка режима; недоступные режимы остаются на витрине, но не принимаются. */
    private static ItemStack modeItem(EcosPlugin plugin, Player player, String id) {
        // Uses the same two checks as the click handler in main, so a barrier icon matches a click
        // that would be refused when the menu was built.
        boolean unlocked = modeEnabled(plugin, id) && player.hasPermission("ecos.mode." + id);
        int playable = plugin.arenas().playable(id).size();
        // Config defaults when keys are missing: min 1, max 4, rounds 5, round-seconds 40.
        Object[] tokens = {
                "mode", GameInfo.modeName(plugin, player, id),
                "arenas", playable,
                "playing", GameInfo.playing(plugin, id),
                "min", plugin.getConfig().getInt("modes." + id + ".min-players", 1),
                "max", plugin.getConfig().getInt("modes." + id + ".max-players", 4),
                "rounds", plugin.getConfig().getInt("modes." + id + ".rounds", 5),
                "seconds", plugin.getConfig().getInt("modes." + id + ".round-seconds", 40)
        };
        // A locked mode keeps its name but shows a barrier and the shared locked lore instead of
        // its own lore and footer.
        if (!unlocked) {
            return Menu.item(Material.BARRIER,
                    text(plugin, player, "menu.main.mode." + id + ".name", tokens),
                    lore(plugin, player, "menu.main.mode-locked", tokens));
        }
        // The configured icon comes first; when it does not resolve, war falls back to an iron
        // sword and any other mode to a gold block.
        Material material = Compat.itemMaterial(
                plugin.getConfig().getString("menu.mode-icons." + id),
                id.equals("war") ? Material.IRON_SWORD : Material.GOLD_BLOCK);
        // The lore is the mode's own lines followed by the shared footer, both filled from the
        // same tokens.
        List<Component> loreLines = new ArrayList<>(lore(plugin, player,
                "menu.main.mode." + id + ".lore", tokens));
        loreLines.addAll(lore(plugin, player, "menu.main.mode-footer", tokens));
        return Menu.item(material,
                text(plugin, player, "menu.main.mode." + id + ".name", tokens), loreLines);
    }

    // ------------------------------------------------------------------
    // Витрина арен
    // ------------------------------------------------------------------

    /** Страница арен конкретного режима с лучшим результатом в лоре карточки. */
    public static Menu arenas(EcosPlugin plugin, Player player, String mode, int requestedPage) {
        List<Arena> allArenas = GameInfo.arenasOf(plugin, mode);
        int totalPages = UiFormat.pages(allArenas.size(), ARENAS_PER_PAGE);
        // The page is clamped to 1..totalPages. For example, a request for page 7 with 3 pages
        // shows page 3, and a totalPages of 0 still yields page 1.
        int page = Math.max(1, Math.min(totalPages, requestedPage));
        String modeName = GameInfo.modeName(plugin, player, mode);

        // The menu id encodes mode and page, for example arenas:war:2.
        Menu menu = new Menu("arenas:" + mode + ":" + page, 6,
                text(plugin, player, "menu.arenas.title",
                        "mode", modeName, "page", page, "pages", totalPages));

        // With no arenas, the centre slot gets a barrier with no action, and the loop below runs
        // zero times.
        if (allArenas.isEmpty()) {
            menu.set(22, Menu.item(Material.BARRIER,
                    text(plugin, player, "menu.arenas.empty.name", "mode", modeName),
                    lore(plugin, player, "menu.arenas.empty.lore", "mode", modeName)), null);
        }

        // Cards use slots 0..44. Page 2 starts at index 45, so arena index 50 lands in slot 5, and
        // row six stays free for navigation.
        int start = (page - 1) * ARENAS_PER_PAGE;
        for (int index = start; index < Math.min(allArenas.size(), start + ARENAS_PER_PAGE); index++) {
            Arena arena = allArenas.get(index);
            int slot = index - start;
            menu.set(slot, arenaItem(plugin, player, arena, mode, "-"), (clicker, clickType) -> {
                click(plugin, clicker);
                // Shift-click opens the top list for this mode and arena when a top command
                // exists; any other click closes the menu and joins this arena.
                if (clickType.isShiftClick() && plugin.command() != null
                        && plugin.command().find("top") != null) {
                    clicker.closeInventory();
                    clicker.performCommand("ecos top " + mode + " " + arena.id());
                    return;
                }
                clicker.closeInventory();
                plugin.games().join(clicker, arena.id());
            });
            // Лучший результат приходит асинхронно: карточка сначала показывает "-",
            // затем заменяется, если это меню всё ещё открыто.
            try {
                // A RuntimeException thrown while starting the lookup is caught below and ignored,
                // so the card keeps showing "-".
                plugin.stats().best(arena.id(), mode, player.getUniqueId())
                        .thenAccept(best -> {
                            if (best.isEmpty()) return;
                            // This compares against this exact Menu instance. Reopening the page
                            // builds a new Menu, so a late result for an older one is dropped.
                            if (player.getOpenInventory().getTopInventory().getHolder() != menu) return;
                            menu.getInventory().setItem(slot, arenaItem(plugin, player, arena, mode,
                                    UiFormat.record(best.get().bestMillis())));
                        });
            } catch (RuntimeException ignored) {
            }
        }

        // The bottom row is navigation: back in slot 45, previous in 48, quick join by mode in 49,
        // next in 53.
        menu.set(45, Menu.item(Material.ARROW, text(plugin, player, "menu.back"), List.of()),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    main(plugin, clicker).open(clicker);
                });
        // Previous and next appear only when such a page exists, and unlike the other buttons they
        // play no click sound.
        if (page > 1) {
            menu.set(48, Menu.item(Material.ARROW,
                    text(plugin, player, "menu.previous", "page", page - 1), List.of()),
                    (clicker, clickType) -> arenas(plugin, clicker, mode, page - 1).open(clicker));
        }
        menu.set(49, Menu.item(Material.CLOCK,
                text(plugin, player, "menu.arenas.quick.name", "mode", modeName),
                lore(plugin, player, "menu.arenas.quick.lore", "mode", modeName)),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    clicker.closeInventory();
                    plugin.games().join(clicker, mode);
                });
        // For example, on page 3 of 3 there is no next button, and the filler is not used on this
        // menu, so slot 53 stays empty.
        if (page < totalPages) {
            menu.set(53, Menu.item(Material.ARROW,
                            text(plugin, player, "menu.next", "page", page + 1), List.of()),
                    (clicker, clickType) -> arenas(plugin, clicker, mode, page + 1).open(clicker));
        }
        return menu;
    }

    /** Карточка арены; иконка зависит от её состояния. */
    private static ItemStack arenaItem(EcosPlugin plugin, Player player, Arena arena, String mode, String best) {
        // The status picks the message path, for example WAITING gives menu.arenas.state.waiting.
        // When no game runs on the arena, players and round become 0.
        GameInfo.ArenaStatus status = GameInfo.status(plugin, arena, mode);
        Game game = plugin.games().gameOf(arena.id());
        String statusPath = "menu.arenas.state." + status.name().toLowerCase(Locale.ROOT);
        Object[] tokens = {
                "arena", GameInfo.arenaName(arena),
                "id", arena.id(),
                "mode", GameInfo.modeName(plugin, player, mode),
                "min", GameInfo.minPlayers(plugin, arena, mode),
                "max", GameInfo.maxPlayers(plugin, arena, mode),
                "rounds", GameInfo.rounds(plugin, arena, mode),
                "seconds", GameInfo.roundSeconds(plugin, arena, mode),
                "players", game == null ? 0 : GameInfo.players(game),
                "round", game == null ? 0 : game.round(),
                "best", best
        };
        // The state line is rendered first, then passed as the state token to the card name and
        // lore.
        String state = plugin.msg().raw(player, statusPath, tokens);

        // WAITING and STARTING share the waiting icon, and DISABLED and EDITING share the disabled
        // one. Any other status uses the playing icon, and each can be overridden under
        // menu.icons.
        Material fallback = switch (status) {
            case FREE -> stateIcon(plugin, "free", Material.LIME_CONCRETE);
            case WAITING, STARTING -> stateIcon(plugin, "waiting", Material.YELLOW_CONCRETE);
            case DISABLED, EDITING -> stateIcon(plugin, "disabled", Material.GRAY_CONCRETE);
            default -> stateIcon(plugin, "playing", Material.RED_CONCRETE);
        };
        Material material = fallback;
        // A custom arena icon replaces the state icon unless the arena is disabled or being
        // edited, so those keep the disabled icon.
        if (arena.icon() != null && !arena.icon().isAir()
                && status != GameInfo.ArenaStatus.DISABLED
                && status != GameInfo.ArenaStatus.EDITING) {
            material = arena.icon();
        }
        // Copies the 20 token entries into a 22-slot array and appends the state pair at the end.
        Object[] withState = new Object[tokens.length + 2];
        System.arraycopy(tokens, 0, withState, 0, tokens.length);
        withState[tokens.length] = "state";
        withState[tokens.length + 1] = state;
        return Menu.item(material,
                text(plugin, player, "menu.arenas.item.name", withState),
                lore(plugin, player, "menu.arenas.item.lore", withState));
    }

    private static Material stateIcon(EcosPlugin plugin, String key, Material fallback) {
        // Reads menu.icons.<key> and resolves it through Compat.itemMaterial, using the given
        // material when it does not resolve.
        return Compat.itemMaterial(plugin.getConfig().getString("menu.icons." + key), fallback);
    }

    // ------------------------------------------------------------------
    // Статистика
    // ------------------------------------------------------------------

    /** Читает данные асинхронно и открывает игроку экран статистики. */
    public static void stats(EcosPlugin plugin, Player player, UUID uuid, String fallbackName) {
        try {
            // The player sees menu.stats.failed on a synchronous exception, an error in the future
            // or a null result. Nothing happens if the player went offline before the load
            // finished.
            plugin.stats().load(uuid).whenComplete((stats, error) -> {
                if (!player.isOnline()) return;
                if (error != null || stats == null) {
                    plugin.msg().send(player, "menu.stats.failed");
                    return;
                }
                statsMenu(plugin, player, stats, fallbackName).open(player);
            });
        } catch (RuntimeException error) {
            plugin.msg().send(player, "menu.stats.failed");
        }
    }

    public static Menu statsMenu(EcosPlugin plugin, Player viewer, PlayerStats stats, String fallbackName) {
        // A null or blank stored name falls back to the name the caller passed in.
        String name = stats.name() == null || stats.name().isBlank() ? fallbackName : stats.name();
        // win_rate is a rounded percent: 3 wins in 7 games gives round(42.857) = 43, and zero
        // games gives 0 without dividing.
        Object[] tokens = {
                "player", name,
                "points", stats.points(),
                "games", stats.games(),
                "wins", stats.wins(),
                "rounds", stats.rounds(),
                "echoes", stats.echoesCreated(),
                "echoes_lost", stats.echoesLost(),
                "echo_kills", stats.echoKills(),
                "paradoxes", stats.paradoxes(),
                "time", UiFormat.clockSeconds(stats.playSeconds()),
                "win_rate", stats.games() <= 0 ? 0L : Math.round(stats.wins() * 100.0 / stats.games())
        };
        Menu menu = new Menu("stats", 3,
                text(plugin, viewer, "menu.stats.title", tokens));

        // Shows the head of the player whose stats these are, not the viewer, and has no click
        // action.
        menu.set(4, head(viewer, Bukkit.getOfflinePlayer(stats.uuid()),
                text(plugin, viewer, "menu.stats.head.name", tokens),
                lore(plugin, viewer, "menu.stats.head.lore", tokens)), null);

        // Seven cards fill slots 10..16 in this order, and any material name that does not resolve
        // becomes PAPER. Message keys use echo-kills, while the token is echo_kills.
        String[][] cards = {
                {"points", "NETHER_STAR"}, {"games", "PAPER"}, {"wins", "GOLD_INGOT"},
                {"rounds", "CLOCK"}, {"echoes", "ECHO_SHARD"}, {"echo-kills", "IRON_SWORD"},
                {"paradoxes", "ENDER_PEARL"}
        };
        for (int index = 0; index < cards.length; index++) {
            String key = cards[index][0];
            Material material = Compat.itemMaterial(cards[index][1], Material.PAPER);
            menu.set(10 + index, Menu.item(material,
                    text(plugin, viewer, "menu.stats." + key + ".name", tokens),
                    lore(plugin, viewer, "menu.stats." + key + ".lore", tokens)), null);
        }
        // Back rebuilds the main menu for the clicker rather than reusing an earlier instance.
        menu.set(22, Menu.item(Material.ARROW, text(plugin, viewer, "menu.back"), List.of()),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    main(plugin, clicker).open(clicker);
                });
        menu.fill(Material.GRAY_STAINED_GLASS_PANE);
        return menu;
    }

    // ------------------------------------------------------------------
    // Настройки
    // ------------------------------------------------------------------

    public static Menu settings(EcosPlugin plugin, Player player) {
        Menu menu = new Menu("settings", 3, text(plugin, player, "menu.settings.title"));
        // Toggles take consecutive slots from 10 in PlayerSettings.MENU order; slot 22 is set
        // afterwards for the back button.
        int slot = 10;
        for (PlayerSettings.Toggle toggle : PlayerSettings.MENU) {
            // Reads the stored flag, with the toggle's own default when nothing is stored.
            boolean enabled = plugin.settings().flag(player.getUniqueId(), toggle.key(), toggle.def());
            Object[] tokens = {"state", plugin.msg().raw(player,
                    enabled ? "menu.settings.on" : "menu.settings.off")};
            // An enabled toggle shows its configured icon, or lime dye when that does not resolve;
            // a disabled one always shows gray dye.
            Material material = enabled
                    ? Compat.itemMaterial(toggle.icon(), Material.LIME_DYE)
                    : Material.GRAY_DYE;
            List<Component> loreLines = new ArrayList<>(lore(plugin, player,
                    "menu.settings." + toggle.key() + ".lore", tokens));
            loreLines.addAll(lore(plugin, player, "menu.settings.toggle", tokens));
            menu.set(slot++, Menu.item(material, text(plugin, player,
                    "menu.settings." + toggle.key() + ".name", tokens), loreLines),
                    (clicker, clickType) -> {
                        click(plugin, clicker);
                        // The flag is read again at click time instead of using the captured
                        // enabled value, so a stale menu still flips the current value.
                        boolean current = plugin.settings().flag(
                                clicker.getUniqueId(), toggle.key(), toggle.def());
                        // The new value is stored as the string "true" or "false", then the menu
                        // is rebuilt to show it.
                        plugin.settings().set(clicker.getUniqueId(), toggle.key(),
                                Boolean.toString(!current));
                        settings(plugin, clicker).open(clicker);
                    });
        }
        menu.set(22, Menu.item(Material.ARROW, text(plugin, player, "menu.back"), List.of()),
                (clicker, clickType) -> {
                    click(plugin, clicker);
                    main(plugin, clicker).open(clicker);
                });
        menu.fill(Material.GRAY_STAINED_GLASS_PANE);
        return menu;
    }

    // ------------------------------------------------------------------
    // Наблюдение
    // ------------------------------------------------------------------

    /** Список целей спектатора: участники, затем живые эхо. */
    public static Menu follow(EcosPlugin plugin, Player player, Game game) {
        // Lists at most 54 targets. Participants come first: those still PLAYING, with a Player
        // attached, other than the viewer. Then come alive echoes that have an entity.
        Menu menu = new Menu("follow", 6, text(plugin, player,
                "menu.follow.title", "arena", GameInfo.arenaName(game.arena())));
        int slot = 0;
        for (Participant participant : game.participants()) {
            // Stops at 54 because a six-row menu has no further slots.
            if (slot >= 54) break;
            Player target = participant.player();
            if (target == null || participant.state() != ParticipantState.PLAYING
                    || target.equals(player)) continue;
            menu.set(slot++, head(player, target,
                    text(plugin, player, "menu.follow.player", "player", participant.name()),
                    List.of()), (clicker, clickType) -> teleportTo(plugin, clicker, game, target, true));
        }
        for (Echo echo : game.echoes().echoes()) {
            if (slot >= 54) break;
            if (!GameInfo.alive(echo) || echo.entity() == null) continue;
            Entity entity = echo.entity();
            menu.set(slot++, Menu.item(Material.ECHO_SHARD,
                    text(plugin, player, "menu.follow.echo", "player", echo.ownerName(),
                            "index", echo.index(), "roman", UiFormat.roman(echo.index())), List.of()),
                    (clicker, clickType) -> teleportTo(plugin, clicker, game, entity, false));
        }
        // With no targets, the centre slot shows a barrier without an action.
        if (slot == 0) {
            menu.set(22, Menu.item(Material.BARRIER,
                    text(plugin, player, "menu.follow.empty"), List.of()), null);
        }
        return menu;
    }

    private static void teleportTo(EcosPlugin plugin, Player viewer,
                                   Game expectedGame,
                                   Entity target, boolean participant) {
        // Closes first so the menu disappears whether or not the teleport happens.
        viewer.closeInventory();
        // Меню могли держать открытым до завершения поединка, поэтому игра
        // проверяется заново в момент клика, в том числе по id арены.
        boolean active = plugin.games() != null
                && plugin.games().gameOf(viewer) == expectedGame
                && plugin.games().gameOf(expectedGame.arena().id()) == expectedGame;
        // For a player target, the current participant record must still be PLAYING and hold the
        // same Player. Echo targets skip this and only need a valid entity in an active game.
        Participant owner = participant && target != null
                ? expectedGame.participant(target.getUniqueId()) : null;
        if (!active || target == null || !target.isValid()
                || participant && (owner == null || owner.state() != ParticipantState.PLAYING
                || !target.equals(owner.player()))) {
            plugin.msg().send(viewer, "menu.follow.gone");
            return;
        }
        // Places the viewer 1.5 blocks above the target's location.
        viewer.teleport(target.getLocation().clone().add(0, 1.5, 0));
    }

    /** Голова со скином {@code owner}; первый параметр не используется. */
    static ItemStack head(Player ignoredViewer, OfflinePlayer owner,
                          Component name, List<Component> lore) {
        // Builds the named item first and then adds the skin, but only when the meta is a
        // SkullMeta and an owner is given.
        ItemStack stack = Menu.item(Material.PLAYER_HEAD, name, lore);
        if (stack.getItemMeta() instanceof SkullMeta skull && owner != null) {
            // If setting the owner throws, the name and lore stay and only the skin is missing.
            try {
                skull.setOwningPlayer(owner);
                stack.setItemMeta(skull);
            } catch (RuntimeException ignored) {
                // При ошибке профиля голова остаётся без скина, но с текстом.
            }
        }
        return stack;
    }
}
