/*
 * Helpers that bring a host to a finished tutorial game in few ticks. host() applies FAST and
 * waits for the install. win() joins a player, waits for the loot counter that shows the round is
 * live, then steal() walks the route to the end.
 */
package com.jaldevik.ecos.stats;

import com.jaldevik.ecos.Host;

/** The shortest finished game: the tutorial heist won in round 1, with the waits cut short. */
public final class TutorialWin {

    /** Timings that take a solo game from the join to its results in a few dozen ticks. */
    private static final String FAST = """
            timings: {solo-countdown: 1, ending: 1}
            round: {intro-seconds: 0, plan-max-seconds: 0, rewind-seconds: 0, cut-ticks: 1}
            final-replay: {enabled: false}
            """;

    private TutorialWin() {
    }

    /** Starts with the fast timings and the tutorial arena installed. */
    public static Host host() {
        Host host = Host.start(true, FAST);
        host.run("ecos example install tutorial");
        host.until("Installed Tutorial", 200);
        return host;
    }

    /** The player (online) joins the tutorial and wins its first round. */
    public static void win(Host host, String player) {
        host.run("cmd " + player + " ecos join tutorial");
        host.until("Loot 0/1", 200);
        steal(host, player);
    }

    /** The player, in a live round, takes the loot and reaches the exit. */
    public static void steal(Host host, String player) {
        // The two positions belong to the installed tutorial layout; changing that arena means
        // updating them.
        host.run("move " + player + " 21.5 69 7.5", "wait 2", "move " + player + " 3.5 69 15.5");
        host.until("HEIST COMPLETE", 100);
    }
}
