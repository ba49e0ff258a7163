/*
 * Immutable inputs a factory needs to build one unspawned echo body.
 */
package com.jaldevik.ecos.body;

import java.util.UUID;

import org.bukkit.World;

public record EchoBodySpec(UUID echoId, UUID owner, SkinRef skin, World world, EchoLook look) {
}
