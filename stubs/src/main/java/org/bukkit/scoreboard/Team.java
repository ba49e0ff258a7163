// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.ChatColor;

/** A scoreboard team (Paper's Component and Spigot's legacy text calls merged). */
public interface Team {
    String getName();
    Scoreboard getScoreboard();
    Component displayName();
    void displayName(Component name);
    String getDisplayName();
    void setDisplayName(String name);
    Component prefix();
    void prefix(Component prefix);
    String getPrefix();
    void setPrefix(String prefix);
    Component suffix();
    void suffix(Component suffix);
    String getSuffix();
    void setSuffix(String suffix);
    boolean hasColor();
    TextColor color();
    void color(NamedTextColor color);
    ChatColor getColor();
    void setColor(ChatColor color);
    boolean allowFriendlyFire();
    void setAllowFriendlyFire(boolean enabled);
    boolean canSeeFriendlyInvisibles();
    void setCanSeeFriendlyInvisibles(boolean enabled);
    OptionStatus getOption(Option option);
    void setOption(Option option, OptionStatus status);
    Set<String> getEntries();
    int getSize();
    boolean hasEntry(String entry);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    void unregister();

    /** A team option. */
    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    /** Who an option applies to. */
    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
}
