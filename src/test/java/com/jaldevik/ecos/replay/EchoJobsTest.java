/*
 * Runs games in which round 1's take replays as an echo in round 2, then checks what the echo does
 * to the arena and how it looks, breaks and dies. start installs an example, runs the join lines
 * and waits for round 1's live play. roundTwo plays the given round 1 lines, skips the rest of the
 * round and waits for round 2. Echoes are found by their custom name in the arena world. Their
 * glow colour is read from each viewer's own scoreboard.
 */
package com.jaldevik.ecos.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** Echoes of round 1 replay in round 2, look per viewer, break into paradoxes and can be killed. */
class EchoJobsTest {

    /**
     * Keeps every phase short and turns on dev commands. The text block ends in a newline, so
     * config appended by a test starts on its own line.
     */
    private static final String FAST = """
            debug:
              dev-commands: true
            timings:
              waiting-countdown: 0.5
              solo-countdown: 0.5
              full-countdown: 0.5
            game:
              preparation-seconds: 0.5
            round:
              intro-seconds: 0.5
              plan-max-seconds: 0.5
              rewind-seconds: 0.5
            """;

    /** Installs the example arena, runs the lines (players join) and waits for round 1's live play. */
    private static Host start(String config, String arena, String... lines) {
        Host host = Host.start(true, FAST + config);
        host.run("ecos example install " + arena);
        host.until("Installed", 400);
        host.run(lines);
        host.until("to=ROUND_LIVE round=1", 400);
        return host;
    }

    /** Plays round 1 as the lines say, skips its rest and waits for round 2's live play. */
    private static void roundTwo(Host host, String arena, String... roundOne) {
        host.run(roundOne);
        // Skipping ends round 1 at this point, so the take holds only the lines run so far.
        host.run("ecos skip " + arena);
        host.until("to=ROUND_LIVE round=2", 400);
    }

    private static String block(Host host, int x, int y, int z) {
        return host.run("block ecos_arenas " + x + " " + y + " " + z);
    }

    private static String plain(Component text) {
        // Null in gives null out, so a caller must check that the name is set first.
        return text == null ? null : PlainTextComponentSerializer.plainText().serialize(text);
    }

    private static Entity echoOf(String owner) {
        // Takes the first entity in ecos_arenas whose name holds the owner in brackets, and throws
        // if there is none, which fails the test.
        return Bukkit.getWorld("ecos_arenas").getEntities().stream()
                .filter(e -> e.customName() != null && plain(e.customName()).contains("(" + owner + ")"))
                .findFirst().orElseThrow();
    }

    private static String glowSeenBy(String viewer, Entity echo) {
        // The viewer's own scoreboard holds the echo's UUID in a glow team; no team reads as
        // "none".
        Team team = Bukkit.getPlayerExact(viewer).getScoreboard().getEntryTeam(echo.getUniqueId().toString());
        return team == null ? "none" : team.getName();
    }

    @Test
    void theRoundOneTakeHoldsThePlateInRoundTwo() {
        try (Host host = start("", "tutorial", "join Alex", "cmd Alex ecos join tutorial")) {
            roundTwo(host, "tutorial", "wait 5", "move Alex 3.5 69 12.5", "wait 5");
            // At the start of round 2, door 1 is shut again.
            assertEquals("minecraft:iron_bars[north=true,south=true]", block(host, 6, 69, 11));

            String played = host.run("wait 15", "see Alex");
            assertTrue(played.contains("[Alex] (actionbar) Door 1 opened"), played);
            // Alex stays at the spawn, z 14.5, so only the echo, replaying the step onto z 12.5,
            // can press plate 1.
            assertTrue(played.contains("[Alex] ecos_arenas 3.50 69.00 14.50"), "Alex stays at the spawn: " + played);
            assertEquals("minecraft:polished_blackstone_pressure_plate[powered=true]", block(host, 3, 69, 12));
            assertEquals("minecraft:air", block(host, 6, 69, 11));
            // Both halves of door 1 open.
            assertEquals("minecraft:air", block(host, 6, 70, 11));
        }
    }

