/*
 * Exercises SqlStatsService without a server. The anonymous Host runs main-thread work inline,
 * reports nobody online and appends every NewRecord it is given to broken. Tests write GameResults
 * through save() and read them back from the futures of loadProfile, board, topTimes and the
 * Leaderboards cache. Each test gets a fresh file in its own temporary folder.
 */
package com.jaldevik.ecos.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ParticipantResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the stats database keeps: totals, best times per group and the cached boards. */
class StatsRulesTest {

    /**
     * Compared by identity in player(), which names any id other than ANA or BEA Cal.
     */
    private static final UUID ANA = UUID.randomUUID(), BEA = UUID.randomUUID(), CAL = UUID.randomUUID();

    @TempDir
    Path dir;
    private final List<NewRecord> broken = new ArrayList<>();
    private SqlStatsService stats;

    @BeforeEach
    void open() {
        stats = new SqlStatsService(new SqlStatsService.Host() {
            @Override public Logger logger() { return Logger.getLogger("stats-test"); }
            @Override public StatsConfig config() { return StatsConfig.DEFAULT; }
            @Override public void runOnMain(Runnable task) { task.run(); }
            @Override public boolean isOnline(UUID uuid) { return false; }
            @Override public void recordsBroken(GameResult result, List<NewRecord> records) { broken.addAll(records); }
        }, dir.resolve("stats.db").toFile());
        stats.start();
    }

    @AfterEach
    void close() {
        stats.shutdown();
    }

    private static ParticipantResult player(UUID uuid, boolean won, long millis, int points) {
        return new ParticipantResult(uuid, uuid == ANA ? "Ana" : uuid == BEA ? "Bea" : "Cal", won, 2, millis, 1, 0, 0, points);
    }

    private void save(String mode, boolean test, int maxEchoes, ParticipantResult... players) {
        // Every result is in arena lab; test marks a test game, which the totals skip.
        stats.saveResult(new GameResult("lab", mode, test, List.of(players), null, 2, 60_000, maxEchoes));
    }

    private PlayerProfile profile(UUID uuid) throws Exception {
        return stats.loadProfile(uuid, null).get(); // queued behind the saves
    }

    @Test
    void aResultAddsUpWithoutNegativePointsAndSkipsTestAndLoneWarGames() throws Exception {
        save("heist", false, 3, player(ANA, false, 0, -20));
        // The -20 is not kept: after the later win of 50, the total is 50, not 30.
        assertEquals(0, profile(ANA).stats().points());
        save("heist", false, 1, player(ANA, true, 50_000, 50));
        // Test games and a war game with one player change nothing, despite their maxEchoes of 9.
        save("heist", true, 9, player(ANA, true, 10_000, 500));
        save("war", false, 9, player(ANA, true, 0, 40));

        PlayerProfile ana = profile(ANA);
        assertEquals(2, ana.stats().games());
        assertEquals(1, ana.stats().wins());
        assertEquals(50, ana.stats().points());
        // The highest maxEchoes seen (3, from the first game) is kept, not the last one (1).
        assertEquals(3, ana.maxEchoes());
        assertEquals(1, ana.mode("heist").bestStreak());
        assertEquals(0, ana.mode("war").games());
    }

    @Test
    void bestTimesAreKeptPerGroupAndOnlyAFasterWinReplacesThem() throws Exception {
        save("heist", false, 0, player(ANA, true, 30_000, 10));
        save("heist", false, 0, player(ANA, true, 40_000, 10));
        save("heist", false, 0, player(BEA, false, 5_000, 10));
        // Two players make the duo group, so both get a first duo record even though 35s is slower
        // than Ana's solo best.
        save("heist", false, 0, player(ANA, true, 35_000, 10), player(BEA, true, 35_000, 10));
        save("heist", false, 0, player(ANA, true, 20_000, 10));
        assertEquals(20_000, profile(ANA).best("lab", "heist"));

        // -1 marks a first time in that group. The 40s win is missing because it beat nothing, and
        // the 20s win reports the 30s it replaced.
        assertEquals(List.of("solo:-1:true", "duo:-1:true", "duo:-1:true", "solo:30000:true"),
                broken.stream().map(r -> r.group() + ":" + r.previousMillis() + ":" + r.serverRecord()).toList());
        List<RecordEntry> all = stats.topTimes("lab", "heist", null, 10).get();
        // One row per player with that player's best across groups, so Ana's 35s duo time is
        // hidden by her 20s.
        assertEquals(List.of("Ana:20000", "Bea:35000"), all.stream().map(r -> r.name() + ":" + r.bestMillis()).toList());
    }

    @Test
    void boardsRankHighestFirstAndServeTheCacheUntilRefreshed() throws Exception {
        save("heist", false, 0, player(ANA, true, 9_000, 10));
        save("heist", false, 0, player(ANA, true, 8_000, 10));
        save("heist", false, 0, player(BEA, true, 7_000, 30));
        save("heist", false, 0, player(CAL, false, 0, 5));
        // Cal lost, so he has no wins entry but still ranks last on points.
        assertEquals(List.of("Ana:2", "Bea:1"), names(stats.board("wins", 10).get()));
        assertEquals(List.of("Bea:30", "Ana:20", "Cal:5"), names(stats.board("points", 10).get()));
        assertEquals(List.of("Ana:2", "Bea:1"), names(stats.board(Leaderboards.boardKey("heist"), 10).get()));
        assertEquals("echo_kills", Leaderboards.boardKey("kills"));
        assertNull(Leaderboards.boardKey("rounds"));

        Leaderboards boards = stats.boards();
        String times = Leaderboards.timeKey("lab", "heist", null);
        // Registering a key fills nothing yet; get stays null until a refresh.
        boards.want(times, 2);
        assertNull(boards.get(times));
        boards.refresh().get();
        // Fastest first, with Ana shown at the better of her 8s and 9s.
        assertEquals(List.of("Bea:7000", "Ana:8000"), names(boards.get(times)));
        save("heist", false, 0, player(CAL, true, 1_000, 10));
        profile(CAL);
        assertEquals(List.of("Bea:7000", "Ana:8000"), names(boards.get(times)));
        stats.resetStats(CAL, "all").get();
        // A stats reset drops the cached boards.
        assertNull(boards.get(times));
        boards.refresh().get();
        // The refresh ranks Cal's 1000 first, and the limit of 2 cuts Ana.
        assertEquals(List.of("Cal:1000", "Bea:7000"), names(boards.get(times)));
        boards.forget(times);
        assertTrue(boards.wanted().isEmpty());
    }

    private static List<String> names(List<BoardEntry> entries) {
        return entries.stream().map(e -> e.name() + ":" + e.value()).toList();
    }
}
