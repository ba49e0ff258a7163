/*
 * Holds the mutable state of one echo playing back a Recording: identity, health, lifecycle status
 * and its current world position at the actor's feet, plus fall, support and spawn bookkeeping.
 * Fields without an access modifier are package-private, so other classes in this package update
 * them directly, while the public methods only read. currentFrame turns the world position back
 * into origin-relative coordinates, and box derives the hitbox from the position and pose flags
 * through ParadoxDetector.actorBox.
 */
package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.EchoPose;
import com.jaldevik.ecos.record.Frame;
import com.jaldevik.ecos.record.Recording;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.util.BoundingBox;

/** The internal state of an echo. */
public final class EchoImpl implements Echo {

    /**
     * A fresh random id per instance, not taken from the recording, so two echoes built from the
     * same recording still get distinct ids.
     */
    private final UUID id = UUID.randomUUID();
    private final EchoControllerImpl controller;
    private final Recording recording;
    private final String team;
    private final double maxHealth;
    /** Starting position (actor's feet). */
    final double originX;
    final double originY;
    final double originZ;

    EchoBody body;

    EchoStatus status = EchoStatus.WAITING;
    double health;

    /* Current state, in world coordinates, at the actor's feet. */
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    int flags;
    /**
     * -1 means no held item; currentFrame reports it as slot 0 through Math.max(0, heldItem).
     */
    int heldItem = -1;
    EchoPose pose = EchoPose.STANDING;

    /** Index of the last applied movement frame; -1 = nothing applied yet. */
    int frameIndex = -1;
    /** Consecutive ticks without floor support. */
    int unsupported;

    /* Vertical fall emulation. */
    boolean falling;
    double fallSpeed;
    /** Distance accumulated in the fall, for the fall limit. */
    double fallen;

    /** Last safe tick; -1 = none yet. */
    int lastSafeTick = -1;

    /* Controller flags. */
    boolean ghost;
    boolean far;

    final Set<Integer> keys = new HashSet<>(2);

    /* Spawn bookkeeping. */
    int spawnAttempts;
    boolean spawnQueued;

    int vulnerableFrom;
    int paradoxes;

    EchoImpl(EchoControllerImpl controller, Recording recording, String team, double maxHealth,
            double originX, double originY, double originZ) {
        this.controller = controller;
        this.recording = recording;
        this.team = team;
        this.maxHealth = maxHealth;
        // Health starts full; maxHealth itself stays fixed for the echo's life.
        this.health = maxHealth;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    EchoControllerImpl controller() {
        return controller;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public UUID owner() {
        return recording.owner();
    }

    @Override
    public int index() {
        return recording.round();
    }

    @Override
    public Recording recording() {
        return recording;
    }

    @Override
    public EchoStatus status() {
        return status;
    }

    @Override
    public EchoBody body() {
        return body;
    }

    @Override
    public double health() {
        return health;
    }

    public double maxHealth() {
        return maxHealth;
    }

    @Override
    public String team() {
        return team;
    }

    @Override
    public boolean activeActor() {
        // Only PLAYING and FROZEN count as active; WAITING, FINISHED and DEAD echoes do not.
        return status == EchoStatus.PLAYING || status == EchoStatus.FROZEN;
    }

    public boolean isFalling() {
        return falling;
    }

    public double[] position() {
        // A new array is built on each call, so writing into it does not move the echo.
        return new double[] {x, y, z};
    }

    @Override
    public BoundingBox box() {
        // The box height follows the pose flags, for example 1.5 when the sneak bit 0x01 is set
        // and 1.8 when no pose bit is set.
        return ParadoxDetector.actorBox(x, y, z, flags);
    }

    /** The current state as a frame, in coordinates relative to the origin. */
    @Override
    public Frame currentFrame() {
        // Subtracting the origin gives offsets, e.g. x 105.5 with originX 100 becomes 5.5; the
        // float cast can round large offsets.
        return new Frame(
                (float) (x - originX), (float) (y - originY), (float) (z - originZ),
                yaw, pitch, flags, Math.max(0, heldItem));
    }

    /**
     * Leaves heldItem, pose and the fall state untouched; callers must update those separately.
     */
    void setPosition(double x, double y, double z, float yaw, float pitch, int flags) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.flags = flags;
    }

    @Override
    public String toString() {
        // Used in log messages, such as the spawn failure logged by ReplayService.pumpSpawns.
        return "Echo{" + recording.ownerName() + " #" + index() + " " + status
                + (falling ? " falling" : "") + "}";
    }
}
