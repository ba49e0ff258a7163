// Stand-in host: a block entity's data, not the host's own code.
package standin.world;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import standin.item.DataContainer;

/** What a block entity keeps: sign lines (front, back) and wax, and its persistent data. */
final class TileData {
    static final String[] SIDES = {"front", "back"};
    final Component[][] lines = new Component[2][4];
    boolean waxed;
    DataContainer data = new DataContainer();

    TileData() { for (Component[] side : lines) Arrays.fill(side, Component.empty()); }

    TileData copy() {
        TileData c = new TileData();
        for (int i = 0; i < 2; i++) c.lines[i] = lines[i].clone();
        c.waxed = waxed;
        c.data = data.copy();
        return c;
    }

    /** One line of JSON for a saved world: each side's lines as text components, the wax and the data. */
    String toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int s = 0; s < 2; s++) json.put(SIDES[s], Arrays.stream(lines[s]).map(GsonComponentSerializer.gson()::serialize).toList());
        json.put("waxed", waxed);
        json.put("data", data.toMap());
        return new Gson().toJson(json);
    }

    @SuppressWarnings("unchecked")
    static TileData fromJson(String text) {
        Map<String, Object> json = new Gson().fromJson(text, Map.class);
        TileData t = new TileData();
        for (int s = 0; s < 2; s++) {
            List<?> side = (List<?>) json.get(SIDES[s]);
            for (int i = 0; i < 4; i++) t.lines[s][i] = GsonComponentSerializer.gson().deserialize((String) side.get(i));
        }
        t.waxed = Boolean.TRUE.equals(json.get("waxed"));
        t.data = DataContainer.fromMap((Map<String, Object>) json.get("data"));
        return t;
    }
}
