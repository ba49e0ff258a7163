// Stand-in host: a scoreboard objective, not the host's own code.
package standin.player;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/** An objective: display name, slot and the entries' scores. */
final class ObjectiveImpl implements Objective {
    private final ScoreboardImpl board;
    private final String name;
    Component displayName;
    final Map<String, Integer> scores = new LinkedHashMap<>();

    ObjectiveImpl(ScoreboardImpl board, String name, Component displayName) {
        this.board = board; this.name = name; this.displayName = displayName;
    }

    @Override public String getName() { return name; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public void setDisplayName(String name) { displayName = Texts.legacy(name); }
    @Override public void setDisplaySlot(DisplaySlot slot) {
        board.slots.values().remove(this);
        if (slot != null) board.slots.put(slot, this);
    }
    /**
     * The format is ignored in this stub, while Paper stores it on the objective.
     */
    @Override public void numberFormat(NumberFormat format) {}
    @Override public Score getScore(String entry) { return score -> scores.put(entry, score); }
    @Override public void unregister() {
        // Later calls on this objective still work here, whereas Bukkit throws
        // IllegalStateException once it is unregistered.
        board.objectives.remove(name);
        board.slots.values().remove(this);
    }
}
