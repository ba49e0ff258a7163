package com.jaldevik.ecos.ui;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.integration.PapiText;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Per-player sidebar scoreboards.
 *
 * <p>One board per player, each with its own objective — the player's previous scoreboard is
 * kept aside and swapped back on hide. The sidebar has at most 15 lines.
 *
 * <p>Each line is one pre-registered team per row whose prefix holds the text; the row's entry is
 * never changed.
 *
 * <p>The teams of the player's previous scoreboard are mirrored into the board so their nametags
 * stay visible while the board is shown.
 */
public final class Sidebar {

  /** Hard vanilla limit for sidebar scoreboard lines. */
  private static final int MAX_LINES = 15;

  /**
   * Prefix of the per-row line teams, named ecos_line_0 to ecos_line_14. The snapshot skips them,
   * so the sidebar's own rows are never mirrored.
   */
  private static final String LINE_TEAM = "ecos_line_";

  /** Prefix of the game teams — those are never mirrored. */
  public static final String GAME_TEAM_PREFIX = "ecos_team_";

  /** Fallback for the per-player mirror interval; normally overridden by config. */
  private static final long MIRROR_INTERVAL_MS = 2000L;

  /** Placeholder address that is replaced by the configured server address. */
  private static final String OLD_ADDRESS = "play.yourserver.com";

  /** Snapshots of one scoreboard taken within this window are shared. */
  private static final long SNAPSHOT_NANOS = 25_000_000L;

  /** Keyed by scoreboard identity, not equals. */
  private static final Map<Scoreboard, Snapshot> SNAPSHOTS = new IdentityHashMap<>();
  /**
   * The System.nanoTime of the last cache reset. The whole snapshot map expires at once, not per
   * entry.
   */
  private static long snapshotsAt;

  /**
   * Cached once so that hash and copyTeam both walk the options in the same enum order.
   */
  private static final Team.Option[] OPTIONS = Team.Option.values();

  /** One line per possible team slot; the entry is "§N§r" — unique and invisible. */
  private static final String[] ENTRIES = new String[MAX_LINES];

  static {
    // Exactly 15 characters, one per line slot, so every entry differs. For example, ENTRIES[10]
    // is "§a§r".
    String digits = "0123456789abcde";
    for (int i = 0; i < MAX_LINES; i++) {
      ENTRIES[i] = "§" + digits.charAt(i) + "§r";
    }
  }

  /**
   * Keyed by player UUID. A player has a board exactly while a key exists here.
   */
  private static final Map<UUID, Board> BOARDS = new ConcurrentHashMap<>();

  private Sidebar() {}

  private static final class Board {

    final Scoreboard scoreboard;
    Objective objective;
    final Team[] teams = new Team[MAX_LINES];
    final String[] texts = new String[MAX_LINES];
    /** The scoreboard the player had before this board was shown. */
    Scoreboard previous;

    String title;
    int size;
    /**
     * Null until the first show, so the first pass with hide-numbers off touches nothing.
     */
    Boolean hideNumbers;

    /**
     * Names of the teams this board registered as mirrors. Only these are ever removed, never the
     * line teams or the game teams.
     */
    final Set<String> mirrored = new HashSet<>();
    /** Content hash of each currently-mirrored source team at its last rebuild. */
    final Map<String, Long> mirroredHash = new HashMap<>();

    /** The scoreboard the mirror last cloned from, and a fingerprint of the board's game teams. */
    Scoreboard mirroredFrom;

    long gameTeamsStamp;

    /** Millis of the last mirror pass. */
    long lastMirror;

    Board(Scoreboard scoreboard, Objective objective, Scoreboard previous, String title) {
      this.scoreboard = scoreboard;
      this.objective = objective;
      this.previous = previous;
      this.title = title;
    }
  }

  /**
   * Null when the plugin lookup throws. Every caller then falls back to its defaults.
   */
  private static FileConfiguration config() {
    try {
      return JavaPlugin.getPlugin(EcosPlugin.class).getConfig();
    } catch (RuntimeException ex) {
      return null; // plugin not available — defaults apply
    }
  }

  public static boolean enabled() {
    FileConfiguration cfg = config();
    return cfg == null || cfg.getBoolean("scoreboard.enabled", true);
  }

