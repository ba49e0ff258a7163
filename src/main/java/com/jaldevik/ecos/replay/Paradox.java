package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.record.RecordedAction;

/**
 * A temporal anomaly detected during the replay of an echo.
 *
 * @param echo the echo involved
 * @param kind what happened
 * @param action the action involved, {@code null} if none
 * @param tick the replay tick
 * @param doorId the door involved, or -1
 */
public record Paradox(Echo echo, ParadoxKind kind, RecordedAction action, int tick, int doorId) {}
