/*
 * Runs once per server tick on the main thread. It first drives the game manager's own tick, then
 * ticks each running game by state. A live round advances echoes, mechanisms, recording,
 * appearance and the mode in a fixed order; any other state goes to the game's own outside-round
 * tick. The time each run takes is stored in a 200-slot ring for the timing figures.
 */
package com.jaldevik.ecos.game;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.EcosService;
import com.jaldevik.ecos.mode.RoundOutcome;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Drives every running game once per server tick: the live round, the phases around it and the
 * join queues. Keeps the cost of the last runs for the debug commands.
 */
public final class EcosTicker implements EcosService {

    /** Number of runs the timing figures cover. */
    private static final int WINDOW = 200;

    private final EcosPlugin plugin;
    /** Nanoseconds per run, a ring indexed by the run count. */
    private final long[] costs = new long[WINDOW];
    private BukkitTask task;
    private long ticks;

    public EcosTicker(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // Starts after one tick and repeats every tick. Calling start twice without shutdown would
        // leave two tasks running.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::run, 1L, 1L);
    }

    @Override
    public void shutdown() {
        // Safe to call again: a second call finds no task.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Runs so far; goes up by one every server tick. */
    public long ticks() {
        return ticks;
    }

    /** Average cost of one run over the last runs, in milliseconds. */
    public double averageMillis() {
        // Before 200 runs, only slots 0 to n-1 are filled. After 50 runs the average covers those
        // 50.
        int n = (int) Math.min(ticks, WINDOW);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += costs[i];
        }
        return n == 0 ? 0 : sum / 1_000_000.0 / n;
    }

    /** Highest cost of one run over the last runs, in milliseconds. */
    public double maxMillis() {
        long max = 0;
        // Scans every slot; unfilled slots hold 0 and cannot raise the maximum.
        for (long cost : costs) {
            max = Math.max(max, cost);
        }
        return max / 1_000_000.0;
    }

    private void run() {
        long start = System.nanoTime();
        ticks++;
        // The manager may be null, and then no game is ticked.
        GameManager games = plugin.games();
        // The queues are worked every 20th call of the manager's own tick.
        if (games instanceof GameManagerImpl manager) {
            manager.tick();
        }
        if (games != null) {
            // games() is a copy, so a game ending during its tick does not disturb the loop.
            for (Game game : games.games()) {
                tick(game);
            }
        }
        // The slot is (ticks-1) mod 200: run 1 writes slot 0, and run 201 overwrites it.
        costs[(int) ((ticks - 1) % WINDOW)] = System.nanoTime() - start;
    }

    private void tick(Game game) {
        try {
            if (game.state() == GameState.ROUND_LIVE) {
                // Echoes replay first, so mechanisms, the recording and the mode see this tick's
                // echo positions. endOfLiveTick ignores the call if onTick already ended the round.
                int t = game.roundTick();
                game.echoes().tick(t);
                game.mechanisms().tick(t, game.actors());
                plugin.recording().sample(game, t);
                plugin.appearance().tick(game, t);
                RoundOutcome outcome = game.mode().onTick(game, t);
                game.endOfLiveTick(outcome);
                return;
            }
            if (game.state() == GameState.ROUND_INTRO) {
                plugin.appearance().tickIntro(game);
            }
            // The final replay runs its echoes, mechanisms and appearance from here too.
            game.tickOutsideRound();
        } catch (RuntimeException e) {
            // A game that fails its tick is stopped, so it fails once instead of every tick.
            plugin.getLogger().log(Level.SEVERE, "The game on " + game.arena().id()
                    + " failed its tick and is stopped", e);
            // Any runtime failure, whether live or outside the round, ends the game with ERROR.
            game.end(EndReason.ERROR);
        }
    }
}
