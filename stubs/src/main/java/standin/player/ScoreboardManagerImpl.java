// Stand-in host: the scoreboard manager, not the host's own code.
package standin.player;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** The main scoreboard and fresh ones. */
public final class ScoreboardManagerImpl implements ScoreboardManager {
    private final Scoreboard main = new ScoreboardImpl();

    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override public Scoreboard getNewScoreboard() { return new ScoreboardImpl(); }
}
