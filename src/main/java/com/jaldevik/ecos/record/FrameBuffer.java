/*
 * Stores recorded frames column by column. Position, encoded yaw and pitch, the flag byte and the
 * held item index each live in a parallel array indexed by frame number, and size marks how many
 * slots are filled. add encodes angles through Angles and passes them to addRaw, which grows all
 * seven arrays together by BLOCK when they are full; padTo and orLast change the tail. Readers go
 * through check, so slots beyond size are never exposed, and frame rebuilds a Frame by decoding
 * the angles and widening the bytes to unsigned ints.
 */
package com.jaldevik.ecos.record;

import java.util.Arrays;

/**
 * Kolumnowy bufor klatek: każda składowa klatki w osobnej tablicy.
 */
public final class FrameBuffer {

    /** Liczba klatek, o którą rosną tablice. */
    public static final int BLOCK = 200;

    /** Koszt jednej klatki w bajtach, suma rozmiarów elementów wszystkich tablic. */
    public static final int BYTES_PER_TICK = 18;

    /**
     * Every array below must keep the same length, and allocate, grow and trimmed each keep them
     * equal.
     */
    private float[] x;
    private float[] y;
    private float[] z;
    private short[] yaw;
    private short[] pitch;
    private byte[] flags;
    private byte[] held;
    private int size;

    public FrameBuffer() {
        this(BLOCK);
    }

    public FrameBuffer(final int cap) {
        // A negative capacity becomes 0; a zero-capacity buffer still works because addRaw grows
        // it on the first frame.
        allocate(Math.max(0, cap));
    }

    private void allocate(final int cap) {
        x = new float[cap];
        y = new float[cap];
        z = new float[cap];
        yaw = new short[cap];
        pitch = new short[cap];
        flags = new byte[cap];
        held = new byte[cap];
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return x.length;
    }

    public void add(final float fx, final float fy, final float fz,
                    final float fyaw, final float fpitch,
                    final int flagBits, final int heldIndex) {
        addRaw(fx, fy, fz,
                Angles.yawToShort(fyaw), Angles.pitchToShort(fpitch),
                (byte) flagBits, (byte) heldIndex);
    }

    /** Dodaje klatkę z kątami już zakodowanymi, bez błędu round-trip. */
    public void addRaw(final float fx, final float fy, final float fz,
                       final short rawYaw, final short rawPitch,
                       final byte flagBits, final byte heldIndex) {
        // When the arrays are full they grow before the write, so index size is always in range.
        if (size == x.length) {
            grow();
        }
        x[size] = fx;
        y[size] = fy;
        z[size] = fz;
        yaw[size] = rawYaw;
        pitch[size] = rawPitch;
        flags[size] = flagBits;
        held[size] = heldIndex;
        size++;
    }

    /** Dopycha ogon kopiami ostatniej klatki, aż bufor ma {@code finalSize} klatek. */
    public void padTo(final int finalSize) {
        // An empty buffer has no last frame to copy, and a target at or below size leaves the
        // buffer unchanged.
        if (size == 0 || finalSize <= size) {
            return;
        }
        // last is fixed before the loop, so every added copy repeats the original final frame
        // rather than an earlier copy.
        final int last = size - 1;
        while (size < finalSize) {
            // Jednorazowe flagi (machnięcia, obrażenia) nie są powtarzane w ogonie.
            final int flagBits = flags[last] & ~(FrameFlags.SWING_MAIN
                    | FrameFlags.SWING_OFF | FrameFlags.HURT);
            addRaw(x[last], y[last], z[last], yaw[last], pitch[last],
                    (byte) flagBits, held[last]);
        }
    }

    /** Dopisuje bity do flag ostatniej klatki; false, gdy bufor jest pusty. */
    public boolean orLast(final int bits) {
        if (size == 0) {
            return false;
        }
        flags[size - 1] = (byte) (flags[size - 1] | bits);
        return true;
    }

