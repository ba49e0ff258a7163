/*
 * Runs war and heist games side by side on one Host to check what both modes share. That covers
 * the kits each player gets, who may be hurt, hunger, item drops, and hints shown only once.
 * Players are put into games with host commands. The results are read back through the Bukkit API,
 * or by firing Bukkit events by hand and checking whether a listener cancelled them.
 */
package com.jaldevik.ecos.mode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.junit.jupiter.api.Test;

import com.jaldevik.ecos.Host;

/** What the modes share: kits, the damage, hunger and drop rules, and one-time hints. */
class ModeSupportTest {

    /**
     * Short countdowns let games start within the tests' waits, and a first join brings no
     * tutorial offer.
     */
    static final String CONFIG = """
            timings: {waiting-countdown: 0.5, solo-countdown: 0.5}
            game: {preparation-seconds: 0.5}
            round: {intro-seconds: 0.5}
            tutorial: {offer-on-first-join: false}
            """;

    /**
     * Installs one example at a time and waits for each "Installed" before starting the next.
     */
    static Host with(String... examples) {
        Host host = Host.start(true, CONFIG);
        for (String id : examples) {
            host.run("ecos example install " + id);
            host.until("Installed", 200);
        }
        return host;
    }

    /**
     * getPlayerExact gives null for a name that is not online, so this throws for a player who
     * never joined.
     */
    static double health(String name) {
        return Bukkit.getPlayerExact(name).getHealth();
    }

    @Test
    void kitsAreGivenAndTheModesRuleDamageHungerAndDrops() {
        try (Host host = with("pit", "bank")) {
            // Alex and Bob share the pit, a war game, and get red and blue wool; Carl plays the
            // bank heist alone with planks.
            host.run("join Alex", "join Bob", "join Carl", "cmd Alex ecos join pit", "cmd Bob ecos join pit",
                    "cmd Carl ecos join bank", "wait 40");
            String alex = host.run("see Alex hotbar");
            assertTrue(alex.contains("0: STONE_SWORD"));
            assertTrue(alex.contains("2: ARROW x6"));
            assertTrue(alex.contains("3: RED_WOOL x16"));
            assertTrue(host.run("see Bob hotbar").contains("3: BLUE_WOOL x16"));
            assertTrue(host.run("see Carl hotbar").contains("0: OAK_PLANKS x8"));
            // War spares the first 3 seconds of a round; heist spares everybody always.
            host.run("attack Alex Bob", "attack Alex Carl");
            // Inside war's spare time the hit does nothing.
            assertEquals(20, health("Bob"));
            host.run("wait 60", "attack Alex Bob", "attack Alex Carl");
            // After the wait, one hit takes Bob from 20 to 15, while Carl, in the heist, keeps 20.
            assertEquals(15, health("Bob"));
            assertEquals(20, health("Carl"));
            // Nobody in a game goes hungry, and kit items stay in the hand.
            Player bob = Bukkit.getPlayerExact("Bob");
            // The event is fired by hand with a new level of 10, and a game listener must cancel
            // it.
            FoodLevelChangeEvent hunger = new FoodLevelChangeEvent(bob, 10);
            Bukkit.getPluginManager().callEvent(hunger);
            assertTrue(hunger.isCancelled());
            Player alexPlayer = Bukkit.getPlayerExact("Alex");
            // Builds a drop of the kit item in Alex's main hand and expects the drop to be
            // cancelled.
            PlayerDropItemEvent drop = new PlayerDropItemEvent(alexPlayer, alexPlayer.getWorld()
                    .dropItem(alexPlayer.getLocation(), alexPlayer.getInventory().getItemInMainHand(), null));
            Bukkit.getPluginManager().callEvent(drop);
            assertTrue(drop.isCancelled());
        }
    }

    @Test
    void aHintShowsOnlyTheFirstTime() {
        try (Host host = with("bank")) {
            String hint = "(actionbar) Heist: open the doors, grab the loot and bring it to the exit.";
            host.run("join Alex", "cmd Alex ecos join bank");
            host.until(hint, 40);
            host.run("cmd Alex ecos leave", "wait 5");
            // Joining again after leaving shows Round 1 but no hint, so the shown hint is
            // remembered across leaving.
            String again = host.run("cmd Alex ecos join bank", "wait 40");
            assertTrue(again.contains("[Alex] (title) Round 1"));
            assertFalse(again.contains(hint));
        }
    }
}
