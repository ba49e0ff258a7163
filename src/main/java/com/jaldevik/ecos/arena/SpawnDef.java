package com.jaldevik.ecos.arena;

/** A spawn point; {@code team} is lowercase, or null for a spawn of any team. */
public record SpawnDef(Pos pos, String team) {
}
