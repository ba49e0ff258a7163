// Stand-in host: display entities, not the host's own code.
package standin.world;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/** A display entity (no bounding box): how it shows, which the stand-in only keeps. */
abstract class DisplayImpl extends EntityImpl implements Display {
    private Billboard billboard = Billboard.FIXED;
    private Color glowColor;
    private int teleportDuration;
    private Transformation transformation;

    DisplayImpl(WorldImpl world, Location at, EntityType type) { super(world, at, type); }

    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    @Override public void setGlowColorOverride(Color color) { glowColor = color; }
    /**
     * Any value is stored here; the server rejects a duration outside 0-59 with
     * IllegalArgumentException.
     */
    @Override public void setTeleportDuration(int duration) { teleportDuration = duration; }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    /** A text display. */
    static final class Text extends DisplayImpl implements TextDisplay {
        private Component text = Component.empty();
        private int lineWidth = 200;
        private boolean shadowed;
        private boolean defaultBackground;
        private TextAlignment alignment = TextAlignment.CENTER;

        Text(WorldImpl world, Location at) { super(world, at, EntityType.TEXT_DISPLAY); }

        @Override public Component text() { return text; }
        @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
        @Override public String getText() { return LegacyComponentSerializer.legacySection().serialize(text); }
        @Override public void setText(String text) { this.text = LegacyComponentSerializer.legacySection().deserialize(text == null ? "" : text); }
        @Override public void setLineWidth(int width) { lineWidth = width; }
        @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
        @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
        @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    }

    /** An item display. */
    static final class ItemView extends DisplayImpl implements ItemDisplay {
        private ItemStack item;

        ItemView(WorldImpl world, Location at) { super(world, at, EntityType.ITEM_DISPLAY); }

        @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    }
}