  /**
   * Show (or update in place) a viewer-specific sidebar. Title and lines are resolved with
   * PlaceholderAPI for the viewer; lines also get the server address substituted. Unchanged lines
   * are not re-sent.
   */
  public static void show(Player player, String title, List<String> lines) {
    if (player == null || !player.isOnline()) {
      return;
    }
    FileConfiguration cfg = config();
    if (cfg != null && !cfg.getBoolean("scoreboard.enabled", true)) {
      hide(player);
      return;
    }
    // Resolved before the board lookup so it can be compared with the cached title. An unchanged
    // title is not re-sent.
    String resolvedTitle = title == null ? "" : PapiText.apply(player, title);
    Board board = BOARDS.get(player.getUniqueId());
    if (board == null) {
      Scoreboard fresh = Bukkit.getScoreboardManager().getNewScoreboard();
      Objective objective =
          Platform.get().registerObjective(fresh, "ecos", Msg.color(resolvedTitle));
      objective.setDisplaySlot(DisplaySlot.SIDEBAR);
      // The previous scoreboard is captured before the player is switched, so hide can restore it.
      board = new Board(fresh, objective, player.getScoreboard(), resolvedTitle);
      BOARDS.put(player.getUniqueId(), board);
    } else if (!Objects.equals(board.title, resolvedTitle)) {
      board.title = resolvedTitle;
      Platform.get().title(board.objective, Msg.color(resolvedTitle));
    }

    // Hiding score numbers is applied to the objective; turning it back off rebuilds the
    // objective, and only on an actual change.
    boolean hideNumbers = cfg != null && cfg.getBoolean("scoreboard.hide-numbers", false);
    // The revert branch below runs only when the setting goes from true to false. A first show
    // with false leaves the objective as registered.
    if (board.hideNumbers == null || board.hideNumbers != hideNumbers) {
      if (hideNumbers) {
        Platform.get().hideNumbers(board.objective);
      } else if (board.hideNumbers != null) {
        // revert needs a fresh objective — scores are re-set below
        board.objective.unregister();
        board.objective =
            Platform.get().registerObjective(board.scoreboard, "ecos", Msg.color(resolvedTitle));
        board.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // -1 never equals a line count, so step 2 always runs after a rebuild.
        board.size = -1; // every entry must be re-set on the rebuilt objective
      }
      board.hideNumbers = hideNumbers;
    }

    List<String> rows = lines == null ? List.of() : lines;
    // Rows past the 15th are dropped silently.
    int count = Math.min(rows.size(), MAX_LINES);
    String address =
        cfg == null ? OLD_ADDRESS : cfg.getString("scoreboard.server-address", OLD_ADDRESS);

    // 1) write text into the teams (position-stable, prefix only) — before touching scores
    for (int i = 0; i < count; i++) {
      String text = ownText(player, rows.get(i) == null ? "" : rows.get(i), address);
      Team team = board.teams[i];
      if (team == null) {
        team = board.scoreboard.registerNewTeam(LINE_TEAM + i);
        team.addEntry(ENTRIES[i]);
        board.teams[i] = team;
      }
      // A null in texts means "not sent", so a cleared row always gets its prefix written again.
      if (!text.equals(board.texts[i])) {
        board.texts[i] = text;
        Platform.get().prefix(team, Msg.color(text));
      }
    }
    // 2) scores, but only when the line count changed
    if (count != board.size) {
      for (int i = 0; i < MAX_LINES; i++) {
        if (i < count) {
          // Row 0 gets the highest score so it shows on top. With 3 rows the scores are 3, 2, 1.
          board.objective.getScore(ENTRIES[i]).setScore(count - i);
        } else if (i < board.size || board.texts[i] != null) {
          board.scoreboard.resetScores(ENTRIES[i]); // entry stays from creation, only the score goes
          board.texts[i] = null;
        }
      }
      board.size = count;
    }
    // the player's current scoreboard is the mirror's source
    Scoreboard owner = player.getScoreboard();
    if (owner != board.scoreboard) {
      // Always re-captured when the player is not on the board, including on first show, before
      // the mirror runs.
      board.previous = owner; // re-capture if the player moved between scoreboards meanwhile
      board.lastMirror = 0L; // fresh source scoreboard — clone its teams right away
    }
    boolean mirror = cfg == null || cfg.getBoolean("scoreboard.mirror-teams", true);
    // Mirroring runs before the switch below, so the nametags are already present on the first
    // frame.
    mirrorTeams(board, mirror, mirrorIntervalMs(cfg));
    if (owner != board.scoreboard) {
      player.setScoreboard(board.scoreboard); // last: never show a half-written board
    }
  }

