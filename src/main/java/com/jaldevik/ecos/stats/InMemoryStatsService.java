/*
 * A storage-free stats service that keeps lifetime totals in a concurrent map keyed by player and
 * best times in one shared list. Nothing is written anywhere, so everything is lost when the JVM
 * stops. saveResult is the only writer, and it adds to the totals and appends record rows. load,
 * top and best read that state and return futures that are already complete. The map needs no lock
 * of its own, but every pass over the record list holds a lock on the list.
 */
package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage-free service: profiles and records live in this JVM only.
 */
public final class InMemoryStatsService implements StatsService {

    /**
     * Holds one entry per player UUID, and each entry is replaced whole by a new PlayerStats on
     * every save.
     */
    private final Map<UUID, PlayerStats> players = new ConcurrentHashMap<>();
    /**
     * The list is a plain ArrayList, so every read and write goes through synchronized (records).
     */
    private final List<RecordEntry> records = new ArrayList<>();

    @Override
    public CompletableFuture<PlayerStats> load(UUID uuid) {
        // An unknown player gets a fresh all-zero PlayerStats, and that value is not stored in the
        // map.
        return CompletableFuture.completedFuture(players.getOrDefault(uuid, PlayerStats.empty(uuid, "")));
    }

    @Override
    public void saveResult(GameResult result) {
        if (result == null || result.test()) {
            // A trial game is not a game: it earns nothing and records nothing.
            return;
        }
        // A player missing from the map starts from an empty PlayerStats with their current name.
        // The new totals are the old ones plus this game's figures. echoesLost and playSeconds are
        // copied over unchanged.
        for (ParticipantResult participant : result.players()) {
            PlayerStats current = players.getOrDefault(participant.uuid(),
                    PlayerStats.empty(participant.uuid(), participant.name()));
            // The rounds counter adds the game's roundsPlayed to each participant's total, so a
            // 3-round game adds 3 for every player in it.
            players.put(participant.uuid(), new PlayerStats(participant.uuid(), participant.name(),
                    current.points() + participant.points(),
                    current.games() + 1,
                    current.wins() + (participant.won() ? 1 : 0),
                    current.rounds() + result.roundsPlayed(),
                    current.echoesCreated() + participant.echoesUsed(),
                    current.echoesLost(),
                    current.echoKills() + participant.echoKills(),
                    current.paradoxes() + participant.paradoxes(),
                    current.playSeconds()));

            // Only a win with a positive time makes a record row, and its group is always "solo".
            // Rows are appended and never merged, so a player can hold several rows for the same
            // arena and mode.
            if (participant.won() && participant.millis() > 0) {
                synchronized (records) {
                    records.add(new RecordEntry(result.arenaId(), result.modeId(), "solo",
                            participant.uuid(), participant.name(), participant.millis(),
                            result.roundsPlayed(), participant.echoesUsed(), participant.stars(),
                            System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    public CompletableFuture<List<RecordEntry>> top(String arenaId, String modeId, int limit) {
        List<RecordEntry> matching = new ArrayList<>();
        synchronized (records) {
            for (RecordEntry record : records) {
                if (record.arena().equals(arenaId) && record.mode().equals(modeId)) {
                    matching.add(record);
                }
            }
        }
        // Ascending order puts the fastest time first. For example, 5 matching rows with a limit
        // of 3 return the 3 quickest.
        matching.sort(Comparator.comparingLong(RecordEntry::bestMillis));
        return CompletableFuture.completedFuture(matching.subList(0, Math.min(limit, matching.size())));
    }

    @Override
    public CompletableFuture<Optional<RecordEntry>> best(String arenaId, String modeId, UUID uuid) {
        // The scan keeps the lowest bestMillis among this player's rows, because saveResult can
        // leave more than one.
        RecordEntry found = null;
        synchronized (records) {
            for (RecordEntry record : records) {
                if (record.arena().equals(arenaId) && record.mode().equals(modeId)
                        && record.uuid().equals(uuid)
                        && (found == null || record.bestMillis() < found.bestMillis())) {
                    found = record;
                }
            }
        }
        return CompletableFuture.completedFuture(Optional.ofNullable(found));
    }

    @Override
    public CompletableFuture<Void> reset(UUID uuid, String modeId) {
        // This removes the player's whole totals entry. Their rows in the record list stay.
        players.remove(uuid);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public int schemaVersion() {
        // Zero here means there are no schema migrations, since nothing is kept in a database.
        return 0;
    }

    @Override
    public String storageType() {
        return "memory";
    }
}
