package com.jaldevik.ecos.mode;

import java.util.UUID;

/** Per-player outcome of a game. */
public record ParticipantResult(UUID uuid, String name, boolean won, int stars, long millis,
                                int echoesUsed, int paradoxes, int echoKills, int points) {
}
