/*
 * Turns a Recording into a gzip stream and back, writing fields in a fixed order that decode reads
 * in the same order: magic, version, data version, tick count, texture flag, ids, owner name,
 * round, item palette, frames, then actions. Positions are scaled by 4096, rounded to longs and
 * written as zigzag varlongs: an absolute value every 100th frame and a delta from the previous
 * written value otherwise. Items and block data go through injected converters, so forPlatform
 * supplies the Bukkit wiring and tests can pass their own. Decode checks each count against a cap
 * before reading, turning bad input into an IOException rather than a huge allocation.
 */
package com.jaldevik.ecos.record;

import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Converts a {@link Recording} to/from the gzip-compressed {@code .ecorec v1}
 * bytes.
 */
public final class EcorecCodec implements RecordingCodec {

    /**
     * Decode rejects any other value in the version byte.
     */
    public static final int VERSION = 1;

    /**
     * Four bytes written first; decode refuses a stream whose first four bytes differ.
     */
    static final byte[] MAGIC = {'E', 'C', 'O', 'R'};
    /**
     * Frames 0, 100, 200 and so on carry absolute positions, so each block of 100 frames only
     * depends on its own key frame.
     */
    static final int KEY_FRAME_EVERY = 100;
    /**
     * Quantization step: 1/4096 of a block, e.g. x = 10.5 becomes 43008.
     */
    static final double SCALE = 4096.0;

    /** Format caps. */
    static final int MAX_TICKS = 36_000;
    static final int MAX_ACTIONS = 200_000;
    /**
     * Caps each serialized item at 1 MiB on decode; encode writes items of any length.
     */
    static final int MAX_ITEM_BYTES = 1 << 20;

    /**
     * Type byte written after each action's tick; readAction switches on the same values, so they
     * must stay unchanged for existing files.
     */
    private static final int T_INPUT = 0;
    private static final int T_OPENABLE = 1;
    private static final int T_BREAK = 2;
    private static final int T_PLACE = 3;
    private static final int T_ATTACK = 4;
    private static final int T_SHOOT = 5;
    private static final int T_EQUIP = 6;
    private static final int T_KEY = 7;
    private static final int T_LOOT = 8;
    private static final int T_DEATH = 9;
    private static final int T_END = 10;

    /**
     * Item and block converters plus the data-version source, all supplied by the caller.
     */
    private final ItemIO items;
    private final Function<String, BlockData> blockParser;
    private final IntSupplier dataVersion;

    public EcorecCodec(final ItemIO items,
                       final Function<String, BlockData> blockParser,
                       final IntSupplier dataVersion) {
        this.items = items;
        this.blockParser = blockParser;
        this.dataVersion = dataVersion;
    }

    /** The Bukkit wiring: item conversion goes through the Platform,
     *  block data uses Bukkit's parser, data version is the platform's. */
    public static EcorecCodec forPlatform(final Platform platform) {
        // Adapts the Platform's item byte conversion to ItemIO and uses Bukkit.createBlockData to
        // parse block-state strings.
        return new EcorecCodec(
                new ItemIO() {
                    @Override public byte[] toBytes(final ItemStack item) { return platform.itemToBytes(item); }
                    @Override public ItemStack fromBytes(final byte[] bytes) { return platform.itemFromBytes(bytes); }
                },
                Bukkit::createBlockData,
                platform::dataVersion);
    }

