// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

/** Meta of a written or writable book. */
public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);
    void setAuthor(String author);
    Spigot spigot();

    /** Spigot's page calls with BungeeCord components. */
    class Spigot {
        public void setPages(List<BaseComponent[]> pages) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