  /**
   * Line text: substitute {@code {server}} and the placeholder address with the configured address,
   * then resolve PlaceholderAPI for the viewer.
   */
  private static String ownText(Player player, String raw, String address) {
    // substitution is skipped for strings without "{" or the placeholder address
    if (address != null && (raw.indexOf('{') >= 0 || raw.contains(OLD_ADDRESS))) {
      // "{server}" is replaced first, then every literal placeholder address.
      raw = raw.replace("{server}", address).replace(OLD_ADDRESS, address);
    }
    return PapiText.apply(player, raw);
  }

  /** {@code scoreboard.mirror-interval-seconds} in millis, clamped to 0.5–60 s. */
  private static long mirrorIntervalMs(FileConfiguration cfg) {
    if (cfg == null) {
      return MIRROR_INTERVAL_MS;
    }
    double seconds = cfg.getDouble("scoreboard.mirror-interval-seconds", 2.0);
    // !(seconds > 0) also catches NaN, where Math.max/min would propagate it
    if (!(seconds > 0)) {
      return MIRROR_INTERVAL_MS;
    }
    // For example, 0.2 gives 500 ms, 1.5 gives 1500 ms, and 90 gives 60000 ms.
    return Math.round(Math.max(0.5, Math.min(60.0, seconds)) * 1000.0);
  }

  // ---------------------------------------------------------------------------
  // Mirror of the previous scoreboard's teams (nametags), throttled and change-detected

  /** One mirrored team: the source team, its name, and its content hash at snapshot time. */
  private record TeamState(Team team, String name, long hash) {}

  /** A scoreboard's mirrorable teams and their content hashes. */
  private record Snapshot(List<TeamState> teams) {}

  /**
   * The mirrorable teams of a scoreboard with their content hashes, shared for up to
   * {@link #SNAPSHOT_NANOS}.
   */
  private static Snapshot snapshot(Scoreboard scoreboard) {
    long now = System.nanoTime();
    // Boards of many players often share one source scoreboard. Within 25 ms they reuse one hashed
    // scan.
    if (now - snapshotsAt >= SNAPSHOT_NANOS) {
      SNAPSHOTS.clear();
      snapshotsAt = now;
    }
    Snapshot cached = SNAPSHOTS.get(scoreboard);
    if (cached != null) {
      return cached;
    }
    List<TeamState> teams = new ArrayList<>();
    for (Team source : scoreboard.getTeams()) {
      try {
        String name = source.getName();
        // Line teams and game teams are never copied into a board.
        if (name.startsWith(LINE_TEAM) || name.startsWith(GAME_TEAM_PREFIX)) {
          continue;
        }
        teams.add(new TeamState(source, name, hash(source)));
      } catch (RuntimeException ignored) {
        // a team that can't be read is skipped
      }
    }
    Snapshot snapshot = new Snapshot(teams);
    SNAPSHOTS.put(scoreboard, snapshot);
    return snapshot;
  }

  /**
   * Content hash of everything {@link #copyTeam} copies. Stable across calls for unchanged content:
   * the entry sum is order-independent and the options iterate in enum order.
   */
  private static long hash(Team team) {
    long h = 1125899906842597L;
    Platform p = Platform.get();
    h = 31 * h + Objects.hashCode(p.displayName(team));
    h = 31 * h + Objects.hashCode(p.prefix(team));
    h = 31 * h + Objects.hashCode(p.suffix(team));
    h = 31 * h + Objects.hashCode(p.color(team));
    h = 31 * h + (team.allowFriendlyFire() ? 1 : 2);
    h = 31 * h + (team.canSeeFriendlyInvisibles() ? 1 : 2);
    for (Team.Option option : OPTIONS) {
      h = 31 * h + team.getOption(option).ordinal();
    }
    Set<String> entries = team.getEntries();
    h = 31 * h + entries.size();
    h = 31 * h + entries.hashCode();
    long entrySum = 0;
    for (String entry : entries) {
      entrySum += entry.hashCode() * 0x9E3779B97F4A7C15L; // a sum: immune to traversal order
    }
    return 31 * h + entrySum;
  }

