// Stand-in host: text conversions for what players see, not the host's own code.
package standin.player;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.MetaImpl;

/** Plain text of components and legacy strings, and one-line item descriptions. */
final class Texts {
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Texts() {}

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    /** A legacy string without its § codes. */
    static String strip(String legacy) { return legacy == null ? "" : plain(LEGACY.deserialize(legacy)); }
    static Component legacy(String s) { return s == null ? Component.empty() : LEGACY.deserialize(s); }

    /** "TYPE xN "name" [lore / lore]"; "-" for an empty slot. */
    static String item(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return "-";
        StringBuilder b = new StringBuilder(stack.getType().name());
        if (stack.getAmount() != 1) b.append(" x").append(stack.getAmount());
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta != null && meta.displayName() != null) b.append(" \"").append(plain(meta.displayName())).append('"');
        List<Component> lore = meta instanceof MetaImpl m ? m.lore() : null;
        if (lore != null && !lore.isEmpty()) b.append(" [").append(String.join(" / ", lore.stream().map(Texts::plain).toList())).append(']');
        return b.toString();
    }
}
