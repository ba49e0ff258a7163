// Stand-in host: a scoreboard team, not the host's own code.
package standin.player;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** A team; texts are kept as components, the legacy (Spigot) calls convert. */
final class TeamImpl implements Team {
    private final ScoreboardImpl board;
    private final String name;
    private Component displayName;
    Component prefix = Component.empty();
    Component suffix = Component.empty();
    private NamedTextColor color;
    private boolean friendlyFire = true;
    private boolean seeInvisibles = true;
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    final Set<String> entries = new LinkedHashSet<>();

    TeamImpl(ScoreboardImpl board, String name) { this.board = board; this.name = name; displayName = Component.text(name); }

    @Override public String getName() { return name; }
    @Override public Scoreboard getScoreboard() { return board; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public String getDisplayName() { return Texts.LEGACY.serialize(displayName); }
    @Override public void setDisplayName(String name) { displayName = Texts.legacy(name); }
    @Override public Component prefix() { return prefix; }
    @Override public void prefix(Component prefix) { this.prefix = prefix; }
    @Override public String getPrefix() { return Texts.LEGACY.serialize(prefix); }
    @Override public void setPrefix(String prefix) { this.prefix = Texts.legacy(prefix); }
    @Override public Component suffix() { return suffix; }
    @Override public void suffix(Component suffix) { this.suffix = suffix; }
    @Override public String getSuffix() { return Texts.LEGACY.serialize(suffix); }
    @Override public void setSuffix(String suffix) { this.suffix = Texts.legacy(suffix); }
    @Override public boolean hasColor() { return color != null; }
    @Override public TextColor color() { return color; }
    @Override public void color(NamedTextColor color) { this.color = color; }
    @Override public ChatColor getColor() {
        return color == null ? ChatColor.RESET : ChatColor.valueOf(NamedTextColor.NAMES.key(color).toUpperCase(Locale.ROOT));
    }
    @Override public void setColor(ChatColor color) {
        this.color = color == null || !color.isColor() ? null : NamedTextColor.NAMES.value(color.name().toLowerCase(Locale.ROOT));
    }
    @Override public boolean allowFriendlyFire() { return friendlyFire; }
    @Override public void setAllowFriendlyFire(boolean enabled) { friendlyFire = enabled; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeInvisibles; }
    @Override public void setCanSeeFriendlyInvisibles(boolean enabled) { seeInvisibles = enabled; }
    @Override public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }
    @Override public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    @Override public Set<String> getEntries() { return Set.copyOf(entries); }
    @Override public int getSize() { return entries.size(); }
    @Override public boolean hasEntry(String entry) { return entries.contains(entry); }
    /** An entry belongs to one team of a board: adding moves it. */
    @Override public void addEntry(String entry) {
        board.teams.values().forEach(t -> t.entries.remove(entry));
        entries.add(entry);
    }
    @Override public boolean removeEntry(String entry) { return entries.remove(entry); }
    /**
     * Later calls on this team still work here, whereas Bukkit throws IllegalStateException once
     * it is unregistered.
     */
    @Override public void unregister() { board.teams.remove(name, this); }
}
