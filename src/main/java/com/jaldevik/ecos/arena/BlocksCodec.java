package com.jaldevik.ecos.arena;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary {@code .blocks} file format.
 * <p>It stores a whole block grid and keeps the block data as Minecraft's
 * own block-state strings.</p>
 *
 * <p>Layout, all inside a gzip stream:</p>
 * <ol>
 *   <li>magic {@code ECOB} and one version byte;</li>
 *   <li>the data version as an int and the Minecraft version as a string;</li>
 *   <li>three 16-bit sizes: x, y, z;</li>
 *   <li>the palette: a varint count and that many block-state strings;</li>
 *   <li>the block data: (palette index, run length), as varints, until the
 *       whole grid is covered. A uniform arena compresses to a few bytes;</li>
 *   <li>then the signs: a varint count and (x, y, z, type, front lines, back lines).</li>
 * </ol>
 *
 * <p>The decoder is careful with untrusted data. It bounds the unzipped
 * size while it reads, so a file that is only a few bytes big cannot
 * expand without limit once unzipped, reads the dimension triple first and
 * checks it against the arena limit before it allocates the grid, checks
 * every palette index, run length, sign coordinate and line length, and
 * throws on anything wrong. The varints and lengths in the file can
 * never make the plugin allocate more than the limit allows.</p>
 */
public final class BlocksCodec {

    /** The four first bytes of every {@code .blocks} file ({@code ECOB}). */
    public static final byte[] MAGIC = "ECOB".getBytes(StandardCharsets.US_ASCII);

    /** The {@code .blocks} format version this build reads and writes. */
    public static final int VERSION = 1;

    /**
     * The only block entity type tag. read() throws on any other value, so a new type needs both a
     * new tag here and a branch in the reader.
     */
    private static final int TYPE_SIGN = 1;
    /** The biggest side a {@code .blocks} file can have: it is stored in one {@code short}. */
    private static final int MAX_SIDE = 0xFFFF;
    /** Largest byte length {@link DataOutputStream#writeUTF} accepts. */
    private static final int MAX_UTF = 0xFFFF;

    /** The longest text we will accept for one palette entry, in characters. */
    static final int MAX_PALETTE_ENTRY = 2048;
    /** The longest text we will accept for one sign line, in characters. */
    static final int MAX_SIGN_LINE = 2048;

    private BlocksCodec() {}

    /**
     * Serializes {@code grid} into {@code .blocks} form.
     * @param grid the grid to write
     * @return the encoded file
     * @throws IOException if a side is bigger than {@link #MAX_SIDE} or a
     *     text is bigger than the format can hold
     */
    public static byte[] encode(BlockGrid grid) throws IOException {
        // This is only a starting capacity, one byte per eight blocks with a floor of 64. A
        // 1,000,000-block grid starts at 125,000 bytes, and the stream grows past that if it must.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, grid.volume() / 8));
        write(grid, out);
        return out.toByteArray();
    }

    public static void write(BlockGrid grid, OutputStream sink) throws IOException {
        // Sides are stored as 16-bit shorts and read back unsigned, so 0 to 65535 round-trips. A
        // larger side would wrap silently, so it is refused before any byte is written.
        if (grid.sizeX() > MAX_SIDE || grid.sizeY() > MAX_SIDE || grid.sizeZ() > MAX_SIDE) {
            throw new IOException("grid side > " + MAX_SIDE);
        }
        GZIPOutputStream zip = new GZIPOutputStream(sink, 8192);
        DataOutputStream data = new DataOutputStream(zip);

        data.write(MAGIC);
        data.writeByte(VERSION);
        data.writeInt(grid.dataVersion());
        utf(data, grid.minecraftVersion());
        data.writeShort(grid.sizeX());
        data.writeShort(grid.sizeY());
        data.writeShort(grid.sizeZ());

        // the palette
        List<String> palette = grid.palette();
        // The reader refuses a count of 0, above 65535, or above volume + 1, so a grid with an
        // empty palette cannot be read back.
        varint(data, palette.size());
        for (String entry : palette) {
            utf(data, entry);
        }

        // run-length over the flat array
        int volume = grid.volume();
        int position = 0;
        // Each pair is (id, run length), and the runs add up to exactly volume. The reader takes
        // each id as an index into the palette written just above. Example: ids 5 5 5 2 become (5,
        // 3) (2, 1).
        while (position < volume) {
            int id = grid.idAt(position);
            int runLength = 1;
            // The bound is tested before idAt, so the scan never reads past the last block.
            while (position + runLength < volume && grid.idAt(position + runLength) == id) {
                runLength++;
            }
            varint(data, id);
            varint(data, runLength);
            position += runLength;
        }

        // block entities: sign text
        Map<Integer, SignText> signs = grid.signs();
        varint(data, signs.size());
        for (var entry : signs.entrySet()) {
            // The map key is turned back into x, y, z and written as shorts. The reader checks
            // each one against the grid.
            int[] at = grid.position(entry.getKey());
            data.writeShort(at[0]);
            data.writeShort(at[1]);
            data.writeShort(at[2]);
            data.writeByte(TYPE_SIGN);
            // SignText always holds four lines per side, so exactly eight lines are written. That
            // matches the fixed eight the reader expects.
            for (String line : entry.getValue().front()) {
                signLine(data, line);
            }
            for (String line : entry.getValue().back()) {
                signLine(data, line);
            }
        }
        data.flush();
        // finish() writes the gzip trailer without closing the sink, so the caller keeps ownership
        // of the stream.
        zip.finish();
    }

