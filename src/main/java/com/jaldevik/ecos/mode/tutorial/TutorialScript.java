package com.jaldevik.ecos.mode.tutorial;

import java.util.Set;

/**
 * The guided tour's hint schedule: which hint is due right now for a given round, tick count and number of inputs on.
 */
public final class TutorialScript {

    /** Ticks before a "stuck" hint fires. */
    public static final int STUCK_TICKS = 160;

    /** Ticks before a round's intro hint fires. */
    public static final int INTRO_TICKS = 30;

    private TutorialScript() {
    }

    /**
     * The next hint due, or {@code null} for silence.
     *
     * @param round        the live round, 1-based
     * @param ticks        ticks elapsed in it
     * @param inputsOn     how many of the arena's inputs are on right now
     * @param shown        hints already shown this round
     */
    public static Step next(int round, int ticks, int inputsOn, Set<Step> shown) {
        // A non-positive round or negative tick count yields silence. At most one step is returned
        // per call.
        if (round <= 0 || ticks < 0) {
            return null;
        }
        return switch (round) {
            case 1 -> {
                // R1_GOOD wins over R1_PLATE. Once R1_GOOD was shown, R1_PLATE is never offered
                // that round.
                if (inputsOn > 0 && !shown.contains(Step.R1_GOOD)) {
                    yield Step.R1_GOOD;
                }
                if (ticks >= STUCK_TICKS && inputsOn == 0 && !shown.contains(Step.R1_PLATE) && !shown.contains(Step.R1_GOOD)) {
                    yield Step.R1_PLATE;
                }
                yield null;
            }
            case 2 -> {
                // If both round-2 hints are due at once, R2_ECHO comes first and R2_NEXT follows
                // on a later call.
                if (ticks >= INTRO_TICKS && !shown.contains(Step.R2_ECHO)) {
                    yield Step.R2_ECHO;
                }
                if (ticks >= STUCK_TICKS && inputsOn < 2 && !shown.contains(Step.R2_NEXT)) {
                    yield Step.R2_NEXT;
                }
                yield null;
            }
            case 3 -> ticks >= INTRO_TICKS && !shown.contains(Step.R3_PLAN) ? Step.R3_PLAN : null;
            // Every round from 4 on shares R4_GO, due after a fixed 60 ticks.
            default -> ticks >= 60 && !shown.contains(Step.R4_GO) ? Step.R4_GO : null;
        };
    }

    public enum Step {
        /** Round 1, still no input on after the stuck delay. */
        R1_PLATE("r1-plate"),
        /** Round 1, an input is on. */
        R1_GOOD("r1-good"),
        /** Round 2, after the intro delay. */
        R2_ECHO("r2-echo"),
        /** Round 2, fewer than two inputs on after the stuck delay. */
        R2_NEXT("r2-next"),
        /** Round 3, after the intro delay. */
        R3_PLAN("r3-plan"),
        /** Round 4 and later. */
        R4_GO("r4-go");

        private final String key;

        Step(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
