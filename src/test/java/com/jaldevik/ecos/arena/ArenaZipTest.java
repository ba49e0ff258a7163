/*
 * Builds arena packages in memory as zip archives and feeds them to ArenaPorterImpl.read with a
 * one-megabyte limit and fixed further limits. entries makes a valid arena.yml and blocks.dat for
 * one small arena, and each test changes a fresh copy of that map. zip packs the map in insertion
 * order, and assertRefused checks that reading throws ArenaPortException whose message starts with
 * the expected key and reason.
 */
package com.jaldevik.ecos.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.editor.ArenaDraft;

/** Reading an arena package: a good one comes in under the asked id, a hostile one is refused. */
class ArenaZipTest {

    /**
     * The product is computed in int and then widened; 1,048,576 fits easily.
     */
    private static final long MB = 1024 * 1024;

    /** arena.yml and blocks.dat of a 3x2x4 arena, and an optional extra entry. */
    private static Map<String, byte[]> entries() throws IOException {
        ArenaDraft d = new ArenaDraft("pack", "world");
        d.modes.add("heist");
        // The region 10..12 by 64..65 by 10..13, counted inclusively, is 3 wide, 2 high and 4
        // deep, matching the 3x2x4 grid below.
        d.region = new BlockBox(10, 64, 10, 12, 65, 13);
        // LinkedHashMap puts arena.yml and blocks.dat first in the archive, with any added entry
        // after them.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("arena.yml", ArenaPorterImpl.arenaText(d.toArena()).getBytes(StandardCharsets.UTF_8));
        entries.put("blocks.dat", BlocksCodec.encode(new BlockGrid(3, 2, 4)));
        return entries;
    }

    private static ByteArrayInputStream zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory, so the bytes are
        // taken only after it closes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /** Reading fails with the message key and reason given. */
    private static void assertRefused(Map<String, byte[]> entries, String keyAndReason) {
        String message = assertThrows(ArenaPortException.class,
                () -> ArenaPorterImpl.read(zip(entries), "x.ecosarena", null, MB, 400_000, 4671)).getMessage();
        assertTrue(message.startsWith(keyAndReason), message);
    }

    @Test
    void readsAGoodPackageUnderTheAskedId() throws IOException {
        // The asked id Copy comes back lowercased as copy, and the region survives unchanged.
        ArenaPorterImpl.Package pkg = ArenaPorterImpl.read(zip(entries()), "x.ecosarena", "Copy", MB, 400_000, 4671);
        assertEquals("copy", pkg.id());
        assertEquals(new BlockBox(10, 64, 10, 12, 65, 13), pkg.arena().region());
    }

    @Test
    void refusesHostileArchives() throws IOException {
        Map<String, byte[]> traversal = entries();
        // An entry path that climbs out with ../ is refused as unsafe.
        traversal.put("../plugins/evil.jar", new byte[] {1});
        assertRefused(traversal, "import.unsafe [file, x.ecosarena, error, unsafe-entry: ../");

        Map<String, byte[]> unknown = entries();
        unknown.put("run.sh", new byte[] {1});
        assertRefused(unknown, "import.unsafe [file, x.ecosarena, error, unknown-entry: run.sh");

        Map<String, byte[]> bomb = entries();
        // 2 MB of zeros is over the 1 MB limit passed in, and the message gives that limit as 1.
        bomb.put("meta.yml", new byte[(int) (2 * MB)]);
        assertRefused(bomb, "import.too-big [file, x.ecosarena, max, 1]");

        Map<String, byte[]> noBlocks = entries();
        noBlocks.remove("blocks.dat");
        assertRefused(noBlocks, "import.invalid [file, x.ecosarena, error, invalid: arena.yml or blocks.dat missing");

        Map<String, byte[]> wrongSize = entries();
        // A 3x2x5 grid no longer fits the 3x2x4 region, so the blocks are refused even though the
        // archive is otherwise complete.
        wrongSize.put("blocks.dat", BlocksCodec.encode(new BlockGrid(3, 2, 5)));
        assertRefused(wrongSize, "import.invalid [file, x.ecosarena, error, blocks.dat does not match the region");
    }
}