    /**
     * Reads a {@code .blocks} file.
     * @param file a gzip file in the format above
     * @param maxBlocks the biggest grid volume to accept, so a lying or
     *     hostile file cannot take the memory
     * @throws IOException if the file is not valid, not a known version, or bigger than the allowance
     */
    public static BlockGrid decode(byte[] file, long maxBlocks) throws IOException {
        return read(new ByteArrayInputStream(file), maxBlocks);
    }

    /**
     * Reads a {@code .blocks} file, and also limits how much it may
     * inflate to.
     * @param file a gzip file in the format above
     * @param maxBlocks the biggest grid volume to accept
     * @param maxUncompressedBytes the biggest the file may grow to once unzipped
     */
    public static BlockGrid decode(byte[] file, long maxBlocks, long maxUncompressedBytes) throws IOException {
        return read(new ByteArrayInputStream(file), maxBlocks, maxUncompressedBytes);
    }

    /** Reads a {@code .blocks} file, with a default cap on how much it may expand. */
    public static BlockGrid read(InputStream source, long maxBlocks) throws IOException {
        return read(source, maxBlocks, defaultMaxBytes(maxBlocks));
    }

    /**
     * The default cap on how much a {@code .blocks} file may unzip to:
     * twelve bytes per allowed block, plus 64 MiB.
     */
    static long defaultMaxBytes(long maxBlocks) {
        // maxBlocks is clamped to 0 through Integer.MAX_VALUE, so the product cannot overflow a
        // long. Example: 1,000,000 blocks gives 12,000,000 + 67,108,864 = 79,108,864 bytes.
        long volume = Math.max(0L, Math.min(maxBlocks, Integer.MAX_VALUE));
        return volume * 12L + (64L << 20);
    }

