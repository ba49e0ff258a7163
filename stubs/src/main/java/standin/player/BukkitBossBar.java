// Stand-in host: a Bukkit boss bar, not the host's own code.
package standin.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar with its viewers; each viewer (a {@link PlayerImpl}) lists the bars it sees. */
public final class BukkitBossBar implements BossBar {
    private String title;
    private BarColor color;
    private BarStyle style;
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BukkitBossBar(String title, BarColor c, BarStyle s, BarFlag... flags) {
        this.title = title; color = c; style = s; this.flags.addAll(Arrays.asList(flags));
    }

    /** The title as shown, without § codes. */
    String title() { return Texts.strip(title); }
    double progress() { return progress; }
    boolean visible() { return visible; }

    /**
     * Viewers are not told of the new title in this stub, whereas Bukkit updates the bar each
     * viewer sees when the title changes.
     */
    @Override public void setTitle(String title) { this.title = title; }
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public void setStyle(BarStyle style) { this.style = style; }
    @Override public void addFlag(BarFlag flag) { flags.add(flag); }
    @Override public void removeFlag(BarFlag flag) { flags.remove(flag); }
    @Override public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }
    @Override public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        ((PlayerImpl) player).bukkitBars.add(this);
        if (visible) ((PlayerImpl) player).barShown(title(), true);
    }
    @Override public void removePlayer(Player player) {
        if (!players.remove(player)) return;
        ((PlayerImpl) player).bukkitBars.remove(this);
        if (visible) ((PlayerImpl) player).barShown(title(), false);
    }
    @Override public void removeAll() { new ArrayList<>(players).forEach(this::removePlayer); }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    @Override public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        players.forEach(p -> ((PlayerImpl) p).barShown(title(), visible));
    }
}
