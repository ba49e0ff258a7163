package com.jaldevik.ecos.arena;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The ZIP container around the plain schemas. The whole point of this class is the read direction:
 * import takes an arbitrary file from arbitrary sources, so it is treated as hostile until proven
 * otherwise.
 *
 * <p>Zip bombs are caught while reading, not by trusting {@code ZipEntry.getSize()} (which is
 * attacker-controlled): the entry stream itself is counted against the uncompressed budget, and the
 * counter stops the read as soon as it is exceeded. That way a small archive that would expand to
 * gigabytes never gets more than a few chunks into memory.
 *
 * <p>The archive is <b>closed</b> on the entry level: only {@code arena.yml}, {@code blocks.dat} and
 * {@code meta.yml} are accepted, and each exactly once. An unknown entry is not "ignored", it makes
 * the archive unusable. Path components like {@code ..}, leading slashes or backslashes are likewise
 * unusable, not cleaned up.
 */
public final class ArenaZip {

    /** Known entry names. */
    public static final String ARENA = "arena.yml";
    public static final String BLOCKS = "blocks.dat";
    public static final String META = "meta.yml";

    /** The closed allow-list. Nothing outside this is ever accepted. */
    public static final Set<String> KNOWN = Set.of(ARENA, BLOCKS, META);

    /** Entry-count limit. */
    public static final int MAX_ENTRIES = 16;

    private ArenaZip() {
    }

    /** An import that must be rejected outright. */
    public static final class UnsafeZipException extends IOException {

        private final String reason;

        public UnsafeZipException(String reason, String detail) {
            // The message joins reason and detail, e.g. "too-big: 16384 > 10000", while reason()
            // returns only the key for callers that branch on it.
            super(reason + ": " + detail);
            this.reason = reason;
        }

        /** One of {@code too-big}, {@code too-many-entries}, {@code unsafe-entry},
         *  {@code unknown-entry}, {@code invalid}. */
        public String reason() {
            return reason;
        }
    }

    /** Packs the given entries into an arena archive. */
    public static void write(OutputStream out, Map<String, byte[]> entries) throws IOException {
        // finish() completes the archive without closing out, so the caller keeps ownership of the
        // stream.
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // Only the name shape is checked here, not KNOWN; read rejects any name outside the
            // allow-list.
            checkName(entry.getKey());
            zip.putNextEntry(new ZipEntry(entry.getKey()));
            zip.write(entry.getValue());
            zip.closeEntry();
        }
        zip.finish();
    }

    /**
     * Reads an arena archive fully into memory - under a hard budget.
     *
     * @param in the archive stream; it is closed when reading ends
     * @param maxUncompressedBytes hard limit for the summed uncompressed size
     * @return entry name to data; guaranteed to contain arena.yml and blocks.dat, unknown names
     *         never appear in the map
     * @throws UnsafeZipException on bomb, abnormal, unknown or broken content
     */
    public static Map<String, byte[]> read(InputStream in, long maxUncompressedBytes) throws IOException {
        // LinkedHashMap keeps the archive's entry order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        long used = 0;
        int count = 0;
        // The budget is checked per chunk before the chunk is kept. With a limit of 10000 and two
        // full 8192-byte reads, the second read brings used to 16384 and throws; only 8192 bytes
        // are held.
        byte[] buffer = new byte[8192];

        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            // getNextEntry also skips whatever is left of the previous entry.
            while ((entry = zip.getNextEntry()) != null) {
                // the entry flood is counted like the rest, not only by the byte budget:
                // a hostile archive full of empty entries does not decompress either
                if (++count > MAX_ENTRIES) {
                    throw new UnsafeZipException("too-many-entries", String.valueOf(count));
                }
                String name = entry.getName();
                // The name is checked before the directory and allow-list tests, so path-shaped
                // names report unsafe-entry, not unknown-entry. A name like "x/" passes here and
                // is caught by isDirectory.
                checkName(name);
                if (entry.isDirectory()) {
                    throw new UnsafeZipException("unsafe-entry", name);
                }
                if (!KNOWN.contains(name)) {
                    throw new UnsafeZipException("unknown-entry", name);
                }
                // A second copy is rejected rather than silently replacing the first.
                if (entries.containsKey(name)) {
                    throw new UnsafeZipException("unsafe-entry", "duplicate " + name);
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int read;
                while ((read = zip.read(buffer)) > 0) {
                    // used is summed over all entries, so the limit covers the whole archive, not
                    // each entry.
                    used += read;
                    if (used > maxUncompressedBytes) {
                        // stopped exactly here: no further chunk gets read
                        throw new UnsafeZipException("too-big", used + " > " + maxUncompressedBytes);
                    }
                    content.write(buffer, 0, read);
                }
                entries.put(name, content.toByteArray());
            }
        } catch (UnsafeZipException e) {
            // UnsafeZipException is itself an IOException, so it must be rethrown here first;
            // otherwise the next clause would rewrap it and every reason would turn into
            // "invalid".
            throw e;
        } catch (IOException | IllegalArgumentException e) {
            // damaged zip container, zip-specific checksum errors and malformed deflate data are
            // malformed input too.
            throw new UnsafeZipException("invalid", String.valueOf(e.getMessage()));
        }
        // This runs after the stream is closed. meta.yml is optional, and an empty archive ends up
        // here as invalid.
        if (!entries.containsKey(ARENA) || !entries.containsKey(BLOCKS)) {
            throw new UnsafeZipException("invalid", ARENA + " or " + BLOCKS + " missing");
        }
        return entries;
    }

    /** Rejects entry names that are not flat and plain: path components, anchoring, Windows forms
     *  and NUL characters are never valid here. */
    static void checkName(String name) throws UnsafeZipException {
        // The 128-character cap and the empty check come before any other test.
        if (name == null || name.isEmpty() || name.length() > 128) {
            throw new UnsafeZipException("unsafe-entry", String.valueOf(name));
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Names are rejected, never rewritten: "a/../b" and "C:x" fail here. A plain name
        // containing ".." such as "a..yml" fails too.
        if (lower.contains("..") || lower.startsWith("/") || lower.startsWith("\\")
                || lower.contains("\\") || lower.contains(":") || lower.indexOf('\0') >= 0) {
            throw new UnsafeZipException("unsafe-entry", name);
        }
    }
}