    @Test
    void anArmorStandEchoWithItsDescriptionFollowsTheTakeAndSneaksLower() {
        try (Host host = start("echoes:\n  body: armor-stand\n", "tutorial", "join Alex", "cmd Alex ecos join tutorial")) {
            roundTwo(host, "tutorial", "wait 5", "move Alex 3.5 69 12.5", "sneak Alex on", "wait 5");
            host.run("wait 15");
            Entity echo = echoOf("Alex");

            assertEquals("ARMOR_STAND", echo.getType().name());
            // The stand stops at z 12.5, the plate Alex stepped onto in round 1.
            assertEquals(12.5, echo.getLocation().getZ(), 1e-6, "the stand follows the take");
            // Sneaking puts the stand 0.25 below the y of 69 it walked at.
            assertEquals(68.75, echo.getLocation().getY(), 1e-6, "a sneaking stand sits lower");
        }
    }

    @Test
    void echoesAreNamedAndGlowInEachViewersPalette() throws ReflectiveOperationException {
        String config = "echoes:\n  description: round\n  colorblind-colors: [gold]\n";
        // Bea opens the settings menu and clicks slot 10, which this test expects to turn on
        // colourblind colours.
        try (Host host = start(config, "tutorial", "join Alex", "join Bea", "cmd Bea ecos settings", "click Bea 10",
                "close Bea", "cmd Alex ecos join tutorial", "cmd Bea ecos join tutorial")) {
            roundTwo(host, "tutorial", "wait 5");
            host.run("wait 2");
            Entity echo = echoOf("Alex");

            assertEquals("Echo I (Alex)", plain(echo.customName()));
            // The stand-in keeps the description the plug-in set; the host API has no getter for it.
            Field description = echo.getClass().getDeclaredField("description");
            description.setAccessible(true);
            // With description set to round, the echo names the round its take came from.
            assertEquals("round 1", plain((Component) description.get(echo)));
            // Alex, on default colours, sees aqua; Bea sees gold, the only colourblind colour
            // configured.
            assertEquals("ecos_team_glow_aqua", glowSeenBy("Alex", echo));
            assertEquals("ecos_team_glow_gold", glowSeenBy("Bea", echo), "Bea turned on colourblind colours");
        }
    }

    @Test
    void aBlockInTheWayOfTheTakeIsABlockedParadox() {
        try (Host host = start("replay:\n  paradox:\n    blocked: collapse\n", "tutorial", "join Alex",
                "cmd Alex ecos join tutorial")) {
            // In round 1 Alex stood at 3.5 69 13.5, so stone at block 3 69 13 fills the spot the
            // echo moves into.
            roundTwo(host, "tutorial", "wait 5", "move Alex 3.5 69 13.5", "wait 5");
            String played = host.run("setblock ecos_arenas 3 69 13 stone", "wait 10");

            assertTrue(played.contains("[Alex] (title) PARADOX | Your echo 1 could not repeat its move"), played);
            assertTrue(played.contains("[Alex] (actionbar) PARADOX An echo was blocked."), played);
            // notify.owner and notify.chat are on by default: the owner reads which echo it was.
            assertTrue(played.contains("[Alex] [EchoLoop] Paradox: echo 1 of Alex was blocked."), played);
            String debug = host.run("ecos debug tutorial");
            // The collapse kills the echo: one echo, one dead.
            assertTrue(debug.contains("echoes: 1 (dead 1)"), "the configured collapse: " + debug);
        }
    }

    @Test
    void anEchoDiesAtItsHealthOnceItsSpawnProtectionIsOver() {
        // Echoes get 8 health and 1 second of spawn protection.
        String config = "modes:\n  war:\n    echo-health: 8.0\n    spawn-protection-seconds: 1\n";
        try (Host host = start(config, "pit", "join Alex", "join Bea", "cmd Alex ecos join pit", "cmd Bea ecos join pit")) {
            roundTwo(host, "pit", "wait 5");
            String hit = "attack Bea " + echoOf("Alex").getUniqueId();

            // The two early hits must do nothing. After the wait, one hit is not enough and the
            // next destroys the echo, so hits made during the protection are lost.
            String early = host.run("wait 2", hit, hit, "wait 25", hit);
            assertFalse(early.contains("destroyed"), early);
            assertTrue(host.run(hit).contains("[Bea] [EchoLoop] Bea destroyed echo 1 of Alex"));
            assertTrue(host.run("ecos debug pit").contains("dead 1"));
        }
    }
}
