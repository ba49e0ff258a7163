// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package io.papermc.paper.scoreboard.numbers;

/** Paper: how scores are shown. */
public interface NumberFormat {
    static NumberFormat blank() { return Blank.INSTANCE; }

    /** Shows no number. */
    enum Blank implements NumberFormat { INSTANCE }
}
