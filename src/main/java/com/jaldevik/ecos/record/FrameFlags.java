package com.jaldevik.ecos.record;

/** Stałe bitowe pakujące stan pozycji w bajt. */
public final class FrameFlags {

    /**
     * The bits 0x01 to 0x10 describe lasting state. FrameBuffer.padTo keeps them in padding frames
     * and drops the three one-shot bits below.
     */
    public static final int SNEAK = 0x01;
    public static final int SPRINT = 0x02;
    public static final int ON_GROUND = 0x04;
    public static final int SWIMMING = 0x08;
    public static final int GLIDING = 0x10;
    /** Jednorazowe: nagrywający w tym tiku uderzył ręką główną. */
    public static final int SWING_MAIN = 0x20;
    /** Jednorazowe: nagrywający w tym tiku uderzył ręką zapasową. */
    public static final int SWING_OFF = 0x40;
    /** Jednorazowe: nagrywający w tym tiku dostał obrażenia. */
    public static final int HURT = 0x80;

    private FrameFlags() {
    }
}
