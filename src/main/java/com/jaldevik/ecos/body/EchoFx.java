package com.jaldevik.ecos.body;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * The echo's visual and sound effects: particles and sounds. Several sounds
 * are configurable under sounds.*.
 */
public final class EchoFx {

    public static final String MIRROR_SOUND = "entity.illusioner.mirror_move";

    private static final String SWING_SOUND = "entity.player.attack.nodamage";
    private static final String TELEPORT_SOUND = "entity.enderman.teleport";

    private final Plugin plugin;
    /** "id volume pitch" spec cache, parsed lazily. */
    private final Map<String, Object[]> parsed = new ConcurrentHashMap<>();

    public EchoFx(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Drops the sound spec cache while reloading the configuration. */
    public void reload() {
        parsed.clear();
    }

    /** A faint swing wisp in front of the echo, in its color. */
    public void swing(LivingEntity echo, Hand hand, TextColor color) {
        Location eye = echo.getEyeLocation();
        Vector forward = eye.getDirection().setY(0);
        // Looking straight up or down leaves an almost zero horizontal vector that cannot be
        // normalized, so +Z is used instead.
        if (forward.lengthSquared() < 1.0E-6) {
            forward = new Vector(0, 0, 1);
        }
        forward.normalize();
        // (-z, 0, x) is the forward vector turned 90 degrees in the horizontal plane, and the off
        // hand mirrors it. For forward (0,0,1) the main hand gives a side offset of (-0.35,0,0).
        Vector side = new Vector(-forward.getZ(), 0, forward.getX()).multiply(hand == Hand.OFF ? -0.35 : 0.35);
        // The point sits 0.7 ahead of the eye, 0.35 to the side and 0.35 below.
        Location point = eye.clone().add(forward.multiply(0.7)).add(side).add(0, -0.35, 0);
        World world = point.getWorld();
        world.spawnParticle(Particle.CRIT, point, 4, 0.12, 0.12, 0.12, 0.05);
        if (color != null) {
            world.spawnParticle(Particle.DUST, point, 2, 0.1, 0.1, 0.1, 0, dust(color, 0.6f));
        }
        play(point, SWING_SOUND, 0.5f, 1.4f);
    }

    /** Materialization: reverse portal + mirror sound, or the configured spawn sound. */
    public void appear(Location at, boolean mirrorSound) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        world.spawnParticle(Particle.REVERSE_PORTAL, at.clone().add(0, 1, 0), 45, 0.25, 0.9, 0.25, 0.02);
        // With mirrorSound set the mirror sound plays, otherwise the configurable echo-spawn sound.
        if (mirrorSound) {
            play(at, MIRROR_SOUND, 0.8f, 1.2f);
        } else {
            configSound(at, "echo-spawn", "block.sculk_sensor.clicking 1 1.2");
        }
    }

