package com.jaldevik.ecos.record;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * One player's take being recorded, from the start of the round until it is
 * finished into a {@link Recording}.
 */
public interface RecordingSession {
    /** The owner's uuid. A session belongs to one player for its whole life. */
    UUID owner();

    /** The round this take belongs to. */
    int round();

    /** The last tick sampled, or -1 before the first sample. */
    int tick();

    /** Sample the owner at the given tick. */
    void sample(Player owner, int tick);

    /** Record a discrete action such as an equipment change or the take's end. */
    void action(RecordedAction action);

    /** Seal the take and return it as a recording. */
    Recording finish(int absoluteLength);
}