  /** Fingerprint of the game teams on a scoreboard: their names and sizes. */
  private static long gameTeamsStamp(Scoreboard source) {
    long stamp = 0;
    for (Team team : source.getTeams()) {
      if (!team.getName().startsWith(GAME_TEAM_PREFIX)) {
        continue;
      }
      stamp = 31 * stamp + team.getName().hashCode();
      stamp = 31 * stamp + team.getSize();
    }
    return stamp;
  }

  /**
   * Keep the player's previous teams (nametags) inside the sidebar scoreboard. A
   * {@code intervalMs} timer gates the pass, per-team content hashes decide which teams to rebuild,
   * and teams gone from the source are unregistered. With mirroring off or no separate source, all
   * mirrored teams are removed.
   */
  private static void mirrorTeams(Board board, boolean mirror, long intervalMs) {
    long now = System.currentTimeMillis();
    // The timer gates only active mirroring. Turning mirroring off clears the mirrors on the very
    // next call.
    if (mirror && now - board.lastMirror < intervalMs) {
      return; // not due yet
    }
    board.lastMirror = now;
    Scoreboard source = board.previous;
    // With no separate source there is nothing to mirror, so every mirrored team is dropped.
    if (!mirror || source == null || source == board.scoreboard) {
      for (String name : board.mirrored) {
        Team stale = board.scoreboard.getTeam(name);
        if (stale != null) {
          safeUnregister(stale);
        }
      }
      board.mirrored.clear();
      board.mirroredHash.clear();
      board.mirroredFrom = null;
      return;
    }

    // a new source or changed game teams on the board invalidate every cached hash
    long fingerprint = gameTeamsStamp(board.scoreboard);
    // The source is compared by identity, matching the IdentityHashMap cache.
    if (board.mirroredFrom != source || board.gameTeamsStamp != fingerprint) {
      board.mirroredHash.clear();
      board.mirroredFrom = source;
      board.gameTeamsStamp = fingerprint;
    }

    // The 15 line entries. A mirrored team must never take them, because adding an entry to a team
    // moves it out of its line team.
    Set<String> reserved = Set.of(ENTRIES);
    Set<String> seen = new HashSet<>();
    for (TeamState state : snapshot(source).teams()) {
      String name = state.name();
      // Marked seen before the try, so a team whose copy throws is retried rather than
      // unregistered.
      seen.add(name);
      try {
        Team ownTeam = board.scoreboard.getTeam(name);
        Long cached = board.mirroredHash.get(name);
        if (ownTeam != null && cached != null && cached == state.hash()) {
          continue; // content unchanged — nothing to send
        }
        if (ownTeam == null) {
          ownTeam = board.scoreboard.registerNewTeam(name);
        }
        board.mirrored.add(name); // claim before the (throwing) copy: a failed copy must stay retryable
        // No hash is left behind if copyTeam throws, so the next pass copies the team again.
        board.mirroredHash.remove(name);
        copyTeam(state.team(), ownTeam, reserved);
        // the hash describes the source content, so an unchanged source skips the next pass
        board.mirroredHash.put(name, state.hash());
      } catch (RuntimeException ignored) {
        // a failed copy is retried on the next pass
      }
    }
    // Mirrored teams that are no longer in the source snapshot are unregistered here.
    Iterator<String> it = board.mirrored.iterator();
    while (it.hasNext()) {
      String name = it.next();
      if (seen.contains(name)) {
        continue;
      }
      Team stale = board.scoreboard.getTeam(name);
      if (stale != null) {
        safeUnregister(stale);
      }
      board.mirroredHash.remove(name);
      it.remove();
    }
  }

