/*
 * Encodes a BlockGrid with BlocksCodec and decodes it again. It checks that block states, sign
 * text and both version stamps come back unchanged, and that decode throws an IOException for a
 * grid larger than the block count given as its second argument.
 */
package com.jaldevik.ecos.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The arena snapshot format that export, import and block reset rest on. */
class BlocksCodecTest {

    @Test
    void roundTripKeepsBlocksSignsAndVersions() throws IOException {
        BlockGrid grid = new BlockGrid(3, 2, 4);
        grid.set(0, 0, 0, "minecraft:stone");
        grid.set(2, 1, 3, "minecraft:oak_door[facing=north,half=lower,open=false]");
        grid.set(1, 0, 2, "minecraft:oak_sign[rotation=0]");
        grid.sign(1, 0, 2, new SignText(List.of("Vault", "", "->", ""), List.of()));
        grid.dataVersion(4671);
        grid.minecraftVersion("1.21.11");

        // The allowance of 24 is exactly 3 x 2 x 4 blocks, so a grid that fills the allowance must
        // still decode.
        BlockGrid back = BlocksCodec.decode(BlocksCodec.encode(grid), 24);

        // sameContent compares the whole grid; the lines below then pick out one block state, one
        // sign line and the two stamps.
        assertTrue(back.sameContent(grid));
        assertEquals("minecraft:oak_door[facing=north,half=lower,open=false]", back.get(2, 1, 3));
        assertEquals("Vault", back.signAt(1, 0, 2).front().get(0));
        assertEquals(4671, back.dataVersion());
        assertEquals("1.21.11", back.minecraftVersion());
    }

    @Test
    void refusesAGridBiggerThanTheAllowance() throws IOException {
        // 10 x 10 x 10 is 1000 blocks, one more than the 999 allowed below, so decode must fail
        // even though encoding succeeds.
        byte[] file = BlocksCodec.encode(new BlockGrid(10, 10, 10));
        assertThrows(IOException.class, () -> BlocksCodec.decode(file, 999));
    }
}