    public static BlockGrid read(InputStream source, long maxBlocks, long maxUncompressedBytes) throws IOException {
        // Limited wraps the gzip stream, so it counts bytes after inflation. Every read below goes
        // through it.
        DataInputStream data = new DataInputStream(new Limited(new GZIPInputStream(source, 8192), maxUncompressedBytes));

        byte[] magic = new byte[4];
        data.readFully(magic);
        for (int i = 0; i < 4; i++) {
            if (magic[i] != MAGIC[i]) {
                throw new IOException("not an EchoLoop .blocks file");
            }
        }
        int version = data.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("unsupported .blocks version " + version);
        }
        int dataVersion = data.readInt();
        String minecraft = data.readUTF();
        int sizeX = data.readUnsignedShort();
        int sizeY = data.readUnsignedShort();
        int sizeZ = data.readUnsignedShort();
        // The sides are widened to long before multiplying, since 65535³ overflows an int. A
        // volume of 0 means at least one side is zero.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume <= 0) {
            throw new IOException("empty grid");
        }
        if (volume > maxBlocks) {
            throw new IOException("grid of " + volume + " blocks is bigger than the limit " + maxBlocks);
        }

        int paletteCount = varint(data);
        // A varint can claim up to Integer.MAX_VALUE, so the count is bounded before the String
        // array is allocated.
        if (paletteCount <= 0 || paletteCount > MAX_SIDE || paletteCount > volume + 1) {
            throw new IOException("bad palette size " + paletteCount);
        }
        String[] ids = new String[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            // readUTF reads at most 65535 bytes per string. MAX_PALETTE_ENTRY then narrows that to
            // 2048 characters.
            ids[i] = data.readUTF();
            if (ids[i].isBlank()) {
                throw new IOException("empty palette entry " + i);
            }
            if (ids[i].length() > MAX_PALETTE_ENTRY) {
                throw new IOException("palette entry " + i + " too long");
            }
        }

        // The grid is allocated only here, after the volume has passed the maxBlocks check.
        BlockGrid grid = new BlockGrid(sizeX, sizeY, sizeZ);
        grid.dataVersion(dataVersion);
        grid.minecraftVersion(minecraft);
        // This maps each file palette index to the id the grid uses, so the file's palette order
        // does not have to match the grid's.
        int[] paletteId = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            paletteId[i] = grid.paletteId(ids[i]);
        }

        int position = 0;
        // The runs must cover the grid exactly. A file that ends early fails with an EOFException
        // from the varint read.
        while (position < volume) {
            int index = varint(data);
            int runLength = varint(data);
            if (index < 0 || index >= paletteCount) {
                throw new IOException("palette index " + index + " out of range");
            }
            // This keeps position + runLength ≤ volume, so setId never writes past the last block.
            if (runLength <= 0 || runLength > volume - position) {
                throw new IOException("bad run length " + runLength);
            }
            int id = paletteId[index];
            for (int i = 0; i < runLength; i++) {
                grid.setId(position + i, id);
            }
            position += runLength;
        }

        int signCount = varint(data);
        // The count cannot exceed the number of cells. Each entry is still read and checked one at
        // a time.
        if (signCount < 0 || signCount > volume) {
            throw new IOException("bad block entity count " + signCount);
        }
        for (int i = 0; i < signCount; i++) {
            int x = data.readUnsignedShort();
            int y = data.readUnsignedShort();
            int z = data.readUnsignedShort();
            // Coordinates are unsigned shorts, 0 to 65535, and must lie inside this grid's sides.
            if (!grid.inside(x, y, z)) {
                throw new IOException("block entity outside the grid");
            }
            int type = data.readUnsignedByte();
            if (type != TYPE_SIGN) {
                throw new IOException("unknown block entity type " + type);
            }
            // Exactly eight lines are read: indexes 0 to 3 are the front and 4 to 7 are the back,
            // in the writer's order.
            String[] lines = new String[8];
            for (int j = 0; j < 8; j++) {
                lines[j] = data.readUTF();
                if (lines[j].length() > MAX_SIGN_LINE) {
                    throw new IOException("sign line too long");
                }
            }
            grid.sign(x, y, z, new SignText(
                    List.of(lines[0], lines[1], lines[2], lines[3]),
                    List.of(lines[4], lines[5], lines[6], lines[7])));
        }
        return grid;
    }

    /**
     * Reads just the header of a {@code .blocks} file, without touching the
     * block data: the data version and the three sizes. The Minecraft
     * version goes into {@code minecraftOut[0]} when that array is given.
     */
    public static int[] header(InputStream source, String[] minecraftOut) throws IOException {
        // Only the fixed prefix is read, so the block data after it is never inflated. The source
        // is not closed here.
        DataInputStream data = new DataInputStream(new GZIPInputStream(source, 1024));
        byte[] magic = new byte[4];
        data.readFully(magic);
        for (int i = 0; i < 4; i++) {
            if (magic[i] != MAGIC[i]) {
                throw new IOException("not an EchoLoop .blocks file");
            }
        }
        int version = data.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("unsupported .blocks version " + version);
        }
        int dataVersion = data.readInt();
        String minecraft = data.readUTF();
        if (minecraftOut != null && minecraftOut.length > 0) {
            minecraftOut[0] = minecraft;
        }
        // Array initialisers evaluate left to right, so the order is data version, x, y, z, as in
        // the file.
        return new int[]{dataVersion, data.readUnsignedShort(), data.readUnsignedShort(), data.readUnsignedShort()};
    }

    private static void signLine(DataOutputStream out, String line) throws IOException {
        // an overlong line is written empty, so the whole file still writes
        String text = line == null ? "" : line;
        // A null line or one over 2048 characters is written as "". The reader would refuse an
        // overlong line, and blanking it keeps the rest of the file writable.
        utf(out, text.length() > MAX_SIGN_LINE ? "" : text);
    }

    private static void utf(DataOutputStream out, String value) throws IOException {
        String text = value == null ? "" : value;
        // A string over 65535 UTF-8 bytes is refused with an IOException before writeUTF is
        // called. null is written as "".
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_UTF) {
            throw new IOException("text too long for .blocks");
        }
        out.writeUTF(text);
    }

    /** Writes {@code value} as a variable-length integer (7 bits a byte, high bit = more follows). */
    static void varint(DataOutputStream out, int value) throws IOException {
        // Values are treated as unsigned, and the reader refuses negatives too. Example: 300 is
        // written as 0xAC 0x02.
        if (value < 0) {
            throw new IOException("negative varint");
        }
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    /**
     * At most five bytes are read. A negative result is refused, so every value returned is
     * between 0 and Integer.MAX_VALUE, which the index and length checks rely on.
     */
    static int varint(DataInputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            // A single-byte read returns -1 at end of stream. Here that is an error, not a zero.
            int b = in.read();
            if (b < 0) {
                throw new EOFException("truncated varint");
            }
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if (result < 0) {
                    throw new IOException("varint out of range");
                }
                return result;
            }
        }
        throw new IOException("varint too long");
    }

    /**
     * Stops reading once more bytes have come out of the stream than the
     * limit allows, so a tiny gzip file cannot be inflated without bound.
     * Mark is not supported.
     */
    private static final class Limited extends FilterInputStream {
        private final long max;
        private long count;

        Limited(InputStream in, long max) {
            super(in);
            this.max = max;
        }

        /**
         * An end-of-stream -1 is not counted. The check runs after counting, so the limit can be
         * passed by at most one read before it throws.
         */
        private void add(long bytes) throws IOException {
            if (bytes > 0) {
                count += bytes;
            }
            if (count > max) {
                throw new IOException("uncompressed .blocks data bigger than " + max + " bytes");
            }
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                add(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // FilterInputStream.read(byte[]) delegates here, so both bulk reads are counted.
            int n = super.read(b, off, len);
            add(n);
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            add(skipped);
            return skipped;
        }

        @Override
        public boolean markSupported() {
            // Without mark, nothing is re-read through a reset, so the count only ever grows.
            return false;
        }
    }
}
