// Stand-in host: a scoreboard in memory, not the host's own code.
package standin.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Objectives with their scores and display slots, and teams. */
final class ScoreboardImpl implements Scoreboard {
    final Map<String, ObjectiveImpl> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, ObjectiveImpl> slots = new EnumMap<>(DisplaySlot.class);
    final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    /**
     * The criteria is ignored in this stub, unlike Bukkit, which keeps it on the objective.
     */
    @Override public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        ObjectiveImpl o = new ObjectiveImpl(this, name, displayName);
        objectives.put(name, o);
        return o;
    }
    @Override public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        return registerNewObjective(name, criteria, Texts.legacy(displayName));
    }
    @Override public void resetScores(String entry) { objectives.values().forEach(o -> o.scores.remove(entry)); }

    @Override public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl t = new TeamImpl(this, name);
        teams.put(name, t);
        return t;
    }
    @Override public Team getTeam(String name) { return teams.get(name); }
    @Override public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }
    @Override public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.entries.contains(entry)).findFirst().orElse(null);
    }

    /** The sidebar as shown: title, then each entry (with its team's prefix and suffix) by score, high first; empty without one. */
    List<String> sidebar() {
        ObjectiveImpl o = slots.get(DisplaySlot.SIDEBAR);
        List<String> out = new ArrayList<>();
        if (o == null) return out;
        out.add(Texts.plain(o.displayName));
        o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .forEach(e -> {
                    TeamImpl t = (TeamImpl) getEntryTeam(e.getKey());
                    out.add(t == null ? Texts.strip(e.getKey())
                            : Texts.plain(t.prefix) + Texts.strip(e.getKey()) + Texts.plain(t.suffix));
                });
        return out;
    }
}
