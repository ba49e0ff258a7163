package com.jaldevik.ecos.arena;

/**
 * One input of an arena. {@code key} belongs to LOCK and {@code clock}
 * to CLOCK. {@code durationTicks} is how long the input holds.
 */
public record InputDef(int id, InputKind kind, int x, int y, int z,
                       int weight, int durationTicks, int minPlayers,
                       KeyDef key, ClockDef clock) {

    /** The key of a lock: its colour and a block position. */
    public record KeyDef(String color, int x, int y, int z) {}

    /** A window on the round clock, in ticks; {@code invert} flips it. */
    public record ClockDef(int fromTicks, int toTicks, boolean invert) {}
}