    @Override
    public byte[] encode(final Recording recording) throws IOException {
        // Initial capacity is a size guess (8 bytes per tick, at least 256); the buffer grows as
        // needed.
        final ByteArrayOutputStream bytes =
                new ByteArrayOutputStream(Math.max(256, recording.length() * 8));
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // ── head ──
            out.write(MAGIC);
            out.writeByte(VERSION);
            out.writeInt(dataVersion.getAsInt());
            final int n = recording.length();
            // Checked after the head bytes are written; the exception leaves encode before
            // toByteArray, so no partial output is returned.
            if (n > MAX_TICKS) {
                throw new IOException("recording too long: " + n + " ticks");
            }
            writeVarInt(out, n);
            final SkinRef skin = recording.skin();
            // One byte: 1 only when a skin exists and has textures.
            out.writeByte(skin != null && skin.hasTexture() ? 1 : 0);

            // ── metadata ──
            writeUuid(out, recording.id());
            writeUuid(out, recording.owner());
            // writeUTF stores a 2-byte length and modified UTF-8; a name that encodes to more than
            // 65535 bytes throws.
            out.writeUTF(recording.ownerName() == null ? "" : recording.ownerName());
            // Negative rounds are stored as 0, since the varint has no sign handling here.
            writeVarInt(out, Math.max(0, recording.round()));

            // ── item palette ──
            final List<ItemStack> palette = paletteOf(recording);
            writeVarInt(out, palette.size());
            for (final ItemStack item : palette) {
                // A null slot is written as a zero-length entry, which decode reads back as null.
                final byte[] raw = item == null ? new byte[0] : items.toBytes(item);
                writeVarInt(out, raw.length);
                out.write(raw);
            }

            // ── frames: quantized deltas + key frames ──
            writeFrames(out, recording);

            // ── actions ──
            final List<RecordedAction> actions = recording.actions();
            // Count first, then each action as tick, type byte and type-specific fields.
            writeVarInt(out, actions.size());
            for (final RecordedAction action : actions) writeAction(out, action);
        }
        return bytes.toByteArray();
    }

    /** Uses the stored palette of a {@link RecordingImpl}; otherwise the
     *  palette is rebuilt from the highest index referenced by frames and
     *  equip actions. */
    private static List<ItemStack> paletteOf(final Recording recording) {
        // The list at position i holds palette item i + 1; index 0 is not stored.
        if (recording instanceof RecordingImpl impl) return impl.paletteItems();
        // Highest palette index referenced anywhere; with nothing referenced it stays 0 and the
        // palette is empty.
        int number = 0;
        for (int i = 0; i < recording.length(); i++) {
            number = Math.max(number, recording.frame(i).heldItem());
        }
        for (final RecordedAction action : recording.actions()) {
            if (action instanceof RecordedAction.Equip equip) {
                number = Math.max(number, equip.paletteIndex());
            }
        }
        final List<ItemStack> palette = new ArrayList<>(number);
        // Fills indices 1..number, e.g. a highest index of 3 stores item(1), item(2) and item(3).
        for (int i = 1; i <= number; i++) palette.add(recording.item(i));
        return palette;
    }

    /** Deltas run against the quantized previously-written values so encode
     *  and decode land on identical positions. Yaw/pitch are written as raw
     *  16-bit values. */
    private static void writeFrames(final DataOutputStream out, final Recording recording)
            throws IOException {
        // A RecordingImpl's FrameBuffer is read directly so stored yaw/pitch shorts are copied
        // without a float round trip.
        final FrameBuffer buf = recording instanceof RecordingImpl impl ? impl.frames() : null;
        // Previous quantized position; deltas are taken from these, not from the original floats,
        // so rounding error does not build up.
        long px = 0, py = 0, pz = 0;
        for (int i = 0; i < recording.length(); i++) {
            final float x, y, z;
            final int flags, held;
            if (buf != null) {
                x = buf.x(i); y = buf.y(i); z = buf.z(i);
                flags = buf.flags(i); held = buf.held(i);
                // raw angle shorts copied byte-for-byte:
                final long qx = Math.round(x * SCALE), qy = Math.round(y * SCALE), qz = Math.round(z * SCALE);
                // Key frame: e.g. at i = 100 the full value 43008 is written rather than a delta.
                if (i % KEY_FRAME_EVERY == 0) {
                    writeZigZag(out, qx); writeZigZag(out, qy); writeZigZag(out, qz);
                } else {
                    // Delta example: x going from 10.5 to 10.75 is 44032 - 43008 = 1024, zigzag
                    // 2048, written as bytes 0x80 0x10.
                    writeZigZag(out, qx - px); writeZigZag(out, qy - py); writeZigZag(out, qz - pz);
                }
                // Must update on key frames too, so the following frame's delta starts from the
                // key value.
                px = qx; py = qy; pz = qz;
                // Stored angle shorts, written big-endian as two bytes each.
                out.writeShort(buf.yawRaw(i));
                out.writeShort(buf.pitchRaw(i));
                out.writeByte(flags);
                out.writeByte(held);
            } else {
                final Frame f = recording.frame(i);
                x = f.x(); y = f.y(); z = f.z();
                // Floats converted with the same helpers the buffer uses, giving the same byte
                // layout as the other branch.
                final short ys = FrameBuffer.Angles.yawToShort(f.yaw());
                final short ps = FrameBuffer.Angles.pitchToShort(f.pitch());
                flags = f.flags(); held = f.heldItem();
                final long qx = Math.round(x * SCALE), qy = Math.round(y * SCALE), qz = Math.round(z * SCALE);
                if (i % KEY_FRAME_EVERY == 0) {
                    writeZigZag(out, qx); writeZigZag(out, qy); writeZigZag(out, qz);
                } else {
                    writeZigZag(out, qx - px); writeZigZag(out, qy - py); writeZigZag(out, qz - pz);
                }
                px = qx; py = qy; pz = qz;
                out.writeShort(ys);
                out.writeShort(ps);
                out.writeByte(flags);
                out.writeByte(held);
            }
        }
    }

    private static void writeAction(final DataOutputStream out, final RecordedAction action)
            throws IOException {
        // Negative ticks are stored as 0; decode limits ticks to MAX_TICKS.
        writeVarInt(out, Math.max(0, action.tick()));
        switch (action) {
            case RecordedAction.InputUse a -> {
                out.writeByte(T_INPUT);
                writeZigZag(out, a.inputId());
                out.writeBoolean(a.newState());
            }
            case RecordedAction.Openable a -> {
                out.writeByte(T_OPENABLE);
                writePos(out, a.x(), a.y(), a.z());
                out.writeBoolean(a.open());
            }
            case RecordedAction.BlockBreak a -> {
                out.writeByte(T_BREAK);
                writePos(out, a.x(), a.y(), a.z());
                writeBlock(out, a.expected());
            }
            case RecordedAction.BlockPlace a -> {
                out.writeByte(T_PLACE);
                writePos(out, a.x(), a.y(), a.z());
                writeBlock(out, a.placed());
                writeBlock(out, a.previous());
            }
            case RecordedAction.Attack a -> {
                out.writeByte(T_ATTACK);
                out.writeFloat(a.yaw());
                out.writeFloat(a.pitch());
                out.writeDouble(a.damage());
                out.writeBoolean(a.critical());
            }
            case RecordedAction.Shoot a -> {
                out.writeByte(T_SHOOT);
                // A null kind is written as ordinal 0 and reads back as the first ProjectileKind.
                out.writeByte(a.kind() == null ? 0 : a.kind().ordinal());
                out.writeDouble(a.vx());
                out.writeDouble(a.vy());
                out.writeDouble(a.vz());
            }
            case RecordedAction.Equip a -> {
                out.writeByte(T_EQUIP);
                // The slot goes by enum name; a null slot is written as OFF_HAND.
                out.writeUTF(a.slot() == null ? EquipmentSlot.OFF_HAND.name() : a.slot().name());
                writeVarInt(out, Math.max(0, a.paletteIndex()));
            }
            case RecordedAction.KeyPickup a -> {
                out.writeByte(T_KEY);
                writeZigZag(out, a.inputId());
            }
            case RecordedAction.LootPickup a -> {
                out.writeByte(T_LOOT);
                writeZigZag(out, a.lootId());
            }
            case RecordedAction.Death a -> {
                out.writeByte(T_DEATH);
                // A null cause is stored as OTHER.
                out.writeByte(a.cause() == null ? RecordedAction.DeathCause.OTHER.ordinal() : a.cause().ordinal());
            }
            case RecordedAction.End a -> {
                out.writeByte(T_END);
                // A null cause is stored as MODE.
                out.writeByte(a.cause() == null ? RecordedAction.EndCause.MODE.ordinal() : a.cause().ordinal());
            }
        }
    }

    private static void writePos(final DataOutputStream out, final int x, final int y, final int z)
            throws IOException {
        writeZigZag(out, x);
        writeZigZag(out, y);
        writeZigZag(out, z);
    }

    private static void writeBlock(final DataOutputStream out, final BlockData data)
            throws IOException {
        // Presence flag first: false means no block and nothing follows.
        if (data == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(data.getAsString()); // block-state string
        }
    }

    @Override
    public Recording decode(final byte[] bytes) throws IOException {
        // Arrays shorter than 2 bytes are rejected before gzip is tried.
        if (bytes == null || bytes.length < 2) {
            throw new IOException("not an .ecorec file (empty)");
        }
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            // ── magic gate ──
            final byte[] magic = in.readNBytes(MAGIC.length);
            // readNBytes can return fewer bytes at end of stream, so the length is checked before
            // comparing.
            if (magic.length != MAGIC.length
                    || magic[0] != MAGIC[0] || magic[1] != MAGIC[1]
                    || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]) {
                throw new IOException("not an .ecorec file (bad magic)");
            }
            // ── version gate: unknown version fails cleanly ──
            final int version = in.readUnsignedByte();
            if (version != VERSION) {
                throw new IOException("unsupported .ecorec version " + version
                        + " (this plugin reads " + VERSION + ")");
            }
            // Read only to advance past the field.
            in.readInt();                       // data version (ignored)
            final int n = limit(readVarInt(in), MAX_TICKS, "ticks");
            // The flag is discarded; decoded skins carry no texture.
            in.readUnsignedByte();              // has-texture flag (ignored)

            final UUID id = readUuid(in);
            final UUID owner = readUuid(in);
            final String ownerName = in.readUTF();
            final int round = readVarInt(in);

            // At most 255 items, matching the 255 limit on Equip palette indices.
            final int paletteSize = limit(readVarInt(in), 255, "palette items");
            final List<ItemStack> palette = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                // Length is checked before readNBytes, so a forged length cannot allocate more
                // than 1 MiB.
                final int len = limit(readVarInt(in), MAX_ITEM_BYTES, "item bytes");
                final byte[] raw = in.readNBytes(len);
                if (raw.length != len) throw new IOException("truncated item");
                // an empty entry is a null slot
                palette.add(len == 0 ? null : items.fromBytes(raw));
            }

            // Sized from the already limited tick count.
            final FrameBuffer frames = new FrameBuffer(n);
            long px = 0, py = 0, pz = 0;
            for (int i = 0; i < n; i++) {
                final long dx = readZigZag(in), dy = readZigZag(in), dz = readZigZag(in);
                final long qx, qy, qz;
                // Key frames hold absolute values; others add the delta to the previous position,
                // mirroring writeFrames.
                if (i % KEY_FRAME_EVERY == 0) {
                    qx = dx; qy = dy; qz = dz;
                } else {
                    qx = px + dx; qy = py + dy; qz = pz + dz;
                }
                px = qx; py = qy; pz = qz;
                final short yaw = in.readShort();
                final short pitch = in.readShort();
                final byte flags = in.readByte();
                final byte held = in.readByte();
                // Dividing by SCALE restores the position to the nearest 1/4096, e.g. 44032
                // becomes 10.75.
                frames.addRaw((float) (qx / SCALE), (float) (qy / SCALE), (float) (qz / SCALE),
                        yaw, pitch, flags, held);
            }

            final int actionCount = limit(readVarInt(in), MAX_ACTIONS, "actions");
            // A large declared count does not reserve that much up front; the list grows as
            // actions are read.
            final List<RecordedAction> actions = new ArrayList<>(Math.min(actionCount, 4096));
            for (int i = 0; i < actionCount; i++) actions.add(readAction(in));

            // The skin holds only the owner name and reports no texture, since no profile is
            // stored.
            return new RecordingImpl(id, owner, ownerName, round, frames, actions, palette,
                    new StoredSkin(ownerName, false));
        } catch (final IllegalArgumentException e) {
            // broken record content
            throw new IOException("broken .ecorec file: " + e.getMessage(), e);
        }
    }

    private RecordedAction readAction(final DataInputStream in) throws IOException {
        // Every action tick must lie in 0..MAX_TICKS.
        final int tick = limit(readVarInt(in), MAX_TICKS, "action tick");
        final int type = in.readUnsignedByte();
        return switch (type) {
            case T_INPUT -> new RecordedAction.InputUse(tick, readInt(in), in.readBoolean());
            case T_OPENABLE -> new RecordedAction.Openable(tick,
                    readInt(in), readInt(in), readInt(in), in.readBoolean());
            case T_BREAK -> new RecordedAction.BlockBreak(tick,
                    readInt(in), readInt(in), readInt(in), readBlock(in));
            case T_PLACE -> new RecordedAction.BlockPlace(tick,
                    readInt(in), readInt(in), readInt(in), readBlock(in), readBlock(in));
            case T_ATTACK -> new RecordedAction.Attack(tick,
                    in.readFloat(), in.readFloat(), in.readDouble(), in.readBoolean());
            case T_SHOOT -> new RecordedAction.Shoot(tick,
                    enumAt(RecordedAction.ProjectileKind.values(), in.readUnsignedByte()),
                    in.readDouble(), in.readDouble(), in.readDouble());
            // The slot name is upper-cased before lookup; the palette index is limited to 0..255.
            case T_EQUIP -> new RecordedAction.Equip(tick,
                    slot(in.readUTF()), limit(readVarInt(in), 255, "palette index"));
            case T_KEY -> new RecordedAction.KeyPickup(tick, readInt(in));
            case T_LOOT -> new RecordedAction.LootPickup(tick, readInt(in));
            case T_DEATH -> new RecordedAction.Death(tick,
                    enumAt(RecordedAction.DeathCause.values(), in.readUnsignedByte()));
            case T_END -> new RecordedAction.End(tick,
                    enumAt(RecordedAction.EndCause.values(), in.readUnsignedByte()));
            // An unknown type byte stops decoding, since the following fields cannot be located.
            default -> throw new IOException("unknown action type " + type);
        };
    }

    private BlockData readBlock(final DataInputStream in) throws IOException {
        // False presence flag yields null, matching writeBlock.
        if (!in.readBoolean()) return null;
        final String text = in.readUTF();
        try {
            return blockParser.apply(text);
        } catch (final RuntimeException e) {
            // Parser failures are reported as IOException with the offending text.
            throw new IOException("unknown block data '" + text + "'", e);
        }
    }

    private static EquipmentSlot slot(final String name) throws IOException {
        try {
            // An unknown name throws IllegalArgumentException, turned here into IOException.
            return EquipmentSlot.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            throw new IOException("unknown equipment slot " + name, e);
        }
    }

    private static <E> E enumAt(final E[] values, final int ordinal) throws IOException {
        // Guards ordinals read from the stream, e.g. 7 against a 5-value enum throws.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IOException("bad enum value " + ordinal);
        }
        return values[ordinal];
    }

    private static int limit(final int value, final int max, final String what) throws IOException {
        // Rejects negatives too, which readVarInt yields when the top bit of a 5-byte value is
        // set.
        if (value < 0 || value > max) {
            throw new IOException("bad " + what + " count " + value + " (max " + max + ")");
        }
        return value;
    }

    // ── varint (LEB128) + zigzag-varlong ──

    static void writeVarInt(final OutputStream out, int value) throws IOException {
        // Seven bits per byte, lowest first, high bit marking more bytes: 300 is written as 0xAC
        // 0x02. The unsigned shift makes negative ints take five bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    static int readVarInt(final InputStream in) throws IOException {
        int result = 0;
        // At most five bytes (shifts 0 to 28); a fifth byte with its continuation bit set fails.
        for (int shift = 0; shift < 35; shift += 7) {
            final int b = in.read();
            if (b < 0) throw new IOException("truncated varint");
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IOException("varint too long");
    }

    static void writeZigZag(final OutputStream out, final long value) throws IOException {
        // ZigZag maps signed to unsigned so small magnitudes stay short: 0→0, -1→1, 1→2, -2→3.
        long v = (value << 1) ^ (value >> 63);
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static long readZigZag(final InputStream in) throws IOException {
        long v = 0;
        // At most ten bytes cover a 64-bit value.
        for (int shift = 0; shift < 70; shift += 7) {
            final int b = in.read();
            if (b < 0) throw new IOException("truncated varlong");
            v |= ((long) (b & 0x7F)) << shift;
            // Reverses the zigzag: an odd value is negative, e.g. 3 → -2.
            if ((b & 0x80) == 0) return (v >>> 1) ^ -(v & 1);
        }
        throw new IOException("varlong too long");
    }

    private static int readInt(final InputStream in) throws IOException {
        final long v = readZigZag(in);
        // Positions and ids are written as zigzag longs from ints, so a value outside int range
        // means corrupt input.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw new IOException("int out of range");
        return (int) v;
    }

    private static void writeUuid(final DataOutputStream out, final UUID uuid) throws IOException {
        // A null UUID is written as 16 zero bytes.
        final UUID u = uuid == null ? new UUID(0, 0) : uuid;
        out.writeLong(u.getMostSignificantBits());
        out.writeLong(u.getLeastSignificantBits());
    }

    private static UUID readUuid(final DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the most significant half is read first,
        // matching writeUuid.
        return new UUID(in.readLong(), in.readLong());
    }

    /** Converts ItemStacks to and from bytes. */
    public interface ItemIO {
        /**
         * Used for every non-null palette item on encode; fromBytes is only called for non-empty
         * entries.
         */
        byte[] toBytes(ItemStack item);

        ItemStack fromBytes(byte[] bytes);
    }

    /** The skin of a decoded recording: owner name only. */
    public record StoredSkin(String ownerName, boolean hasTexture) implements SkinRef {
    }
}
