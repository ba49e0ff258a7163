/*
 * Gives administrators chat subcommands for creating, editing, checking, enabling, testing,
 * deleting, exporting, importing and resetting arenas, and for setting up arena elements, door
 * links, the editor wand and the lobby point. list builds every command around one Shared object,
 * which holds the plugin and the pending-delete map and offers lookups that report failures in
 * chat and return null. Each command checks its sender, the editor service and the player's
 * session, then hands the work to EditorActions or EditorServiceImpl. Saved arenas are changed
 * through an ArenaDraft copy that is turned back into an Arena and saved. Export, import and reset
 * return futures; their results are moved back onto the main server thread before any chat reply.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.ArenaPortException;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.editor.ArenaChecks;
import com.jaldevik.ecos.editor.ArenaDraft;
import com.jaldevik.ecos.editor.ArenaValidatorImpl;
import com.jaldevik.ecos.editor.CheckOutput;
import com.jaldevik.ecos.editor.EditorActions;
import com.jaldevik.ecos.editor.EditorServiceImpl;
import com.jaldevik.ecos.editor.EditorSession;
import com.jaldevik.ecos.editor.EditorTools;
import com.jaldevik.ecos.editor.TestRecords;
import com.jaldevik.ecos.util.Compat;
import com.jaldevik.ecos.util.Locs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Setup subcommands for administrators. The technical work is done by
 * {@link EditorActions} and the editor service; these classes translate command
 * arguments into actions and report the results in chat.
 */
public final class SetupCommands {

  /**
   * Permission node returned by every subcommand through Base.permission, so all setup commands
   * share this one node.
   */
  static final String PERMISSION = "ecos.admin.setup";

  /**
   * Rule for arena ids in create and import: 1 to 32 characters from lowercase letters, digits and
   * underscore. Ids are lowercased before matching, so "Vault_2" becomes "vault_2" and passes,
   * while "my-arena" fails on the hyphen.
   */
  private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");
  /**
   * Modes accepted by create and by "arena set modes"; create falls back to "heist" when no mode
   * is given.
   */
  private static final List<String> KNOWN_MODES = List.of("heist", "war");

  private SetupCommands() {}

  /**
   * Every command receives the same Shared instance, so pendingDelete is one map for all of them.
   * LinkCommand is registered twice, as "link" and "unlink", and SimpleEditorCommand three times,
   * once per name.
   */
  public static List<SubCommand> list(EcosPlugin p) {
    Shared shared = new Shared(p);
    return List.of(
        new ArenaCommand(shared),
        new SetCommand(shared),
        new ElementCommand(shared),
        new LinkCommand(shared, true),
        new LinkCommand(shared, false),
        new SimpleEditorCommand(shared, "checklist"),
        new SimpleEditorCommand(shared, "save"),
        new SimpleEditorCommand(shared, "cancel"),
        new WandCommand(shared),
        new SetLobbyCommand(shared));
  }

  /** Services and small helpers shared by all the subcommands. */
  private static final class Shared {
    final EcosPlugin plugin;
    /**
     * Key is the sender's name; value is "arenaId@expiryMillis". delete writes an entry on the
     * first call and removes it on a confirmed deletion; entries live as long as this Shared.
     */
    final Map<String, String> pendingDelete = new HashMap<>();

    Shared(EcosPlugin p) {
      this.plugin = p;
    }

    /**
     * Only the EditorServiceImpl implementation is usable here; any other editor, or none, gets a
     * "not ready" reply and null, and every caller returns at once on null.
     */
    EditorServiceImpl editor(CommandSender to) {
      if (plugin.editor() instanceof EditorServiceImpl ed) return ed;
      plugin.msg().send(to, "dev.not-ready", "part", "editor");
      return null;
    }

    /** The editing session of the player or a message in chat and null. */
    EditorSession session(Player p) {
      // Three checks in this order: the editor service exists, the player has a session, and that
      // session is not running a test. Each failure sends its own message.
      EditorServiceImpl ed = editor(p);
      if (ed == null) return null;
      EditorSession s = ed.session(p);
      if (s == null) {
        plugin.msg().send(p, "editor.not-editing");
        return null;
      }
      if (s.testing()) {
        plugin.msg().send(p, "editor.testing-now");
        return null;
      }
      return s;
    }

    /** The arena saved by id or a message in chat and null. */
    Arena arena(CommandSender to, String id) {
      // Lookup by the id as given; callers lowercase it first.
      Arena a = plugin.arenas().get(id);
      if (a == null) plugin.msg().send(to, "editor.arena.unknown", "arena", id);
      return a;
    }

    /**
     * Ids of all saved arenas, used for tab completion.
     */
    List<String> arenaIds() {
      List<String> ids = new ArrayList<>();
      for (Arena a : plugin.arenas().all()) ids.add(a.id());
      return ids;
    }

    /** True, with a message in chat, when the arena is in a game, resetting or edited by someone else. */
    boolean busy(CommandSender to, String id, EditorServiceImpl ed) {
      // Only the first matching reason is reported: a running game wins over a reset in progress,
      // which wins over another editor.
      if (plugin.games() != null && plugin.games().gameOf(id) != null) {
        plugin.msg().send(to, "editor.busy", "arena", id);
        return true;
      }
      // an arena whose runtime is not ready yet counts as busy too
      if (plugin.runtimes() != null && !plugin.runtimes().ready(id)) {
        plugin.msg().send(to, "editor.arena.reset-running", "arena", id);
        return true;
      }
      EditorSession s = ed == null ? null : ed.sessionOf(id);
      // The sender's own session does not count as busy, so a player may act on the arena they are
      // editing. Any other sender, including the console, is refused whenever a session exists.
      if (s != null
          && !(to instanceof Player p && p.getUniqueId().equals(s.playerId))) {
        // The editor may be offline, in which case the message shows "?" instead of a name.
        Player who = Bukkit.getPlayer(s.playerId);
        plugin
            .msg()
            .send(
                to,
                "editor.busy-editor",
                "arena",
                id,
                "player",
                who == null ? "?" : who.getName());
        return true;
      }
      return false;
    }

    /** Saves the arena; on failure reports it in chat and throws IllegalStateException. */
    void save(CommandSender to, Arena arena) {
      // Failures are logged, reported in chat and then rethrown as IllegalStateException. Callers
      // catch it only to stop before their success message.
      try {
        plugin.arenas().save(arena);
      } catch (IOException | RuntimeException ex) {
        plugin
            .getLogger()
            .log(Level.SEVERE, "Could not save arena " + arena.id(), ex);
        plugin.msg().send(to, "editor.save.failed", "error", String.valueOf(ex.getMessage()));
        throw new IllegalStateException(ex);
      }
    }

