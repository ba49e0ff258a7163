package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.api.EchoView;
import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.Recording;

import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * One recording replayed as a spawned echo. It is both an {@link EchoView} and an {@link Actor}, so
 * the same object can be shown and can press mechanisms.
 */
public interface Echo extends Actor, EchoView {

    @Override
    UUID id();

    @Override
    UUID owner();

    @Override
    int index();

    /** The recording it replays. */
    Recording recording();

    /** Where in its life it is. */
    EchoStatus status();

    /** The spawned body. */
    EchoBody body();

    @Override
    double health();

    @Override
    String team();

    /** The frame most recently applied. */
    Frame currentFrame();

    /** The owner name from the recording, or empty when there is no recording. */
    @Override
    default String ownerName() {
        Recording recording = recording();
        // An empty string rather than null, so callers can show it without a check.
        return recording == null ? "" : recording.ownerName();
    }

    /** The status's name, so everything outside this package needs no enum. */
    @Override
    default String statusName() { return status().name(); }

    /** The body's entity, or {@code null} when there is no body. */
    @Override
    default Entity entity() {
        EchoBody body = body();
        // A missing body yields a null entity rather than an exception.
        return body == null ? null : body.entity();
    }

    /** The actor id is the echo's id. */
    @Override
    default UUID actorId() { return id(); }

    /**
     * Lets mechanism code tell echoes from players through the Actor type.
     */
    @Override
    default boolean isEcho() { return true; }
}
