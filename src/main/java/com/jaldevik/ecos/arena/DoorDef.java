package com.jaldevik.ecos.arena;

import java.util.List;

import org.bukkit.Material;

/**
 * A door: a box of blocks that its inputs open.
 *
 * @param id          the id, unique inside the arena
 * @param box         the blocks the door holds
 * @param openMaterial what is placed when the door opens
 * @param inputs      the ids of the inputs that drive it
 * @param all         true when all inputs must be active, false when any one is enough
 * @param latch       whether the door stays open once opened
 * @param inverted    whether an active input shuts the door
 * @param minPlayers  the player count setting of the door
 */
public record DoorDef(int id, BlockBox box, Material openMaterial,
                      List<Integer> inputs, boolean all, boolean latch,
                      boolean inverted, int minPlayers) {}
