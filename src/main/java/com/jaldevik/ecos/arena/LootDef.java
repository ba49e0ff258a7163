package com.jaldevik.ecos.arena;

/** A loot chest: its id and block position. */
public record LootDef(int id, int x, int y, int z) {
}
