package com.jaldevik.ecos.body;

import com.jaldevik.ecos.platform.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Per-viewer glow colors: an entity's glow outline takes the color of the team it is in on the
 * viewer's scoreboard, so each color gets its own team on each scoreboard.
 *
 * Entries are recorded per scoreboard as they are written, so they can be taken off again later.
 * Scoreboards are held by identity.
 */
public final class GlowTeams {

    /**
     * Every team whose name starts with this prefix is treated as ours: set may move entries out
     * of it, and removeEntry and cleanMainScoreboard may empty or unregister it.
     */
    public static final String PREFIX = "ecos_team_glow_";

    /** The entries this has put on each scoreboard. */
    private final Map<Scoreboard, Set<String>> used = new IdentityHashMap<>();

    /**
     * Put the entity in the team of the given color on the viewer's scoreboard (white when no color
     * is given). The entry is the entity's UUID string. An entity already in a team that is not one
     * of ours is left alone.
     */
    public void set(Player viewer, UUID entity, NamedTextColor color) {
        if (viewer == null || entity == null) return;
        Scoreboard board = viewer.getScoreboard();
        if (board == null) return;

        String entry = entity.toString();
        Team team = team(board, color == null ? NamedTextColor.WHITE : color);
        Team previous = board.getEntryTeam(entry);
        if (previous != team) {
            // Adding an entry that sits in another of our color teams moves it, since an entry
            // belongs to at most one team per scoreboard.
            if (previous != null && !previous.getName().startsWith(PREFIX)) return; // in a foreign team: do not take it over
            team.addEntry(entry);
        }
        // Recorded even when the entry was already in the right team, so forget still reaches it;
        // an entry left in a foreign team is never recorded.
        this.used.computeIfAbsent(board, ignored -> new HashSet<>()).add(entry);
    }

    private static Team team(Scoreboard board, NamedTextColor color) {
        // For example, red gives the team name "ecos_team_glow_red".
        String name = PREFIX + NamedTextColor.NAMES.key(color);
        Team team = board.getTeam(name);
        // Color and collision rule are set only when the team is first registered; a team that
        // already exists under this name keeps its own settings.
        if (team == null) {
            team = board.registerNewTeam(name);
            Platform.get().color(team, color);
            team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
        }
        return team;
    }

    /**
     * Take the entity out of our teams on every scoreboard it was put on. Unregisters no team.
     */
    public void forget(UUID entity) {
        if (entity == null) return;
        String entry = entity.toString();
        Iterator<Map.Entry<Scoreboard, Set<String>>> boards = this.used.entrySet().iterator();
        while (boards.hasNext()) {
            Map.Entry<Scoreboard, Set<String>> board = boards.next();
            // Skip scoreboards this entity was never recorded on, so teams there are not touched.
            if (!board.getValue().remove(entry)) continue;

            removeEntry(board.getKey(), entry);
            // Drop scoreboards with no entries left so the map does not keep them; removing
            // through the iterator avoids a concurrent modification.
            if (board.getValue().isEmpty()) boards.remove();
        }
    }

    /** Removes the entry only from a team of ours; an entry in any other team is left as it is. */
    private static void removeEntry(Scoreboard board, String entry) {
        try {
            Team team = board.getEntryTeam(entry);
            if (team != null && team.getName().startsWith(PREFIX)) team.removeEntry(entry);
        } catch (RuntimeException ex) {
            // ignored: a failed removal only leaves the entry colored
        }
    }

    /** The number of entries still recorded across all scoreboards. */
    public int size() {
        int held = 0;
        for (Set<String> entries : this.used.values()) held += entries.size();
        return held;
    }

    /** Take every recorded entry out of our teams, then unregister our teams from the main scoreboard. */
    public void clear() {
        for (Map.Entry<Scoreboard, Set<String>> board : new ArrayList<>(this.used.entrySet())) {
            for (String entry : board.getValue()) removeEntry(board.getKey(), entry);
        }
        this.used.clear();
        // Teams on other scoreboards stay registered, emptied of our recorded entries.
        cleanMainScoreboard();
    }

    /**
     * Unregister our teams from the main scoreboard, returning how many were removed. Scoreboard
     * errors are swallowed.
     */
    public static int cleanMainScoreboard() {
        int removed = 0;
        try {
            Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
            // Iterates a copy because unregistering changes the scoreboard's team set.
            for (Team team : new ArrayList<>(main.getTeams())) {
                if (team.getName().startsWith(PREFIX)) {
                    team.unregister();
                    removed++;
                }
            }
        } catch (RuntimeException ex) {
            // ignored: returns the count removed so far
        }
        return removed;
    }
}