    /** Three integer coordinates from the args starting at i, or null. */
    static int[] coords(String[] a, int i) {
      // Three arguments are needed from index i. With args ["loot","10","64","-5"] and i = 1 the
      // result is {10, 64, -5}. ["loot","10","64"] is too short and gives null, and any token that
      // is not an integer also gives null, so callers fall back to the looked-at block.
      if (a.length < i + 3) return null;
      try {
        return new int[] {
          Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2])
        };
      } catch (NumberFormatException e) {
        return null;
      }
    }

    /** Block from coordinates in the args or the one looked at; otherwise a message in chat and null. */
    Block targetBlock(Player p, String[] a, int i) {
      int[] c = coords(a, i);
      if (c != null) return p.getWorld().getBlockAt(c[0], c[1], c[2]);
      // Bukkit's exact ray trace finds the first block within 8 blocks along the player's line of
      // sight, or null when there is none in range.
      Block look = p.getTargetBlockExact(8);
      if (look == null) plugin.msg().send(p, "editor.element.look-at-block");
      return look;
    }
  }

  // /ecos arena create|edit|list|info|check|enable|disable|set|test|delete|export|import|reset

  private abstract static class Base implements SubCommand {
    /**
     * The Shared helpers and a shortcut to the plugin, set once by the constructor of every
     * subcommand.
     */
    final Shared s;
    final EcosPlugin plugin;

    Base(Shared s) {
      this.s = s;
      this.plugin = s.plugin;
    }

    @Override
    public String permission() {
      return PERMISSION;
    }
  }

  /**
   * Also used as the completion list for the first argument. "list" is in it but is handled before
   * the membership check.
   */
  private static final List<String> ARENA_SUBS =
      List.of(
          "create",
          "edit",
          "list",
          "info",
          "check",
          "enable",
          "disable",
          "set",
          "test",
          "delete",
          "export",
          "import",
          "reset");

  private static final class ArenaCommand extends Base {

    ArenaCommand(Shared s) {
      super(s);
    }

    @Override
    public String name() {
      return "arena";
    }

    @Override
    public String usage() {
      return "arena <create|edit|list|info|check|enable|disable|set|test|delete|export|import|reset> ...";
    }

    @Override
    public void execute(CommandSender from, String label, String[] args) {
      // Flow: read the lowercased subcommand, split off the remaining arguments, then dispatch.
      // Every subcommand except list needs at least one more argument.
      if (args.length == 0) {
        plugin.msg().sendRaw(from, "editor.usage.arena");
        return;
      }
      String sub = args[0].toLowerCase(Locale.ROOT);
      String[] rest = Arrays.copyOfRange(args, 1, args.length);

      if (sub.equals("list")) { // takes no id; extra arguments are ignored
        list(from);
        return;
      }
      // An unknown subcommand or a missing id both print the arena usage text.
      if (rest.length == 0 || !ARENA_SUBS.contains(sub)) {
        plugin.msg().sendRaw(from, "editor.usage.arena");
        return;
      }

      // The id is lowercased for every branch. import ignores it and receives rest instead,
      // because there rest[0] is a file name.
      String id = rest[0].toLowerCase(Locale.ROOT);
      switch (sub) {
        case "create" -> create(from, id, rest);
        case "edit" -> edit(from, id);
        case "info" -> info(from, id);
        case "check" -> check(from, id);
        case "enable" -> enable(from, id, true);
        case "disable" -> enable(from, id, false);
        case "set" -> set(from, id, rest);
        case "test" -> test(from, id, rest);
        case "delete" -> delete(from, id);
        case "export" -> export(from, id);
        case "import" -> importArena(from, rest);
        case "reset" -> reset(from, id);
        default -> plugin.msg().sendRaw(from, "editor.usage.arena");
      }
    }

    private Player player(CommandSender from) {
      if (from instanceof Player p) return p;
      plugin.msg().send(from, "editor.players-only");
      return null;
    }

    /**
     * Checks in order: the sender is a player, the editor exists, the id is well formed, the id is
     * free, and the player is not in a game. Then the modes are parsed and a draft session is
     * opened in the player's current world.
     */
    private void create(CommandSender from, String id, String[] rest) {
      Player pl = player(from);
      EditorServiceImpl ed = s.editor(from);
      if (pl == null || ed == null) return;
      if (!ID.matcher(id).matches()) {
        plugin.msg().send(from, "editor.arena.bad-id", "arena", id);
        return;
      }
      // An id counts as taken when it is saved or when an unsaved draft with that id is already
      // open in some session.
      if (plugin.arenas().get(id) != null || ed.sessionOf(id) != null) {
        plugin.msg().send(from, "editor.arena.exists", "arena", id);
        return;
      }
      if (plugin.games() != null && plugin.games().gameOf(pl) != null) {
        plugin.msg().send(from, "editor.in-game");
        return;
      }
      // The optional second argument is a comma list. "War,heist" becomes the ordered set [war,
      // heist]. "heist,,heist" keeps one "heist" because blank pieces are skipped and the set
      // drops duplicates. One unknown mode aborts the whole command before any session exists.
      Set<String> modes = new LinkedHashSet<>();
      if (rest.length > 1) {
        for (String m : rest[1].toLowerCase(Locale.ROOT).split(",")) {
          if (m.isBlank()) continue;
          if (!KNOWN_MODES.contains(m.trim())) {
            plugin
                .msg()
                .send(
                    from,
                    "editor.arena.unknown-mode",
                    "mode",
                    m.trim(),
                    "modes",
                    String.join(", ", KNOWN_MODES));
            return;
          }
          modes.add(m.trim());
        }
      }
      if (modes.isEmpty()) modes.add("heist");
      ArenaDraft draft = new ArenaDraft(id, pl.getWorld().getName());
      draft.modes.addAll(modes);
      // open returns false when the session cannot start; nothing more is done in that case.
      if (!ed.open(pl, draft, true)) return;
      // a region already marked with the wand is taken as-is
      EditorServiceImpl.Selection sel = ed.selection(pl);
      EditorSession s = ed.session(pl);
      // The wand selection is applied only when both corners are set and it lies in the player's
      // current world, which is the world given to the draft.
      if (sel.complete() && pl.getWorld().getName().equals(sel.world()))
        ed.actions().setRegion(pl, s);
    }

    private void edit(CommandSender from, String id) {
      Player pl = player(from);
      EditorServiceImpl ed = s.editor(from);
      if (pl == null || ed == null) return;
      // The arena must be saved and not busy. busy lets the sender's own session pass, and open
      // then decides what to do with it.
      Arena existing = s.arena(from, id);
      if (existing == null || s.busy(from, id, ed)) return;
      if (plugin.games() != null && plugin.games().gameOf(pl) != null) {
        plugin.msg().send(from, "editor.in-game");
        return;
      }
      ed.open(pl, ArenaDraft.from(existing), false);
    }

    private void list(CommandSender from) {
      EditorServiceImpl ed = s.editor(from);
      List<Arena> all = new ArrayList<>(plugin.arenas().all());
      // Sorted by id so the listing has a stable order.
      all.sort((a, b) -> a.id().compareTo(b.id()));
      plugin.msg().sendRaw(from, "editor.arena.list-header", "count", all.size());
      if (all.isEmpty()) {
        plugin.msg().sendRaw(from, "editor.arena.list-empty");
        return;
      }
      for (Arena a : all) {
        String state;
        // State precedence: editing, then playing, then ready if enabled. A disabled arena is
        // "incomplete" when validation finds errors and "disabled" otherwise. The lighter
        // validateLight pass is used when the validator is ArenaValidatorImpl.
        if (ed != null && ed.isBeingEdited(a.id())) state = "editing";
        else if (plugin.games() != null && plugin.games().gameOf(a.id()) != null)
          state = "playing";
        else if (a.enabled()) state = "ready";
        else if (plugin.validator() instanceof ArenaValidatorImpl avi
            ? ArenaChecks.hasErrors(avi.validateLight(a))
            : ArenaChecks.hasErrors(plugin.validator().validate(a))) state = "incomplete";
        else state = "disabled";
        List<String> mode = new ArrayList<>();
        // Each mode is shown under its localized name, so the modes column follows the sender's
        // language.
        for (String m : a.modes()) mode.add(modeName(from, m));
        plugin
            .msg()
            .sendRaw(
                from,
                "editor.arena.list-line",
                "arena",
                a.id(),
                "state",
                plugin.msg().raw(from, "editor.arena.state." + state),
                "modes",
                String.join(", ", mode));
      }
    }

    private String modeName(CommandSender to, String mode) {
      String key = "editor.mode-name." + mode;
      // Falls back to the raw mode id. With no "editor.mode-name.war" message, "war" is shown as
      // is.
      return plugin.msg().has(key) ? plugin.msg().raw(to, key) : mode;
    }

    private void info(CommandSender from, String id) {
      Arena a = s.arena(from, id);
      if (a == null) return;
      List<String> modeNames = new ArrayList<>();
      List<String> players = new ArrayList<>();
      EditorServiceImpl ed = s.editor(from);
      for (String mode : a.modes()) {
        modeNames.add(modeName(from, mode));
        // Player counts and rounds need the editor context, so without an editor this column stays
        // empty. Each entry reads like "Heist 2-8 · 5": mode, minimum and maximum players, then
        // rounds.
        if (ed != null)
          players.add(
              modeName(from, mode)
                  + " "
                  + ArenaChecks.minPlayers(a, mode, ed.context())
                  + "-"
                  + ArenaChecks.maxPlayers(a, mode, ed.context())
                  + " \u00b7 "
                  + ArenaChecks.rounds(a, mode, ed.context()));
      }
      // A missing region shows as "-"; otherwise the size is X×Y×Z.
      var region = ArenaDraft.isMissing(a.region()) ? null : a.region();
      String size =
          region == null ? "-" : region.sizeX() + "\u00d7" + region.sizeY() + "\u00d7" + region.sizeZ();
      TestRecords.Entry t = ed == null ? null : ed.testRecords().get(a.id());
      String test =
          t == null
              ? plugin.msg().raw(from, "editor.arena.info-never")
              : plugin
                  .msg()
                  .raw(
                      from,
                      t.completed() ? "editor.arena.info-test-ok" : "editor.arena.info-test-failed",
                      "date",
                      t.date().replace('T', ' ').substring(0, Math.min(16, t.date().length())),
                      "round",
                      t.round(),
                      "rounds",
                      t.rounds());
      plugin
          .msg()
          .sendRaw(
              from,
              "editor.arena.info",
              "arena",
              a.id(),
              "name",
              ArenaDraft.displayText(a),
              "enabled",
              plugin.msg().raw(from, a.enabled() ? "editor.yes" : "editor.no"),
              "modes",
              String.join(", ", modeNames),
              "players",
              String.join(" | ", players),
              "world",
              a.worldName(),
              "size",
              size,
              "spawns",
              a.spawns().size(),
              "inputs",
              a.inputs().size(),
              "doors",
              a.doors().size(),
              "zones",
              a.zones().size(),
              "loot",
              a.loot().size(),
              "test",
              test);
    }

    private void check(CommandSender from, String id) {
      EditorServiceImpl ed = s.editor(from);
      // an arena this player is editing is checked in its unsaved form; otherwise the
      // saved one
      EditorSession live = from instanceof Player p && ed != null ? ed.session(p) : null;
      Arena arena =
          live != null && live.arenaId().equals(id) ? live.arena() : s.arena(from, id);
      if (arena == null) return;
      var issues = plugin.validator().validate(arena);
      // The last flag tells CheckOutput whether the checked arena is the unsaved draft.
      CheckOutput.sendChat(plugin, from, arena, issues, live != null && live.arenaId().equals(id));
    }

    private void enable(CommandSender from, String id, boolean value) {
      EditorServiceImpl ed = s.editor(from);
      Arena a = s.arena(from, id);
      if (a == null) return;
      // Any open session blocks the change, the sender's own included. The player name in the
      // reply is "?" because no name is looked up here.
      if (ed != null && ed.isBeingEdited(id)) {
        plugin.msg().send(from, "editor.busy-editor", "arena", id, "player", "?");
        return;
      }
      // Only enabling is validated; disabling always goes through, even for an arena with errors.
      if (value) {
        var issues = plugin.validator().validate(a);
        if (ArenaChecks.hasErrors(issues)) {
          CheckOutput.sendChat(plugin, from, a, issues, false);
          plugin.msg().send(from, "editor.arena.enable-refused", "arena", id);
          return;
        }
      }
      ArenaDraft d = ArenaDraft.from(a);
      d.enabled = value;
      // The change is made on a draft copy and saved as a new Arena. An IllegalStateException
      // means save has already logged and reported the failure.
      try { s.save(from, d.toArena()); } catch (IllegalStateException bad) { return; }
      plugin
          .msg()
          .send(from, value ? "editor.arena.enabled" : "editor.arena.disabled", "arena", id);
      // a game already running on the arena is not stopped; the admin is told
      if (!value && plugin.games() != null && plugin.games().gameOf(id) != null) {
        plugin.msg().send(from, "editor.arena.disabled-running", "arena", id);
      }
    }

    private void set(CommandSender from, String id, String[] rest) {
      // rest[0]=id rest[1]=key rest[2..]=value
      if (rest.length < 3) {
        plugin.msg().sendRaw(from, "editor.usage.arena-set");
        return;
      }
      EditorServiceImpl ed = s.editor(from);
      if (ed == null) return;
      // while this player edits that arena the change goes to the session's draft;
      // otherwise the arena is saved at once
      EditorSession live = from instanceof Player p ? ed.session(p) : null;
      ArenaDraft draft;
      // Editing a different arena does not redirect the change; in that case the saved arena named
      // by id is changed.
      boolean inSession = live != null && live.arenaId().equals(id);
      if (inSession) {
        draft = live.draft;
      } else {
        Arena a = s.arena(from, id);
        if (a == null) return;
        // Without the sender's own session, any other open session on this arena blocks the direct
        // save.
        if (ed.isBeingEdited(id)) {
          plugin.msg().send(from, "editor.busy-editor", "arena", id, "player", "?");
          return;
        }
        draft = ArenaDraft.from(a);
      }
      String key = rest[1].toLowerCase(Locale.ROOT);
      String[] values = Arrays.copyOfRange(rest, 2, rest.length);
      // On rejection apply has already sent the error and usage text, so nothing is saved or
      // marked changed.
      if (!apply(from, draft, key, values)) return;
      if (inSession) {
        // In a session the draft is only marked changed and is stored later when the player saves
        // the session.
        live.markChanged();
      } else {
        try { s.save(from, draft.toArena()); } catch (IllegalStateException bad) { return; }
      }
      plugin
          .msg()
          .send(
              from,
              "editor.arena.set-done",
              "arena",
              id,
              "key",
              key,
              "value",
              String.join(" ", values));
    }

    /** Applies a setting to the draft; true = OK; a message in chat otherwise. */
    private boolean apply(CommandSender from, ArenaDraft d, String key, String[] values) {
      // Text keys use all value words joined by single spaces; numeric keys read values[0] and
      // values[1] directly.
      String joined = String.join(" ", values);
      try {
        switch (key) {
          case "display-name" -> d.displayNameText = joined;
          case "modes" -> {
            LinkedHashSet<String> modes = new LinkedHashSet<>();
            // Spaces and commas both separate modes, so "heist war" and "heist,war" give the same
            // set. An unknown mode or an empty result rejects the value, and the old modes are
            // cleared only after parsing succeeds.
            for (String m : joined.toLowerCase(Locale.ROOT).replace(' ', ',').split(",")) {
              if (m.isBlank()) continue;
              if (!KNOWN_MODES.contains(m)) throw new IllegalArgumentException();
              modes.add(m);
            }
            if (modes.isEmpty()) throw new IllegalArgumentException();
            d.modes.clear();
            d.modes.addAll(modes);
          }
          case "players" -> {
            // Two numbers from 0 to 16. Zero stores nothing, so "players 2 0" leaves one minimum
            // entry of 2 and no maximum entry. Both maps are cleared and replaced by at most one
            // entry each.
            if (values.length < 2) throw new IllegalArgumentException();
            int min = range(values[0], 0, 16);
            int max = range(values[1], 0, 16);
            d.minPlayers.clear();
            d.maxPlayers.clear();
            if (min > 0) d.minPlayers.put("", min);
            if (max > 0) d.maxPlayers.put("", max);
          }
          case "rounds" -> {
            // Rounds 0 to 20; 0 clears the entry.
            int rounds = range(values[0], 0, 20);
            d.rounds.clear();
            if (rounds > 0) d.rounds.put("", rounds);
          }
          case "round-seconds" -> {
            // Round length 0 to 600 seconds; 0 clears the entry.
            int secs = range(values[0], 0, 600);
            d.roundSeconds.clear();
            if (secs > 0) d.roundSeconds.put("", secs);
          }
          // "-" or "none", in any case, sets the permission to an empty string; any other text is
          // stored as written, spaces included.
          case "permission" -> d.permission = joined.equals("-")
                  || joined.equalsIgnoreCase("none")
              ? ""
              : joined;
          case "icon" -> {
            // The null fallback makes an unknown name come back as null, which rejects the value.
            Material m = Compat.itemMaterial(joined, null);
            if (m == null) throw new IllegalArgumentException();
            d.icon = m;
          }
          case "kit" -> {
            d.kits.clear();
            // "-" or a blank value removes the kit; any other text becomes the single kit entry.
            if (!joined.equals("-") && !joined.isBlank()) d.kits.put("", joined);
          }
          case "loot-required" -> d.lootRequired = range(values[0], 0, 64);
          case "stars" -> {
            if (values.length < 2) throw new IllegalArgumentException();
            // Two numbers: echoes from 0 to 64, then seconds from 0 to 36000.
            d.starsEchoes = range(values[0], 0, 64);
            d.starsSeconds = range(values[1], 0, 36000);
          }
          case "break", "place" -> {
            Set<Material> set = key.equals("break") ? d.breakable : d.placeable;
            // parsed completely before anything is touched: "abc, WOOL" must not clear
            // the list while the value is being rejected; the first bad token rejects all
            Set<Material> parsed = new HashSet<>();
            // "-" or "none" parses to an empty set, which clears the list. Each other token must
            // name a material that is a block; spaces and commas both separate tokens.
            if (!joined.equals("-") && !joined.equalsIgnoreCase("none"))
              for (String m : joined.replace(' ', ',').split(",")) {
                if (m.isBlank()) continue;
                Material mat = Compat.material(m, null);
                if (mat == null || !mat.isBlock()) throw new IllegalArgumentException();
                parsed.add(mat);
              }
            set.clear();
            set.addAll(parsed);
          }
          default -> throw new IllegalArgumentException();
        }
        return true;
      } catch (RuntimeException bad) {
        plugin.msg().send(from, "editor.arena.set-invalid", "key", key, "value", joined);
        plugin.msg().sendRaw(from, "editor.usage.arena-set");
        return false;
      }
    }

    /**
     * Trims, parses and checks inclusive bounds. range(" 5 ", 0, 20) gives 5; "21" with max 20, or
     * "x", throws.
     */
    private static int range(String text, int min, int max) {
      int n = Integer.parseInt(text.trim());
      if (n < min || n > max) throw new IllegalArgumentException();
      return n;
    }

    private void test(CommandSender from, String id, String[] rest) {
      // rest[0]=id rest[1]=mode rest[2]=rounds; while editing, the draft is tested
      Player pl = player(from);
      EditorServiceImpl ed = s.editor(from);
      if (pl == null || ed == null) return;
      EditorSession session = ed.session(pl);
      Arena a;
      // While the player edits, only that same arena may be tested, never during a running test,
      // and the draft as it stands is used. Otherwise the saved arena must exist, not be busy, and
      // the player must not be in a game.
      if (session != null) {
        if (!session.arenaId().equals(id)) {
          plugin.msg().send(from, "test.other-arena", "arena", session.arenaId());
          return;
        }
        if (session.testing()) {
          plugin.msg().send(from, "editor.testing-now");
          return;
        }
        a = session.arena();
      } else {
        a = s.arena(from, id);
        if (a == null || s.busy(from, id, ed)) return;
        if (plugin.games() != null && plugin.games().gameOf(pl) != null) {
          plugin.msg().send(from, "editor.in-game");
          return;
        }
      }
      // Without a mode argument the default comes from EditorActions.defaultMode. A null result,
      // or a mode the arena lacks, is refused, and String.valueOf prints a null mode as "null".
      String mode = rest.length > 1 ? rest[1].toLowerCase(Locale.ROOT) : EditorActions.defaultMode(a);
      if (mode == null || !a.modes().contains(mode)) {
        plugin
            .msg()
            .send(from, "test.bad-mode", "mode", String.valueOf(mode),
                "modes", String.join(", ", a.modes()));
        return;
      }
      int rounds = 0; // 0 = the mode's own number of rounds
      if (rest.length > 2) {
        try {
          // An explicit round count must be from 1 to 20; 0 can only arise from leaving the
          // argument out.
          rounds = range(rest[2], 1, 20);
        } catch (RuntimeException bad) {
          plugin.msg().send(from, "test.bad-rounds", "value", rest[2]);
          return;
        }
      }
      // In a session, 0 is passed on to the editor actions as is. Outside one, 0 is resolved here
      // to the mode's rounds through ArenaChecks.rounds.
      if (session != null) ed.actions().test(pl, session, mode, rounds);
      else ed.test(pl, a, mode, rounds > 0 ? rounds : ArenaChecks.rounds(a, mode, ed.context()));
    }

    private void delete(CommandSender from, String id) {
      EditorServiceImpl ed = s.editor(from);
      if (s.arena(from, id) == null || s.busy(from, id, ed)) return;
      // busy lets the sender's own session pass, so this second check also refuses deletion while
      // the sender is editing the arena.
      if (ed != null && ed.sessionOf(id) != null) {
        plugin.msg().send(from, "editor.busy-editor", "arena", id, "player", from.getName());
        return;
      }
      long now = System.currentTimeMillis();
      // Two-step confirmation. With now = 1000 and 15 seconds, the first call stores
      // "vault@16000". A second "delete vault" at any time up to 16000 confirms; a different id or
      // a later call only renews the entry.
      String pending = s.pendingDelete.get(from.getName());
      boolean confirmed = false;
      if (pending != null) {
        // The entry is split at its last '@' into the id and the expiry in milliseconds.
        int at = pending.lastIndexOf('@');
        confirmed = pending.substring(0, at).equals(id)
            && Long.parseLong(pending.substring(at + 1)) >= now;
      }
      if (!confirmed) {
        // The window comes from commands.confirm-seconds, defaults to 15 and is never shorter than
        // 3 seconds.
        long seconds = Math.max(3, plugin.getConfig().getLong("commands.confirm-seconds", 15));
        s.pendingDelete.put(from.getName(), id + "@" + (now + seconds * 1000));
        plugin.msg().send(from, "editor.arena.delete-confirm", "arena", id, "seconds", seconds);
        return;
      }
      // The entry is removed before the delete is tried, so a failed delete needs two calls again.
      s.pendingDelete.remove(from.getName());
      try {
        plugin.arenas().delete(id);
      } catch (IOException | RuntimeException ex) {
        plugin.getLogger().log(Level.SEVERE, "Could not delete arena " + id, ex);
        plugin
            .msg()
            .send(from, "editor.arena.delete-failed", "arena", id, "error", String.valueOf(ex.getMessage()));
        return;
      }
      // The arena's test record is dropped only after the delete succeeded.
      if (ed != null) ed.testRecords().remove(id);
      plugin.msg().send(from, "editor.arena.deleted", "arena", id);
    }

    private void export(CommandSender from, String id) {
      Arena a = s.arena(from, id);
      if (a == null) return;
      plugin.msg().send(from, "editor.arena.exporting", "arena", id);
      // the export completes asynchronously; the result is reported on the main thread
      try {
        // whenComplete may run on the export's own thread, so the reply is scheduled as a
        // main-thread task. The file is used only when no exception came back.
        plugin
            .porter()
            .export(a)
            .whenComplete(
                (file, ex) ->
                    Bukkit.getScheduler()
                        .runTask(
                            plugin,
                            () -> {
                              if (ex != null)
                                plugin
                                    .msg()
                                    .send(from, "editor.arena.export-failed", "arena", id,
                                        "error", describe(ex));
                              else
                                plugin
                                    .msg()
                                    .send(from, "editor.arena.exported", "arena", id, "file", file.getName());
                            }));
      } catch (RuntimeException ex) {
        // a synchronous failure is reported the same way
        plugin.msg().send(from, "editor.arena.export-failed", "arena", id, "error", describe(ex));
      }
    }

    private void importArena(CommandSender from, String[] rest) {
      // rest[0]=file rest[1..]=destination id and/or "here"
      String file = rest[0];
      // The name may not contain path separators or "..", so it always refers to a file directly
      // inside the plugin's "imports" folder.
      if (file.contains("/") || file.contains("\\") || file.contains(".."))
        {
          plugin.msg().send(from, "editor.arena.import-bad-file", "file", file);
          return;
        }
      File packFile = new File(new File(plugin.getDataFolder(), "imports"), file);
      if (!packFile.isFile())
        {
          plugin.msg().send(from, "editor.arena.import-missing", "file", file);
          return;
        }
      // an optional id names the imported arena; "here" passes the player's location
      String destId = null;
      Location hereLocation = null;
      // The extra arguments may come in any order. "here" takes the player's current location, and
      // any other token is checked as a destination id; with several ids the last one checked is
      // used.
      for (int i = 1; i < rest.length; i++) {
        if (rest[i].equalsIgnoreCase("here"))
          {
            if (!(from instanceof Player hp))
              {
                plugin.msg().send(from, "editor.players-only");
                return;
              }
            hereLocation = hp.getLocation();
            continue;
          }
        destId = rest[i].toLowerCase(Locale.ROOT);
        if (!ID.matcher(destId).matches())
          {
            plugin.msg().send(from, "editor.arena.bad-id", "arena", destId);
            return;
          }
        // The destination id is checked only against saved arenas.
        if (plugin.arenas().get(destId) != null)
          {
            plugin.msg().send(from, "editor.arena.exists", "arena", destId);
            return;
          }
      }
      plugin.msg().send(from, "editor.arena.importing", "file", file);
      try {
        plugin
            .porter()
            .importFile(packFile, destId, hereLocation)
            .whenComplete(
                (arena, ex) ->
                    Bukkit.getScheduler()
                        .runTask(
                            plugin,
                            () -> {
                              // Failures go through importFailed on the main thread, so known
                              // refusals get their specific message.
                              if (ex != null)
                                importFailed(from, file, ex);
                              else
                                plugin.msg().send(from, "editor.arena.imported", "arena", arena.id());
                            }));
      } catch (RuntimeException ex) {
        // a synchronous failure is reported the same way
        importFailed(from, file, ex);
      }
    }

    /** A refusal with a known reason sends its own import.* message; any other failure the generic one. */
    private void importFailed(CommandSender from, String file, Throwable ex) {
      // ArenaPortException.find looks for a refusal with a known reason in the exception; if it
      // finds none, describe gives the text of the generic reply.
      ArenaPortException cause = ArenaPortException.find(ex);
      if (cause != null) cause.send(plugin.msg(), from);
      else plugin.msg().send(from, "editor.arena.import-failed", "file", file, "error", describe(ex));
    }

    private void reset(CommandSender from, String id) {
      EditorServiceImpl ed = s.editor(from);
      Arena a = s.arena(from, id);
      if (a == null || s.busy(from, id, ed)) return;
      // As in enable, any open session blocks a reset, including the sender's own.
      if (ed != null && ed.isBeingEdited(id)) {
        plugin.msg().send(from, "editor.busy-editor", "arena", id, "player", "?");
        return;
      }
      // A null world means the arena's world is not loaded, so there is nothing to restore into.
      if (a.world() == null)
        {
          plugin.msg().send(from, "editor.arena.reset-no-world", "world", a.worldName());
          return;
        }
      plugin.msg().send(from, "editor.arena.reset-loading", "arena", id);
      // the completion may arrive off the main thread, so the reply is scheduled on it
      try {
        // The future completes with the number of restored blocks, which the success message
        // shows; the reply is again moved onto the main thread.
        plugin
            .runtimes()
            .resetFromSnapshot(a)
            .whenComplete(
                (restored, ex) ->
                    Bukkit.getScheduler()
                        .runTask(
                            plugin,
                            () -> {
                              if (ex != null)
                                plugin
                                    .msg()
                                    .send(from, "editor.arena.reset-failed", "arena", id, "error", describe(ex));
                              else
                                plugin
                                    .msg()
                                    .send(from, "editor.arena.reset-done", "arena", id, "blocks", restored);
                            }));
      } catch (RuntimeException ex) {
        // a synchronous failure is reported the same way
        plugin.msg().send(from, "editor.arena.reset-failed", "arena", id, "error", describe(ex));
      }
    }

    @Override
    public List<String> complete(CommandSender from, String[] rest) {
      // rest[0] is the arena subcommand, so rest.length says which argument is being typed: 1 is
      // the subcommand, 2 the id or file, 3 and later the values.
      if (rest.length == 1) return ARENA_SUBS;
      String sub = rest[0].toLowerCase(Locale.ROOT);
      if (rest.length == 2)
        {
          if (sub.equals("create") || sub.equals("list")) return List.of();
          if (sub.equals("import"))
            {
              // Offers the .ecosarena files in the imports folder; list returns null when the
              // folder does not exist, which gives no suggestions.
              String[] files = new File(plugin.getDataFolder(), "imports")
                  .list((dir, n) -> n.endsWith(".ecosarena"));
              return files == null ? List.of() : Arrays.asList(files);
            }
          return s.arenaIds();
        }
      if (rest.length == 3 && sub.equals("create"))
        return List.of("heist", "war", "heist,war");
      if (rest.length == 3 && sub.equals("set"))
        return List.of(
            "display-name", "modes", "players", "rounds", "round-seconds",
            "permission", "icon", "kit", "loot-required", "stars", "break", "place");
      if (rest.length == 3 && sub.equals("test"))
        {
          // Suggests the arena's own modes; the id is used as typed, so an id that does not match
          // exactly falls back to all known modes.
          Arena a = plugin.arenas().get(rest[1]);
          return a == null
              ? KNOWN_MODES
              : new ArrayList<>(a.modes());
        }
      if (rest.length == 4 && sub.equals("test")) return List.of("3", "4", "6");
      if (rest.length >= 3 && sub.equals("import")) return List.of("here");
      // Unreachable after the length-3 set branch only for length 3; at length 4 it offers mode
      // combinations for "set <id> modes".
      if (rest.length == 4 && sub.equals("set") && rest[2].equalsIgnoreCase("modes"))
        return List.of("heist", "war", "heist,war");
      return List.of();
    }
  }

  /** Practical message out of an exception, whatever its depth in CompletionException. */
  static String describe(Throwable ex) {
    // Walks down through CompletionException and ExecutionException wrappers that have a cause.
    // CompletionException(IOException("disk full")) gives "disk full"; a null or blank message
    // gives the simple class name, such as "NullPointerException".
    Throwable t = ex;
    while (t.getCause() != null
        && (t instanceof CompletionException || t instanceof ExecutionException)) t = t.getCause();
    String m = t.getMessage();
    return m == null || m.isBlank() ? t.getClass().getSimpleName() : m;
  }

  // /ecos set region|waiting|spectator|spawn [team]|delspawn [n] ///

  private static final class SetCommand extends Base {

    SetCommand(Shared s) {
      super(s);
    }

    @Override
    public String name() {
      return "set";
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public String usage() {
      return "set <region|waiting|spectator|spawn [team]|delspawn [n]>";
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      // The cast expects playerOnly to keep other senders out of execute.
      Player p = (Player) from;
      EditorSession session = s.session(p);
      if (session == null) return;
      // session only succeeds after editor returned a service, so this second editor call is
      // expected to return it again.
      EditorActions actions = s.editor(p).actions();
      String what = rest.length == 0 ? "" : rest[0].toLowerCase(Locale.ROOT);
      switch (what) {
        case "region" -> actions.setRegion(p, session);
        case "waiting" -> actions.setWaiting(p, session);
        case "spectator" -> actions.setSpectator(p, session);
        // The optional team argument is passed as typed, or null when absent.
        case "spawn" -> actions.addSpawn(p, session, rest.length > 1 ? rest[1] : null);
        case "delspawn" -> {
          // delspawn takes an optional integer; a non-number prints the usage instead of being
          // passed on, and null means no number was given.
          Integer n = null;
          if (rest.length > 1) {
            try {
              n = Integer.parseInt(rest[1]);
            } catch (NumberFormatException bad) {
              plugin.msg().sendRaw(p, "editor.usage.set");
              return;
            }
          }
          actions.deleteSpawn(p, session, n);
        }
        default -> plugin.msg().sendRaw(p, "editor.usage.set");
      }
    }

    @Override
    public List<String> complete(CommandSender from, String[] rest) {
      if (rest.length == 1)
        return List.of("region", "waiting", "spectator", "spawn", "delspawn");
      if (rest.length == 2 && rest[0].equalsIgnoreCase("spawn"))
        return List.of("red", "blue");
      if (rest.length == 2
          && rest[0].equalsIgnoreCase("delspawn")
          && from instanceof Player p
          && plugin.editor() instanceof EditorServiceImpl ed
          && ed.session(p) != null) {
        List<String> nums = new ArrayList<>();
        // Spawn numbers are suggested 1-based, from 1 to the draft's spawn count.
        for (int i = 1; i <= ed.session(p).draft.spawns.size(); i++) nums.add(String.valueOf(i));
        return nums;
      }
      return List.of();
    }
  }

  // /ecos element add|remove|list|set|tp //

  private static final class ElementCommand extends Base {

    ElementCommand(Shared s) {
      super(s);
    }

    @Override
    public String name() {
      return "element";
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public String usage() {
      return "element <add|remove|list|set|tp> ...";
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      Player p = (Player) from;
      EditorSession session = s.session(p);
      if (session == null) return;
      EditorActions actions = s.editor(p).actions();
      String what = rest.length == 0 ? "" : rest[0].toLowerCase(Locale.ROOT);
      // args drops the subcommand word, so add sees the element kind at index 0; the other
      // branches index rest directly.
      String[] args = Arrays.copyOfRange(rest, 1, rest.length);
      switch (what) {
        case "add" -> add(p, session, actions, args);
        case "remove" -> {
          // With a reference the element is removed by that reference; without one, the block
          // within 8 blocks that the player looks at picks it.
          if (rest.length > 1) actions.remove(p, session, rest[1]);
          else {
            Block look = p.getTargetBlockExact(8);
            if (look == null) plugin.msg().send(p, "editor.element.look-at-block");
            else actions.removeAt(p, session, look);
          }
        }
        case "list" -> actions.list(p, session);
        case "set" -> {
          // Needs a reference, a property and at least one value; the property is lowercased while
          // the values go on as typed.
          if (rest.length < 4) {
            plugin.msg().sendRaw(p, "editor.set-element.usage");
            return;
          }
          // rest[0]="set" rest[1]=reference rest[2]=property rest[3..]=values
          actions.setProperty(
              p, session, rest[1], rest[2].toLowerCase(Locale.ROOT), Arrays.copyOfRange(rest, 3, rest.length));
        }
        case "tp" -> {
          if (rest.length < 2) {
            plugin.msg().sendRaw(p, "editor.usage.element");
            return;
          }
          actions.teleport(p, session, rest[1]);
        }
        default -> plugin.msg().sendRaw(p, "editor.usage.element");
      }
    }

    private void add(Player p, EditorSession session, EditorActions actions, String[] args) {
      // The element kind decides how the remaining arguments are read; unknown kinds print the
      // element usage.
      String kind = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
      switch (kind) {
        case "input" -> {
          // /ecos element add input [kind] [x y z] — by look or by coordinates
          InputKind inputKind = null;
          // pos is where optional coordinates start. It moves to 2 when args[1] is a known input
          // kind, as in ["input", <kind>, "10", "64", "-5"].
          int pos = 1;
          if (args.length > 1 && EditorActions.INPUT_KINDS.contains(args[1].toLowerCase(Locale.ROOT))) {
            // The token, already found in INPUT_KINDS, is upper-cased to look up the enum
            // constant.
            inputKind = InputKind.valueOf(args[1].toUpperCase(Locale.ROOT));
            pos = 2;
          }
          Block target;
          // Only a clock without coordinates uses the player's own block; every other case uses
          // coordinates or the looked-at block.
          if (inputKind == InputKind.CLOCK && Shared.coords(args, pos) == null)
            target = p.getLocation().getBlock(); // a clock without coordinates takes the player's block
          else target = s.targetBlock(p, args, pos);
          if (target != null) actions.addInput(p, session, target, inputKind);
        }
        case "door" -> actions.addDoor(p, session);
        case "zone" -> {
          if (args.length < 2)
            {
              // A zone needs a role; without one the reply shows "-" as the role and lists the
              // valid roles.
              plugin.msg().send(p, "editor.zone.unknown-role", "role", "-", "roles", String.join(", ", EditorActions.ZONE_ROLES));
              return;
            }
          // The optional third argument is passed on with the role, or null when absent.
          actions.addZone(p, session, args[1], args.length > 2 ? args[2] : null);
        }
        case "loot" -> {
          // /ecos element add loot [x y z] — by look or by coordinates
          Block target = s.targetBlock(p, args, 1);
          if (target != null) actions.addLoot(p, session, target);
        }
        default -> plugin.msg().sendRaw(p, "editor.usage.element");
      }
    }

    @Override
    public List<String> complete(CommandSender from, String[] rest) {
      if (rest.length == 1) return List.of("add", "remove", "list", "set", "tp");
      String what = rest[0].toLowerCase(Locale.ROOT);
      if (what.equals("add")) {
        if (rest.length == 2) return List.of("input", "door", "zone", "loot");
        if (rest.length == 3 && rest[1].equalsIgnoreCase("input")) return EditorActions.INPUT_KINDS;
        if (rest.length == 3 && rest[1].equalsIgnoreCase("zone")) return EditorActions.ZONE_ROLES;
        // A team is suggested only for a zone with the "base" role.
        if (rest.length == 4
            && rest[1].equalsIgnoreCase("zone")
            && rest[2].equalsIgnoreCase("base")) return List.of("red", "blue");
        return List.of();
      }
      if ((what.equals("remove") || what.equals("set") || what.equals("tp")) && rest.length == 2)
        return refs(from);
      if (what.equals("set") && rest.length == 3)
        {
          String kind = rest[1].toLowerCase(Locale.ROOT);
          // The property list follows the prefix of the typed reference, so "input:3" offers input
          // properties.
          if (kind.startsWith("input"))
            return List.of("kind", "weight", "duration", "min-players", "key-color", "key-spawn", "clock");
          if (kind.startsWith("door"))
            return List.of("open-material", "rule", "mode", "inverted", "min-players");
          if (kind.startsWith("zone")) return List.of("team", "round", "role", "text");
          if (kind.startsWith("spawn")) return List.of("team");
        }
      if (what.equals("set") && rest.length == 4)
        {
          // Value suggestions depend only on the property name, whatever element the reference
          // names.
          return switch (rest[2].toLowerCase(Locale.ROOT)) {
            case "kind" -> EditorActions.INPUT_KINDS;
            case "key-color" -> EditorActions.KEY_COLORS;
            case "rule" -> List.of("all", "any");
            case "mode" -> List.of("hold", "latch");
            case "inverted" -> List.of("true", "false");
            case "team" -> List.of("red", "blue", "none");
            case "role" -> EditorActions.ZONE_ROLES;
            case "text" -> List.of("en", "es");
            case "open-material" -> List.of("AIR", "GLASS", "BARRIER");
            case "weight" -> List.of("1", "2", "3", "4");
            default -> List.of();
          };
        }
      return List.of();
    }

    /** References in the player's draft: input:N, door:N, zone:N, loot:N, spawn:N. */
    private List<String> refs(CommandSender from) {
      // Built from the live session arena, so suggestions include unsaved elements. Inputs and
      // doors are listed by their ids; zones, loot and spawns by 1-based position.
      if (!(from instanceof Player p) || !(plugin.editor() instanceof EditorServiceImpl ed))
        return List.of();
      EditorSession session = ed.session(p);
      if (session == null) return List.of();
      Arena arena = session.arena();
      List<String> out = new ArrayList<>();
      arena.inputs().forEach(i -> out.add("input:" + i.id()));
      arena.doors().forEach(d -> out.add("door:" + d.id()));
      for (int i = 1; i <= arena.zones().size(); i++) out.add("zone:" + i);
      for (int i = 1; i <= arena.loot().size(); i++) out.add("loot:" + i);
      for (int i = 1; i <= arena.spawns().size(); i++) out.add("spawn:" + i);
      return out;
    }
  }

  // /ecos link <door:N> <input:N...> [all|any] [hold|latch] (also the bare N) ///
  // /ecos unlink <door:N> [input:N] //

  private static final class LinkCommand extends Base {

    /**
     * True for "link", false for "unlink"; it selects the name, usage, argument parsing and
     * completion.
     */
    private final boolean link;

    LinkCommand(Shared s, boolean link) {
      super(s);
      this.link = link;
    }

    @Override
    public String name() {
      return link ? "link" : "unlink";
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public String usage() {
      return link
          ? "link <door:N> <input:N...> [all|any] [hold|latch]"
          : "unlink <door:N> [input:N]";
    }

    /** Number of a reference in prefix:N or bare N form, or null. */
    private static Integer ref(String text, String prefix) {
      // "door:3" and "3" both give 3. "door:x" gives null, and "input:3" with the prefix "door"
      // also gives null because the prefix is not stripped.
      String t = text.toLowerCase(Locale.ROOT);
      if (t.startsWith(prefix + ":")) t = t.substring(prefix.length() + 1);
      try {
        return Integer.parseInt(t);
      } catch (NumberFormatException bad) {
        return null;
      }
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      Player p = (Player) from;
      EditorSession session = s.session(p);
      if (session == null) return;
      EditorActions actions = s.editor(p).actions();
      Integer door = rest.length == 0 ? null : ref(rest[0], "door");
      // Unlink needs only a door; link also needs at least one more argument.
      if (door == null || (link && rest.length < 2)) {
        plugin.msg().sendRaw(p, link ? "editor.usage.link" : "editor.usage.unlink");
        return;
      }
      if (!link) {
        // A second argument must be a valid input reference; when it is absent, null is passed to
        // unlink.
        Integer input = rest.length > 1 ? ref(rest[1], "input") : null;
        if (rest.length > 1 && input == null) {
          plugin.msg().sendRaw(p, "editor.usage.unlink");
          return;
        }
        actions.unlink(p, session, door, input);
        return;
      }
      List<Integer> inputs = new ArrayList<>();
      // Stay null unless a word sets them, so the values left unset are passed on as null.
      Boolean requireAll = null;
      Boolean latch = null;
      // Words may come in any order, and a later word overrides an earlier one. "door:2
      // input:4,input:5 any latch" gives inputs [4, 5], requireAll false and latch true. Duplicate
      // inputs are kept in the list.
      for (int i = 1; i < rest.length; i++) {
        String tok = rest[i].toLowerCase(Locale.ROOT);
        switch (tok) {
          case "all" -> requireAll = true;
          case "any" -> requireAll = false;
          case "hold" -> latch = false;
          case "latch" -> latch = true;
          default -> {
            // comma-separated references are accepted (input:4,input:5)
            for (String part : tok.split(",")) {
              Integer in = ref(part, "input");
              if (in == null) {
                plugin.msg().sendRaw(p, "editor.usage.link");
                return;
              }
              inputs.add(in);
            }
          }
        }
      }
      // At least one input is required, so "link door:2 all" only prints the usage.
      if (inputs.isEmpty()) {
        plugin.msg().sendRaw(p, "editor.usage.link");
        return;
      }
      actions.link(p, session, door, inputs, requireAll, latch);
    }

    @Override
    public List<String> complete(CommandSender from, String[] rest) {
      if (!(from instanceof Player p) || !(plugin.editor() instanceof EditorServiceImpl ed))
        return List.of();
      EditorSession session = ed.session(p);
      if (session == null) return List.of();
      List<String> out = new ArrayList<>();
      // The first argument suggests door references from the draft; later ones suggest inputs
      // plus, for link only, the option words.
      if (rest.length == 1) session.draft.doors.forEach(d -> out.add("door:" + d.id()));
      else {
        session.draft.inputs.forEach(i -> out.add("input:" + i.id()));
        if (link) out.addAll(List.of("all", "any", "hold", "latch"));
      }
      return out;
    }
  }

  // /ecos checklist|save|cancel ///

  private static final class SimpleEditorCommand extends Base {

    /**
     * The command word, "checklist", "save" or "cancel", which also picks the branch in execute.
     */
    private final String name;

    SimpleEditorCommand(Shared s, String name) {
      super(s);
      this.name = name;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public String usage() {
      return name.equals("checklist") ? "checklist [skip|reset]" : name;
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      Player p = (Player) from;
      EditorSession session = s.session(p);
      if (session == null) return;
      EditorServiceImpl ed = s.editor(p);
      switch (name) {
        case "checklist" -> {
          // "skip" and "reset" act on checklist steps through the editor service; any other word,
          // or none, shows the checklist.
          String action = rest.length == 0 ? "" : rest[0].toLowerCase(Locale.ROOT);
          if (action.equals("skip")) ed.skipStep(p, session);
          else if (action.equals("reset")) ed.resetSkipped(p, session);
          else ed.actions().checklist(p, session);
        }
        case "save" -> ed.save(p, session);
        case "cancel" -> ed.actions().cancel(p, session);
        // Names outside the three registered ones do nothing.
        default -> { }
      }
    }

    @Override
    public List<String> complete(CommandSender from, String[] rest) {
      return name.equals("checklist") && rest.length == 1 ? List.of("skip", "reset") : List.of();
    }
  }

  // /ecos wand ///

  private static final class WandCommand extends Base {

    WandCommand(Shared s) {
      super(s);
    }

    @Override
    public String name() {
      return "wand";
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      Player p = (Player) from;
      EditorServiceImpl ed = s.editor(p);
      if (ed == null) return;
      // Needs only the editor service, not a session, so the wand can be fetched before an arena
      // is opened.
      ItemStack wand = ed.tools().create(p, EditorTools.Tool.WAND);
      // addItem returns the items that did not fit; a non-empty result means the wand was not
      // added, and it is not dropped either.
      if (!p.getInventory().addItem(wand).isEmpty()) {
        plugin.msg().send(p, "editor.wand.full");
        return;
      }
      plugin.msg().send(p, "editor.wand.given");
    }
  }

  // /ecos setlobby ///

  private static final class SetLobbyCommand extends Base {

    SetLobbyCommand(Shared s) {
      super(s);
    }

    @Override
    public String name() {
      return "setlobby";
    }

    @Override
    public boolean playerOnly() {
      return true;
    }

    @Override
    public void execute(CommandSender from, String label, String[] rest) {
      Player p = (Player) from;
      Location at = p.getLocation();
      // the lobby may not lie inside an arena
      if (plugin.arenas().at(at) != null) {
        plugin.msg().send(p, "editor.lobby.inside-arena");
        return;
      }
      // the config is not written back when it failed to load
      if (!plugin.isConfigLoadedOk()) {
        plugin.msg().send(p, "editor.lobby.config-broken");
        return;
      }
      // Stored as "world;x,y,z,yaw,pitch", with each number passed through Locs.round2.
      String encoded =
          at.getWorld().getName()
              + ";"
              + Locs.round2(at.getX())
              + ","
              + Locs.round2(at.getY())
              + ","
              + Locs.round2(at.getZ())
              + ","
              + Locs.round2(at.getYaw())
              + ","
              + Locs.round2(at.getPitch());
      plugin.getConfig().set("lobby-location", encoded);
      // Writes the whole config file with the new lobby-location key.
      plugin.saveConfig();
      plugin
          .msg()
          .send(p, "editor.lobby.set", "world", at.getWorld().getName(), "pos", Locs.pretty(at));
    }
  }
}
