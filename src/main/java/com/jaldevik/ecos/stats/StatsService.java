package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.mode.GameResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface StatsService extends EcosService {
    CompletableFuture<PlayerStats> load(UUID playerId);

    void saveResult(GameResult result);

    /**
     * The SQL implementation completes the list on the main thread.
     */
    CompletableFuture<List<RecordEntry>> top(String arenaId, String modeId, int limit);

    CompletableFuture<Optional<RecordEntry>> best(String arenaId, String modeId, UUID playerId);

    CompletableFuture<Void> reset(UUID playerId, String modeId);

    /** Schema version of the stats database. */
    int schemaVersion();

    /** Storage backend label. */
    default String storageType() {
        // SqlStatsService also reports "sqlite".
        return "sqlite";
    }
}
