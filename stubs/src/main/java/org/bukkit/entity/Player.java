// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile();
    Locale locale();
    String getLocale();
    boolean isSneaking();
    boolean isSprinting();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    void setFlying(boolean flying);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    boolean canSee(Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean performCommand(String command);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void saveData();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    void openBook(ItemStack book);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    Spigot spigot();

    /** Spigot's extra player calls; the host overrides them. */
    class Spigot {
        public void respawn() { throw new UnsupportedOperationException("Not supported yet."); }
        public void sendMessage(BaseComponent component) { throw new UnsupportedOperationException("Not supported yet."); }
        public void sendMessage(ChatMessageType position, BaseComponent component) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
