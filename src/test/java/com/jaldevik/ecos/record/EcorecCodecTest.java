/*
 * Round-trips a recording through EcorecCodec and feeds it broken input to check that decoding
 * throws IOException. The codec is built with a minimal item writer, the block data parser and a
 * fixed supplier. take builds one recording that crosses negative coordinates and holds every kind
 * of action. Because encode returns a gzip stream, the gunzip and gzip helpers expose the bytes
 * inside. That lets a test change single header bytes, or cut the data and repack it, before
 * calling decode.
 */
package com.jaldevik.ecos.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.world.BlockDataImpl;

/** The .ecorec format that saved takes and the replay rest on. */
class EcorecCodecTest {

    /**
     * Items are written as their material name in UTF-8 and read back with Material.valueOf, so
     * only the type survives; the type is all the round-trip test compares.
     */
    private final EcorecCodec codec = new EcorecCodec(new EcorecCodec.ItemIO() {
        @Override public byte[] toBytes(ItemStack item) { return item.getType().name().getBytes(StandardCharsets.UTF_8); }
        @Override public ItemStack fromBytes(byte[] bytes) { return new ItemStack(Material.valueOf(new String(bytes, StandardCharsets.UTF_8))); }
    }, BlockDataImpl::parse, () -> 4671);

    /** 250 ticks (three key frames) walking through negative coordinates, and one action of each kind. */
    private RecordingImpl take() {
        FrameBuffer frames = new FrameBuffer();
        // x steps from -20 by 0.37, and the third value falls from 7.25 by 0.2, going below zero
        // at tick 37 (7.25 - 7.4 = -0.15). Every third tick has the value 4 where the others have
        // 1, and the last value switches from 0 to 1 at tick 100, the tick of the Equip action.
        for (int i = 0; i < 250; i++) frames.add(-20 + i * 0.37f, 64 - i * 0.01f, 7.25f - i * 0.2f, i * 3f, -30 + i * 0.2f, i % 3 == 0 ? 4 : 1, i < 100 ? 0 : 1);
        List<RecordedAction> actions = List.of(
                new RecordedAction.InputUse(3, 2, true),
                new RecordedAction.Openable(4, -5, 65, 9, true),
                new RecordedAction.BlockBreak(5, 1, 64, -2, BlockDataImpl.parse("minecraft:glass")),
                new RecordedAction.BlockPlace(6, 1, 65, -2, BlockDataImpl.parse("minecraft:oak_door[half=lower,open=true]"), null),
                new RecordedAction.Attack(7, 90.5f, -12f, 5.5, true),
                new RecordedAction.Shoot(8, RecordedAction.ProjectileKind.SPECTRAL_ARROW, 0.5, -0.1, 2),
                new RecordedAction.Equip(100, EquipmentSlot.HAND, 1),
                new RecordedAction.KeyPickup(120, 3),
                new RecordedAction.LootPickup(130, 1),
                new RecordedAction.Death(200, RecordedAction.DeathCause.ZONE),
                new RecordedAction.End(249, RecordedAction.EndCause.CUT));
        // The palette holds one diamond sword, which decode returns as item 1.
        return new RecordingImpl(UUID.randomUUID(), UUID.randomUUID(), "Alex", 3, frames, actions,
                List.of(new ItemStack(Material.DIAMOND_SWORD)), null);
    }

    @Test
    void roundTripKeepsFramesActionsAndPalette() throws IOException {
        RecordingImpl take = take();
        Recording back = codec.decode(codec.encode(take));

        assertEquals(take.id(), back.id());
        assertEquals(take.owner(), back.owner());
        assertEquals("Alex", back.ownerName());
        assertEquals(3, back.round());
        assertEquals(250, back.length());
        for (int i = 0; i < 250; i++) {
            Frame a = take.frame(i), b = back.frame(i);
            // Positions are held only to within 0.001, so the format may store them less exactly;
            // yaw, pitch, flags and held item must come back exact.
            assertEquals(a.x(), b.x(), 1e-3, "x at " + i);
            assertEquals(a.y(), b.y(), 1e-3, "y at " + i);
            assertEquals(a.z(), b.z(), 1e-3, "z at " + i);
            assertEquals(a.yaw(), b.yaw(), "yaw at " + i);
            assertEquals(a.pitch(), b.pitch(), "pitch at " + i);
            assertEquals(a.flags(), b.flags(), "flags at " + i);
            assertEquals(a.heldItem(), b.heldItem(), "held at " + i);
        }
        // Compares the whole list with equals, so every field of every action kind must survive,
        // in order.
        assertEquals(take.actions(), back.actions());
        assertEquals(Material.DIAMOND_SWORD, back.item(1).getType());
    }

    @Test
    void refusesBadAndTruncatedFiles() throws IOException {
        // The encoded form is gzip, so this unpacks the raw payload that the header checks below
        // edit.
        byte[] raw = gunzip(codec.encode(take()));
        // Empty input and plain text are not gzip streams, so they fail before any header is read.
        assertThrows(IOException.class, () -> codec.decode(new byte[0]));
        assertThrows(IOException.class, () -> codec.decode("not a recording".getBytes(StandardCharsets.UTF_8)));
        byte[] magic = raw.clone();
        // Byte 0 is part of the magic, and the error message must name it.
        magic[0] = 'X';
        assertTrue(assertThrows(IOException.class, () -> codec.decode(gzip(magic))).getMessage().contains("magic"));
        byte[] version = raw.clone();
        // Byte 4 holds the version, and 2 is not accepted.
        version[4] = 2;
        assertTrue(assertThrows(IOException.class, () -> codec.decode(gzip(version))).getMessage().contains("version"));
        // Cuts the data inside the header (3), at 12, halfway and one byte short. Each cut is
        // repacked so the gzip stream itself is whole, which leaves the short payload for decode
        // to catch.
        for (int cut : new int[] {3, 12, raw.length / 2, raw.length - 1}) {
            assertThrows(IOException.class, () -> codec.decode(gzip(Arrays.copyOf(raw, cut))), "cut at " + cut);
        }
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try
        // block.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }
}