    private void grow() {
        // Growth is linear: 200 slots become 400, then 600, and each step copies all seven arrays.
        final int cap = x.length + BLOCK;
        x = Arrays.copyOf(x, cap);
        y = Arrays.copyOf(y, cap);
        z = Arrays.copyOf(z, cap);
        yaw = Arrays.copyOf(yaw, cap);
        pitch = Arrays.copyOf(pitch, cap);
        flags = Arrays.copyOf(flags, cap);
        held = Arrays.copyOf(held, cap);
    }

    /** Kopia obcięta do {@link #size()}. */
    public FrameBuffer trimmed() {
        // The zero-capacity arrays are replaced at once, so the copy's capacity equals size; for
        // example, 250 frames in 400 slots yield 250-slot arrays.
        final FrameBuffer b = new FrameBuffer(0);
        b.x = Arrays.copyOf(x, size);
        b.y = Arrays.copyOf(y, size);
        b.z = Arrays.copyOf(z, size);
        b.yaw = Arrays.copyOf(yaw, size);
        b.pitch = Arrays.copyOf(pitch, size);
        b.flags = Arrays.copyOf(flags, size);
        b.held = Arrays.copyOf(held, size);
        b.size = size;
        return b;
    }

    public Frame frame(final int i) {
        check(i);
        // Masking with 0xFF reads the bytes as unsigned, so a stored -1 comes back as 255.
        return new Frame(x[i], y[i], z[i],
                Angles.shortToYaw(yaw[i]), Angles.shortToPitch(pitch[i]),
                flags[i] & 0xFF, held[i] & 0xFF);
    }

    public float x(final int i) {
        check(i);
        return x[i];
    }

    public float y(final int i) {
        check(i);
        return y[i];
    }

    public float z(final int i) {
        check(i);
        return z[i];
    }

    public short yawRaw(final int i) {
        check(i);
        return yaw[i];
    }

    public short pitchRaw(final int i) {
        check(i);
        return pitch[i];
    }

    public int flags(final int i) {
        check(i);
        return flags[i] & 0xFF;
    }

    public int held(final int i) {
        check(i);
        return held[i] & 0xFF;
    }

    /** Szacowane zużycie pamięci: 7 tablic po pojemności plus nagłówki. */
    public long memoryBytes() {
        // Charges BYTES_PER_TICK for every allocated slot, filled or not, plus 16 bytes per array;
        // the default 200-slot buffer gives 200*18+112 = 3712.
        return capacity() * (long) BYTES_PER_TICK + 7 * 16L;
    }

    private void check(final int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("frame " + i + " of " + size);
        }
    }

    /** Kodowanie kątów w {@code short}. */
    public static final class Angles {

        private Angles() {
        }

        /**
         * This is about 182.04 units per degree, so a full circle spans the 65536 values of a
         * short.
         */
        private static final float SCALE = 65536f / 360f;

        public static short yawToShort(final float yaw) {
            // Java's % keeps the sign of the dividend, so the result lies in (-360, 360) before it
            // is folded into [-180, 180); for example, 270 becomes -90 and is stored as -16384.
            float wrapped = yaw % 360f;
            if (wrapped >= 180f) {
                wrapped -= 360f;
            } else if (wrapped < -180f) {
                wrapped += 360f;
            }
            // Wynik tuż pod 180° może zaokrąglić się do 32768 i zawinąć do
            // -32768, czyli -180°, co jest tym samym kątem.
            return (short) Math.round(wrapped * SCALE);
        }

        /** Zwraca kąt z przedziału [-180, 180). */
        public static float shortToYaw(final short raw) {
            return raw / SCALE;
        }

        public static short pitchToShort(final float pitch) {
            // Pitch is clamped, not wrapped: 100 becomes 90 and is stored as 16384.
            final float clamped = Math.max(-90f, Math.min(90f, pitch));
            return (short) Math.round(clamped * SCALE);
        }

        public static float shortToPitch(final short raw) {
            return raw / SCALE;
        }
    }
}
