/*
 * Checks ranking holograms: a TextDisplay created above the player that shows a leaderboard, is
 * saved to holograms.yml, survives a restart, and can be listed and removed. It also checks how
 * bad create arguments are handled. `TutorialWin` supplies the host and a recorded win, so the
 * board has an entry to show. The `shows` helper polls tick by tick, because the display text is
 * filled in after the create command returns.
 */
package com.jaldevik.ecos.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.stats.TutorialWin;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Ranking holograms: a TextDisplay over the player, kept in holograms.yml. */
class HologramTest {

    private static List<TextDisplay> displays() {
        // Takes a copy of the world's current TextDisplay entities, so later ticks do not change a
        // list already read.
        return List.copyOf(Bukkit.getWorld("world").getEntitiesByClass(TextDisplay.class));
    }

    /** The text of the only display once it shows {@code expected}. */
    private static String shows(Host host, String expected) {
        // Polls for up to 100 one-tick waits, and only when exactly one display exists. If the
        // text never matches, it returns the list's string form, so the failed assertion message
        // shows what was there.
        for (int tick = 0; tick < 100; tick++) {
            host.run("wait 1");
            if (displays().size() == 1) {
                String text = PlainTextComponentSerializer.plainText().serialize(displays().get(0).text());
                if (text.contains(expected)) return text;
            }
        }
        return String.valueOf(displays());
    }

    @Test
    void aHologramShowsItsBoardAboveThePlayerAndOutlivesARestart() throws Exception {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex op");
            TutorialWin.win(host, "Alex");
            host.run("wait 40", "tp Alex 5 64 5 world");
            assertTrue(host.run("cmd Alex ecos hologram create wins 3").contains("Hologram 1 created (wins, top 3)."));
            String text = shows(host, "1. Alex - 1");
            assertTrue(text.startsWith("Top 3 - wins\n1. Alex - 1\n2. -\n3. -"), text);
            // Alex stands at Y 64 and the display sits at 66.5, so it is placed 2.5 blocks above
            // the player's feet.
            assertEquals(66.5, displays().get(0).getLocation().getY());
            String file = Files.readString(host.data().resolve("holograms.yml"));
            assertTrue(file.contains("type: wins") && file.contains("size: 3") && file.contains("world: world"));

            host.restart();
            // The display comes back only when Alex's join loads its chunk, so `shows` is called
            // after that join.
            host.run("join Alex op"); // loads the chunk: the display comes back
            assertTrue(shows(host, "1. Alex - 1").startsWith("Top 3 - wins"));
            assertTrue(host.run("cmd Alex ecos hologram list").contains("- 1 wins - top 3 in world at 5 66 5"));
            // With no id given, remove targets the hologram at the player's position, so Alex is
            // first put back at 5 64 5.
            assertTrue(host.run("tp Alex 5 64 5", "cmd Alex ecos hologram remove").contains("Hologram 1 removed."));
            assertTrue(displays().isEmpty());
            assertTrue(host.run("ecos hologram list").contains("No holograms yet."));
        }
    }

    @Test
    void hologramCommandChecksTypeArenaSizeAndTarget() {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex op");
            assertTrue(host.run("cmd Alex ecos hologram create deaths").contains("Unknown type deaths"));
            assertTrue(host.run("ecos hologram create wins").contains("Only players"));
            String created = host.run("cmd Alex ecos hologram create heist nowhere 25");
            // An unknown arena only warns: the hologram is still created. The requested size 25 is
            // shown as top 10.
            assertTrue(created.contains("Unknown arena nowhere.") && created.contains("Hologram 1 created (heist, top 10)."));
            assertTrue(shows(host, "10. -").startsWith("Top 10 - nowhere"));
            // "kills" is stored as echo_kills, and a size of 0 becomes top 1.
            assertTrue(host.run("cmd Alex ecos hologram create kills 0").contains("created (echo_kills, top 1)"));
            assertTrue(host.run("ecos hologram remove 7").contains("No hologram found."));
            host.run("tp Alex 50 64 50");
            // At 50 64 50 no hologram is near the player, so remove without an id finds nothing.
            assertTrue(host.run("cmd Alex ecos hologram remove").contains("No hologram found."));
        }
    }
}
