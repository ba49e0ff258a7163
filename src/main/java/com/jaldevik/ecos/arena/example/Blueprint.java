package com.jaldevik.ecos.arena.example;

import com.jaldevik.ecos.arena.BlockGrid;
import com.jaldevik.ecos.arena.SignText;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Coordinate-frame helper for example builders: a {@link BlockGrid} plus
 * an origin offset that is added to every coordinate.
 */
public final class Blueprint {

    private final BlockGrid grid;
    /**
     * The origin starts at 0,0,0 and applies to every later call until origin() is called again.
     */
    private int ox;
    private int oy;
    private int oz;

    public Blueprint(int sizeX, int sizeY, int sizeZ) {
        this.grid = new BlockGrid(sizeX, sizeY, sizeZ);
    }

    public BlockGrid grid() {
        return grid;
    }

    public Blueprint origin(int x, int y, int z) {
        this.ox = x;
        this.oy = y;
        this.oz = z;
        return this;
    }

    public boolean inside(int x, int y, int z) {
        return grid.inside(x + ox, y + oy, z + oz);
    }

    public void set(int x, int y, int z, String data) {
        grid.set(x + ox, y + oy, z + oz, data);
    }

    public String get(int x, int y, int z) {
        return grid.get(x + ox, y + oy, z + oz);
    }

    /** True outside the grid or where the block is air. */
    public boolean air(int x, int y, int z) {
        // Positions outside the grid count as air, so probes at the edge see an opening.
        return !inside(x, y, z) || BlockGrid.isAir(get(x, y, z));
    }

    /** Inclusive box fill. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, String data) {
        // Corners may come in any order, and both ends are included.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    set(x, y, z, data);
                }
            }
        }
    }

    /**
     * Place a sign blockstate and attach up to four front-face lines,
     * each colored and serialized to JSON; missing or empty lines become
     * empty text.
     */
    public void sign(int x, int y, int z, String data, List<String> lines) {
        set(x, y, z, data);
        List<String> json = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            // A null list, a short list or a null line gives empty text, and lines past the fourth
            // are dropped.
            String line = lines != null && i < lines.size() ? lines.get(i) : "";
            json.add(line == null || line.isEmpty()
                    ? "\"\""
                    : GsonComponentSerializer.gson().serialize(Msg.color(line)));
        }
        // The back face is left empty.
        grid.sign(x + ox, y + oy, z + oz, new SignText(json, List.of()));
    }

    /** Deterministic 0..n-1 hash for decorative scatter. */
    public static int noise(int x, int y, int z, int n) {
        // int products wrap on overflow, and the result depends only on the inputs.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h = (h ^ (h >>> 13)) * 1540483477;
        // floorMod keeps the result in 0..n-1 even when h is negative; n must be positive.
        return Math.floorMod(h ^ (h >>> 15), n);
    }
}
