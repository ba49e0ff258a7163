package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.integration.PapiText;
import com.jaldevik.ecos.util.Msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * "Join" signs: each registered sign block points at an arena id, a mode, or the main menu, shows live lines for it, and acts as a button players can
 * right-click. Registered signs are kept in "signs.yml".
 */
final class JoinSigns {

    /**
     * Default trigger tags for join signs, matched lowercased so "[Ecos]" works like "[ecos]". You can swap these out with the "signs.tags" key in
     * config.yml if you would rather match something else.
     */
    static final List<String> DEFAULT_TAGS = List.of("[ecos]", "[echoloop]");

    /** The target of a sign that should open the game menu instead of joining a game. */
    static final String MENU = "menu";

    private final EcosPlugin plugin;
    private final File file;

    /** sign block key to what it shows: an arena id, a mode like "ffa", or "menu". */
    private final java.util.Map<String, String> signs = new LinkedHashMap<>();

    /** The lines last written to each sign, so we skip block changes when nothing moved. */
    private final java.util.Map<String, String[]> shown = new HashMap<>();

    /**
     * Whether "signs.yml" read cleanly the last time it was loaded. Once a load fails we stop writing the file too, so a half broken file does not get
     * silently overwritten and lose signs.
     */
    private boolean fileOk = true;

