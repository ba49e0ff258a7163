// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.Map;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/** Leather armour meta: the dye colour. */
public class LeatherArmorMetaImpl extends MetaImpl implements LeatherArmorMeta {
    /** The undyed leather colour. */
    private static final Color DEFAULT = Color.fromRGB(0xA06540);

    private Color color;

    public Color getColor() { return color == null ? DEFAULT : color; }
    @Override public void setColor(Color color) { this.color = color; }

    @Override public LeatherArmorMetaImpl clone() { return (LeatherArmorMetaImpl) super.clone(); }
    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (color != null) map.put("color", color.asRGB());
        return map;
    }
    @Override protected void load(Map<String, Object> map) {
        super.load(map);
        if (map.get("color") instanceof Number n) color = Color.fromRGB(n.intValue());
    }
}
