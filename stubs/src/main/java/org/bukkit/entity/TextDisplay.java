// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

/** A text display. */
public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    String getText();
    void setText(String text);
    void setLineWidth(int width);
    void setShadowed(boolean shadowed);
    void setDefaultBackground(boolean defaultBackground);
    void setAlignment(TextAlignment alignment);

    /** Text alignment. */
    enum TextAlignment { CENTER, LEFT, RIGHT }
}