    /** Dissolution: sculk souls + softer sculk sound. */
    public void dissolve(Location at, boolean mirrorSound) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        world.spawnParticle(Particle.SCULK_SOUL, at.clone().add(0, 1, 0), 14, 0.25, 0.6, 0.25, 0.02);
        configSound(at, "echo-fade", "block.sculk.spread 1 1");
        if (mirrorSound) {
            play(at, MIRROR_SOUND, 0.6f, 0.8f);
        }
    }

    /** Paradox: portal, sparks and smoke. */
    public void paradox(Location at) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        Location chest = at.clone().add(0, 1, 0);
        world.spawnParticle(Particle.REVERSE_PORTAL, chest, 30, 0.3, 0.7, 0.3, 0.05);
        world.spawnParticle(Particle.ELECTRIC_SPARK, chest, 16, 0.3, 0.6, 0.3, 0.1);
        world.spawnParticle(Particle.LARGE_SMOKE, chest, 8, 0.25, 0.5, 0.25, 0.01);
        configSound(at, "paradox", "block.amethyst_block.break 1 0.6");
        play(at, TELEPORT_SOUND, 0.6f, 0.5f);
    }

    /** The echo shattering like glass. */
    public void shatter(Location at) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        Location chest = at.clone().add(0, 1, 0);
        world.spawnParticle(Particle.BLOCK, chest, 40, 0.3, 0.6, 0.3, 0.1, glass());
        world.spawnParticle(Particle.ELECTRIC_SPARK, chest, 10, 0.3, 0.6, 0.3, 0.1);
        configSound(at, "echo-killed", "entity.allay.death 1 0.8");
        play(at, "block.amethyst_block.break", 1, 0.8f);
    }

    /** A smoke puff above a frozen echo's head. */
    public void frozenPuff(Location at) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        world.spawnParticle(Particle.SMOKE, at.clone().add(0, 1.9, 0), 3, 0.15, 0.05, 0.15, 0.005);
    }

    // ---- per-viewer helpers ----

    /** A colored particle trail at a point, shown to one viewer. */
    public static void trail(Player viewer, Location at, TextColor color, float size, int count) {
        if (count <= 0) {
            return;
        }
        viewer.spawnParticle(Particle.DUST, at.getX(), at.getY() + 0.1, at.getZ(),
                count, 0.15, 0.02, 0.15, 0, dust(color, size));
    }

    /** The omen waypoints, colored dust shown only to the viewer. */
    public static void omen(Player viewer, List<Location> points, TextColor color, float size) {
        Particle.DustOptions options = dust(color, size);
        for (Location point : points) {
            viewer.spawnParticle(Particle.DUST, point.getX(), point.getY(), point.getZ(), 1, 0, 0, 0, 0, options);
        }
    }

    public static Particle.DustOptions dust(TextColor color, float size) {
        // A null color gives white, and the size is floored at 0.01, so zero or negative sizes
        // become 0.01.
        int rgb = color == null ? 0xFFFFFF : color.value();
        return new Particle.DustOptions(Color.fromRGB(rgb), Math.max(0.01f, size));
    }

    /**
     * Built on first use and shared by all instances.
     */
    private static BlockData glass;

    private static BlockData glass() {
        if (glass == null) {
            glass = Material.GLASS.createBlockData();
        }
        return glass;
    }

    /**
     * Plays the configured sound for a key at a point; "none" silences it and a
     * missing key uses the built-in fallback.
     */
    public void configSound(Location at, String key, String fallback) {
        String spec = plugin.getConfig().getString("sounds." + key, fallback);
        // A null, blank or "none" (any case) value plays nothing, while a missing key uses the
        // fallback spec.
        if (spec == null || spec.isBlank() || spec.equalsIgnoreCase("none")) {
            return;
        }
        Object[] parts = parsed.computeIfAbsent(spec, EchoFx::parse);
        if (parts.length == 0) {
            return;
        }
        // parse() returns id, volume and pitch in that order, with the floats boxed.
        play(at, (String) parts[0], (Float) parts[1], (Float) parts[2]);
    }

    /** Parses "key volume pitch"; an invalid key gives an empty result. */
    private static Object[] parse(String spec) {
        // "block.sculk.spread 1 1" gives the id and 1.0, 1.0. Extra tokens are ignored, and a
        // missing or non-numeric volume or pitch becomes 1.
        String[] tokens = spec.trim().split("\\s+");
        String id = tokens[0].toLowerCase(Locale.ROOT);
        // The id is lower-cased first, so upper-case ids in the config still parse.
        if (!Key.parseable(id)) {
            return new Object[0];
        }
        float volume = tokens.length > 1 ? number(tokens[1], 1f) : 1f;
        float pitch = tokens.length > 2 ? number(tokens[2], 1f) : 1f;
        return new Object[]{id, volume, pitch};
    }

    private static float number(String text, float fallback) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void play(Location at, String sound, float volume, float pitch) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        try {
            world.playSound(at, sound, SoundCategory.PLAYERS, volume, pitch);
        } catch (RuntimeException ignored) {
            // A bad sound id must not break the round.
        }
    }
}