  /** Copy one source team into the sidebar scoreboard's team; only differences are written. */
  private static void copyTeam(Team source, Team ownTeam, Set<String> reserved) {
    Platform p = Platform.get();
    Component dn = p.displayName(source);
    if (!Objects.equals(dn, p.displayName(ownTeam))) {
      p.displayName(ownTeam, dn);
    }
    Component prefix = p.prefix(source);
    if (!Objects.equals(prefix, p.prefix(ownTeam))) {
      p.prefix(ownTeam, prefix);
    }
    Component suffix = p.suffix(source);
    if (!Objects.equals(suffix, p.suffix(ownTeam))) {
      p.suffix(ownTeam, suffix);
    }
    NamedTextColor color = p.color(source);
    if (!Objects.equals(color, p.color(ownTeam))) {
      p.color(ownTeam, color);
    }
    if (source.allowFriendlyFire() != ownTeam.allowFriendlyFire()) {
      ownTeam.setAllowFriendlyFire(source.allowFriendlyFire());
    }
    if (source.canSeeFriendlyInvisibles() != ownTeam.canSeeFriendlyInvisibles()) {
      ownTeam.setCanSeeFriendlyInvisibles(source.canSeeFriendlyInvisibles());
    }
    for (Team.Option option : OPTIONS) {
      Team.OptionStatus status = source.getOption(option);
      if (status != ownTeam.getOption(option)) {
        ownTeam.setOption(option, status);
      }
    }
    Set<String> sourceEntries = source.getEntries();
    for (String entry : ownTeam.getEntries()) {
      if (!sourceEntries.contains(entry)) {
        ownTeam.removeEntry(entry);
      }
    }
    for (String entry : sourceEntries) {
      if (reserved.contains(entry)) {
        continue; // never occupy a score slot of our own sidebar
      }
      // An entry belongs to at most one team per scoreboard, and adding it moves it. Skipping it
      // keeps the entry in its game team.
      if (ownTeam.hasEntry(entry) || inGameTeam(ownTeam, entry)) {
        continue; // already present, or held by a game team
      }
      ownTeam.addEntry(entry);
    }
  }

  /** Whether the target scoreboard's team for {@code entry} is one of our game teams. */
  private static boolean inGameTeam(Team ownTeam, String entry) {
    Scoreboard board = ownTeam.getScoreboard();
    Team occupant = board == null ? null : board.getEntryTeam(entry);
    return occupant != null && occupant.getName().startsWith(GAME_TEAM_PREFIX);
  }

  /** Unregister, ignoring a team that is already gone. */
  private static void safeUnregister(Team team) {
    try {
      team.unregister();
    } catch (RuntimeException ignored) {
      // the team is already gone
    }
  }

  /** Restore the player's previous scoreboard and drop our board. No-op if none was shown. */
  public static void hide(Player player) {
    if (player == null) {
      return;
    }
    Board board = BOARDS.remove(player.getUniqueId());
    if (board == null) {
      return;
    }
    // The scoreboard is restored only if the player is still on ours. A board set by something
    // else is left alone.
    if (player.isOnline() && player.getScoreboard() == board.scoreboard) {
      Scoreboard fallback = board.previous;
      // Falls back to the main scoreboard when there is no distinct previous one.
      if (fallback == null || fallback == board.scoreboard) {
        fallback = Bukkit.getScoreboardManager().getMainScoreboard();
      }
      player.setScoreboard(fallback);
    }
  }

  /** Drop the board without touching the player's scoreboard. */
  public static void forget(UUID uuid) {
    if (uuid != null) {
      BOARDS.remove(uuid);
    }
  }

  /** Strip every board from whoever has one. */
  public static void hideAll() {
    // Iterates over a copy, because hide removes keys from BOARDS.
    for (UUID id : new ArrayList<>(BOARDS.keySet())) {
      Player online = Bukkit.getPlayer(id);
      if (online != null) {
        hide(online);
      } else {
        // Offline players only lose the bookkeeping.
        BOARDS.remove(id);
      }
    }
  }

  /** The board's own scoreboard instance, if one is shown. */
  public static Scoreboard scoreboardOf(Player player) {
    Board board = player == null ? null : BOARDS.get(player.getUniqueId());
    return board == null ? null : board.scoreboard;
  }

  /** Whether the player currently has a board. */
  public static boolean isShown(Player player) {
    return player != null && BOARDS.containsKey(player.getUniqueId());
  }
}
