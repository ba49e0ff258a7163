/*
 * Holds one participant's mutable state: body, connection, state, spawn, team, readiness,
 * recordings and timers. player() and box() return null while the participant is offline, and
 * disconnect clears the body, ready and frozen together. The setters have package access, so only
 * code in this package changes state.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.record.Recording;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** Mutable participant state inside a game. */
public final class ParticipantImpl implements Participant {

    private final UUID uuid;
    private final String name;
    /** Joined as a spectator. */
    private final boolean spectator;
    /**
     * Kept together with online; connect and disconnect always set both.
     */
    private Player player;
    private boolean online;
    /**
     * Starts as SPECTATING for spectators and WAITING otherwise, and changes only through
     * state(ParticipantState).
     */
    private ParticipantState state;
    private int spawnIndex;
    private String team;
    /**
     * Only stored here; spawn sets the actual team.
     */
    private String preferredTeam;
    /** Recordings by index. */
    private final Map<Integer, Recording> recordings = new TreeMap<>();
    private boolean ready;
    private boolean frozen;
    /** Ticks without movement. */
    private int idleTicks;
    /** When the player disconnected (for the rejoin timeout); -1 if connected. */
    private long disconnectedAt = -1L;
    /** When the clapper was armed; -1 if not armed. */
    private long clapperArmedAt = -1L;
    /**
     * While set, activeActor is false even for a playing, online participant.
     */
    private boolean pendingObserver;
    /** Observer waiting to rejoin. */
    private boolean rejoining;

    /**
     * A new participant always starts online.
     */
    ParticipantImpl(UUID uuid, String name, Player player, boolean spectator) {
        this.uuid = uuid;
        this.name = name;
        this.player = player;
        this.online = true;
        this.spectator = spectator;
        this.state = spectator ? ParticipantState.SPECTATING : ParticipantState.WAITING;
    }

    /**
     * Copies the uuid and name at creation, so later name changes of the player are not reflected.
     */
    static ParticipantImpl of(Player player, boolean spectator) {
        return new ParticipantImpl(player.getUniqueId(), player.getName(), player, spectator);
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public String name() {
        return name;
    }

    /** Current Player instance or null while disconnected. */
    @Override
    public Player player() {
        // Checks the online flag, not just the field, so the body is hidden while disconnected.
        return online ? player : null;
    }

    @Override
    public ParticipantState state() {
        return state;
    }

    @Override
    public int spawnIndex() {
        return spawnIndex;
    }

    @Override
    public String team() {
        return team;
    }

    @Override
    public Map<Integer, Recording> recordings() {
        // A read-only view over the live map, so later recordings appear in it; the TreeMap keeps
        // indexes in ascending order.
        return Collections.unmodifiableMap(recordings);
    }

    @Override
    public boolean activeActor() {
        // Counts for mechanisms only while playing, online and not waiting to become an observer.
        return state == ParticipantState.PLAYING && online && !pendingObserver;
    }

    @Override
    public BoundingBox box() {
        // null while offline, so an offline participant occupies no space.
        Player p = player();
        return p == null ? null : p.getBoundingBox();
    }

    @Override
    public boolean rejoining() {
        // The flag is reported only in the OBSERVING state; outside it the stored flag is ignored
        // but kept.
        return rejoining && state == ParticipantState.OBSERVING;
    }

    void rejoining(boolean rejoining) {
        this.rejoining = rejoining;
    }

    public boolean online() {
        return online;
    }

    /** Direct body access, including while disconnected (null). */
    Player rawPlayer() {
        return player;
    }

    public boolean spectator() {
        return spectator;
    }

    public boolean ready() {
        return ready;
    }

    public boolean frozen() {
        return frozen;
    }

    public String preferredTeam() {
        return preferredTeam;
    }

    /** Whether the participant has not left. */
    boolean present() {
        // DISCONNECTED still counts as present; only LEFT does not.
        return state != ParticipantState.LEFT;
    }

    /** Whether the participant is fully present in the game right now (not disconnected). */
    boolean connected() {
        // Requires the online flag as well as a state other than LEFT or DISCONNECTED.
        return online && state != ParticipantState.LEFT && state != ParticipantState.DISCONNECTED;
    }

    void state(ParticipantState state) {
        this.state = state;
    }

    /**
     * Resets the disconnect time but not the state, so callers must set the state themselves.
     */
    void connect(Player player) {
        this.player = player;
        this.online = true;
        this.disconnectedAt = -1L;
    }

    /**
     * Clears ready and frozen, so a player who comes back must ready up again; the state is left
     * unchanged.
     */
    void disconnect(long now) {
        this.online = false;
        this.player = null;
        this.disconnectedAt = now;
        this.frozen = false;
        this.ready = false;
    }

    long disconnectedAt() {
        return disconnectedAt;
    }

    void spawn(int index, String team) {
        this.spawnIndex = index;
        this.team = team;
    }

    void preferTeam(String team) {
        this.preferredTeam = team;
    }

    void ready(boolean ready) {
        this.ready = ready;
    }

    void frozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * A second recording at the same index replaces the first.
     */
    void addRecording(int index, Recording recording) {
        recordings.put(index, recording);
    }

    void clearRecordings() {
        recordings.clear();
    }

    int idleTicks() {
        return idleTicks;
    }

    void idle(int ticks) {
        this.idleTicks = ticks;
    }

    /**
     * Resets the idle counter that idle(int) advances.
     */
    public void moved() {
        idleTicks = 0;
    }

    long clapperArmedAt() {
        return clapperArmedAt;
    }

    void clapperArmedAt(long at) {
        this.clapperArmedAt = at;
    }

    boolean pendingObserver() {
        return pendingObserver;
    }

    void pendingObserver(boolean pending) {
        this.pendingObserver = pending;
    }

    @Override
    public String toString() {
        // A participant "p1" playing on team "blue" prints as "p1:PLAYING:blue", and without a
        // team as "p1:PLAYING".
        return name + ":" + state + (team == null ? "" : ":" + team);
    }
}