    JoinSigns(final EcosPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "signs.yml");
    }

    /**
     * Clears both maps and resets fileOk first, so a reload drops signs no longer in the file and
     * a repaired file becomes writable again. A missing file leaves no signs but keeps fileOk
     * true.
     */
    void load() {
        signs.clear();
        shown.clear();
        fileOk = true;
        if (!file.isFile()) return;
        final YamlConfiguration yc = new YamlConfiguration();
        try {
            yc.load(file);
        } catch (final org.bukkit.configuration.InvalidConfigurationException | java.io.IOException ex) {
            fileOk = false;
            plugin.getLogger()
                .severe("signs.yml could not be read, so no join sign works and the file is not changed until you fix it and use /ecos reload: "
                    + ex.getMessage());
            return;
        }
        for (final String line : yc.getStringList("signs")) {
            // each line is "world;x,y,z;target"
            final String[] s = line.split(";", 3);
            // Malformed or blank target lines are skipped here, and save() rewrites only the map,
            // so the next save drops them from the file.
            if (s.length < 3 || s[2].isBlank()) continue;
            signs.put(s[0] + ";" + s[1], s[2].trim().toLowerCase(Locale.ROOT));
        }
    }

    boolean fileOk() {
        return fileOk;
    }

    private void save() {
        if (!fileOk) return;
        final YamlConfiguration yc = new YamlConfiguration();
        final List<String> out = new ArrayList<>();
        // The key already holds "world;x,y,z", so each line comes out in the same
        // "world;x,y,z;target" form that load() splits.
        for (final Map.Entry<String, String> e : signs.entrySet()) out.add(e.getKey() + ";" + e.getValue());
        yc.set("signs", out);
        try {
            yc.save(file);
        } catch (final java.io.IOException ex) {
            plugin.getLogger()
                .warning("Could not save signs.yml: " + ex.getMessage());
        }
    }

    /** Stable key for a sign block, built from the world name plus the block coordinates. */
    static String key(final org.bukkit.block.Block b) {
        // blockAt() parses this exact format, splitting at the first ';' and then on ','. Change
        // both together.
        return b.getWorld()
            .getName()
            + ";"
            + b.getX()
            + ","
            + b.getY()
            + ","
            + b.getZ();
    }

    int count() {
        return signs.size();
    }

    /** What this sign registers as (lowercased) or null when the block is not one of our signs. */
    String targetOf(final org.bukkit.block.Block b) {
        return b == null ? null : signs.get(key(b));
    }

    /** The configured trigger tags, lowercased and color stripped; a missing list falls back to the defaults. */
    java.util.Set<String> tags() {
        // A "signs.tags" list in config, even an empty one, fully replaces DEFAULT_TAGS. An empty
        // list leaves no tags.
        final List<String> src = plugin.getConfig()
            .isList("signs.tags") ? plugin.getConfig()
                .getStringList("signs.tags") : DEFAULT_TAGS;
        final java.util.Set<String> out = new java.util.HashSet<>();
        for (final String s : src) {
            if (s == null) continue;
            final String t = Msg.strip(s)
                .trim()
                .toLowerCase(java.util.Locale.ROOT);
            // Entries that are blank after color stripping are dropped.
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * The sign rule: an empty line or "menu" means the main menu, a known mode stays that mode, and anything else must name an existing arena, else the
     * result is null. {@code modes} holds the known modes, and {@code isArena} answers whether the text names an existing arena.
     */
    static String parseTarget(final String line, final java.util.Set<String> modes,
        final java.util.function.Predicate<String> isArena) {
        if (line == null) return null;
        // Brackets are removed anywhere in the line, so "[FFA]" becomes "ffa", and "[]" becomes
        // empty and so means the menu.
        final String target = line.replace("[", "")
            .replace("]", "")
            .trim()
            .toLowerCase(Locale.ROOT);
        // Menu is checked before modes and modes before arenas, so an arena id equal to "menu" or
        // to a mode name can never be targeted by a sign.
        if (target.isEmpty() || target.equals(MENU)) return MENU;
        if (modes.contains(target)) return target;
        return isArena.test(target) ? target : null;
    }

    /** Reads a sign target line, see {@link #parseTarget}. */
    String parse(final String line) {
        return parseTarget(
            line,
            new java.util.HashSet<>(GameInfo.MODES),
            s -> plugin.arenas()
                .get(s) != null);
    }

    /** Registers (or creates) a sign and draws it right now. */
    boolean register(final org.bukkit.block.Block b, final String target) {
        // a sign that could not be written this session should not look registered;
        // it comes back once the file is fixed and /ecos reload runs
        if (!fileOk || b == null || target == null || !org.bukkit.Tag.ALL_SIGNS.isTagged(b.getType())) return false;
        // Any earlier target on the same block is replaced.
        final String k = key(b);
        signs.put(k, target.toLowerCase(Locale.ROOT));
        // Dropping the cached lines forces draw() to write the block even when the new lines match
        // what was shown before.
        shown.remove(k);
        save();
        draw(k, b);
        return true;
    }

    /**
     * fileOk is not checked here. While the file is broken, save() does nothing, so a removal
     * holds only until the next load.
     */
    boolean remove(final org.bukkit.block.Block b) {
        final String k = key(b);
        if (signs.remove(k) == null) return false;
        shown.remove(k);
        save();
        return true;
    }

    /** The live 4 lines for a target (arena id, mode key, or the menu word). */
    String[] lines(final String target) {
        List<String> texts;
        // The branch order matches parseTarget: menu, then mode, then arena id.
        if (MENU.equals(target)) {
            texts = plugin.msg()
                .list(null, "sign.menu", "playing", GameInfo.playing(plugin, null));
        } else if (GameInfo.MODES.contains(target)) {
            texts = plugin.msg()
                .list(
                    null,
                    "sign.mode",
                    "mode",
                    GameInfo.modeName(plugin, null, target)
                        .toUpperCase(Locale.ROOT),
                    "playing",
                    GameInfo.playing(plugin, target),
                    "arenas",
                    plugin.arenas()
                        .playable(target)
                        .size());
        } else {
            final Arena a = plugin.arenas()
                .get(target);
            // An arena deleted after registration keeps its sign registered and shows the
            // "sign.missing" lines.
            if (a == null) {
                texts = plugin.msg()
                    .list(null, "sign.missing", "arena", target);
            } else {
                final String mode = GameInfo.mainMode(a);
                final Game g = plugin.games()
                    .gameOf(a.id());
                final GameInfo.ArenaStatus st = GameInfo.status(plugin, a, mode);
                // Key and value pairs for the message templates. With no running game, players,
                // round and rounds are 0.
                final Object[] ctx = new Object[] { "arena", GameInfo.arenaName(a), "id", a.id(), "mode",
                    GameInfo.modeName(plugin, null, mode), "players", g == null ? 0 : GameInfo.players(g), "max",
                    GameInfo.maxPlayers(plugin, a, mode), "round", g == null ? 0 : g.round(), "rounds",
                    g == null ? 0 : g.rounds() };
                final String state = plugin.msg()
                    .raw("sign.state." + st.name()
                        .toLowerCase(Locale.ROOT), ctx);
                // The state text is rendered from ctx first and only then appended, so state
                // templates can use every other placeholder. With 14 ctx entries, index 14 holds
                // "state" and index 15 holds its text.
                final Object[] withState = Arrays.copyOf(ctx, ctx.length + 2);
                withState[ctx.length] = "state";
                withState[ctx.length + 1] = state;
                texts = plugin.msg()
                    .list(null, "sign.arena", withState);
            }
        }
        // A sign always gets exactly 4 lines. Extra template lines are cut off, and missing or
        // null ones become "".
        final String[] out = new String[4];
        for (int i = 0; i < 4; i++)
            out[i] = i < texts.size() && texts.get(i) != null ? texts.get(i) : "";
        return PapiText.apply(null, out);
    }

    /** Redraws only the signs whose chunk is currently loaded, and drops those whose block is no longer a sign. */
    void refresh() {
        if (signs.isEmpty()) return;
        boolean pruned = false;
        // Iterates a copy because pruned entries are removed from signs inside the loop.
        for (final Map.Entry<String, String> e : new ArrayList<>(signs.entrySet())) {
            final org.bukkit.block.Block b = blockAt(e.getKey());
            // Block to chunk coordinates, for example x = -3 gives chunk -1. Signs in unloaded
            // chunks or unknown worlds are skipped, not pruned, so they stay registered.
            if (b == null || !b.getWorld()
                .isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) continue;
            if (!org.bukkit.Tag.ALL_SIGNS.isTagged(b.getType())) {
                // the sign is gone; stop steering players to it
                signs.remove(e.getKey());
                shown.remove(e.getKey());
                pruned = true;
                continue;
            }
            draw(e.getKey(), b);
        }
        // The file is written only when an entry was actually pruned.
        if (pruned) save();
    }

    private void draw(final String k, final org.bukkit.block.Block b) {
        final String target = signs.get(k);
        if (target == null) return;
        final String[] next = lines(target);
        // On the first draw shown has no entry, so Arrays.equals with null is false and the sign
        // is written.
        if (Arrays.equals(next, shown.get(k))) return;
        // When the state is not a Sign, shown is left alone, so a later refresh tries again.
        if (!(b.getState() instanceof Sign sign)) return;
        final org.bukkit.block.sign.SignSide side = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++)
            plugin.platform()
                .line(side, i, Msg.color(next[i]));
        // Waxing stops players from editing the text of a registered sign.
        sign.setWaxed(true);
        // Not forced and no physics update, so the write has no effect on neighbouring blocks.
        sign.update(false, false);
        // Cached only after the block was written, so the skip check compares against what the
        // sign really shows.
        shown.put(k, next);
    }

    List<net.kyori.adventure.text.Component> firstLines(final String target) {
        final List<net.kyori.adventure.text.Component> out = new ArrayList<>();
        for (final String l : lines(target))
            out.add(Msg.color(l));
        return out;
    }

    // ----------------------------------------------------------------- resolving

    static org.bukkit.block.Block blockAt(final String k) {
        // A key without enough ',' parts throws ArrayIndexOutOfBoundsException and non numeric
        // parts throw NumberFormatException. Both are caught and give null, like an unknown world.
        final String[] w = k.split(";", 2);
        if (w.length < 2) return null;
        final org.bukkit.World world = org.bukkit.Bukkit.getWorld(w[0]);
        if (world == null) return null;
        final String[] p = w[1].split(",");
        try {
            return world.getBlockAt(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Right click action for a sign target: opens the menu, spectates a running arena, or joins.
     */
    void use(final org.bukkit.entity.Player player, final String target) {
        // The menu needs no "ecos.join" permission. If ui() is not a UiService, the click does
        // nothing.
        if (MENU.equals(target)) {
            if (plugin.ui() instanceof UiService service) service.openMainMenu(player);
            return;
        }
        if (!player.hasPermission("ecos.join")) {
            plugin.msg()
                .send(player, "command.no-permission");
            return;
        }
        // an arena sign whose game is playing or ending sends the player to spectate, when enabled
        if (!GameInfo.MODES.contains(target)) {
            final Arena a = plugin.arenas()
                .get(target);
            // An unknown arena gives no game, so it falls through to join with the raw target.
            final Game g = a == null ? null
                : plugin.games()
                    .gameOf(a.id());
            final GameInfo.ArenaStatus st = GameInfo.status(plugin, a, GameInfo.mainMode(a));
            if (g != null
                && (st == GameInfo.ArenaStatus.PLAYING || st == GameInfo.ArenaStatus.ENDING)
                && plugin.getConfig()
                    .getBoolean("spectators.join-from-signs", true)) {
                // Goes through the command, so the spectate command's own checks apply.
                player.performCommand("ecos spectate " + a.id());
                return;
            }
        }
        plugin.games()
            .join(player, target);
    }
}
