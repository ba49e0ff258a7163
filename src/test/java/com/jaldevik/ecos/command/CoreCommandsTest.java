/*
 * Checks help pages, version, telemetry status and reload on a Host, comparing console and player
 * output as plain text. The help case pages through both permission tiers. The reload case
 * rewrites config.yml between commands: a good file takes effect, while an unreadable one changes
 * neither the running settings nor the file when a later command saves config.
 */
package com.jaldevik.ecos.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Help, version, telemetry status and reload. */
class CoreCommandsTest {

    @Test
    void helpPagesTheSendersTierWithDescriptions() {
        try (Host host = Host.start()) {
            host.run("join Bea");
            // Bea has no op, so she gets the player tier only, page 1 of 2, with no version entry
            // and no pointer to admin help.
            String first = host.run("cmd Bea ecos help");
            assertTrue(first.contains("[Bea] --- EchoLoop help (1/2) ---"), first);
            assertTrue(first.contains("[Bea] /ecos join [heist|war|arena] Join a game"), first);
            assertTrue(first.contains("[Bea] Next page: /ecos help 2"), first);
            assertFalse(first.contains("/ecos version") || first.contains("Admin commands:"), first);
            // ayuda is an alias of help; page 2 is the last, so there is no Next page line.
            String second = host.run("cmd Bea ecos ayuda 2");
            assertTrue(second.contains("[Bea] /ecos top ") && !second.contains("Next page"), second);

            // The admin tier is paged on its own, 3 pages, and holds no player commands such as
            // join.
            String admin = host.run("ecos help admin 2");
            assertTrue(admin.contains("EchoLoop admin help (2/3)"), admin);
            assertTrue(admin.contains("/ecos sign [arena|heist|war|menu] Turn the sign you look at"), admin);
            assertTrue(admin.contains("Next page: /ecos help admin 3") && !admin.contains("/ecos join"), admin);
            // The console, which may use the admin tier, sees the pointer to it in the player
            // help.
            assertTrue(host.run("ecos help").contains("Admin commands: /ecos help admin"));
            assertTrue(host.run("ecos help setup").contains("1. /ecos example install tutorial"));
        }
    }

    @Test
    void versionShowsTheSetupToAdminsOnly() {
        try (Host host = Host.start()) {
            String out = host.run("ecos version");
            assertTrue(out.contains("EchoLoop 1.0.0\nServer: Paper 1.21.11"), out);
            assertTrue(out.contains("Echo bodies: mannequin | Storage: sqlite"), out);
            assertTrue(out.contains("Language: en | Dev commands: off"), out);
            // No newer version line appears in this run.
            assertFalse(out.contains("newer version"), out);
            host.run("join Bea");
            // version is for admins only, so Bea is refused.
            assertTrue(host.run("cmd Bea ecos version").contains("[Bea] [EchoLoop] You don't have permission"));
        }
    }

    @Test
    void telemetryStatusTellsStateEndpointAndHowToTurnItOn() {
        try (Host host = Host.start()) {
            String out = host.run("ecos telemetry");
            // With default settings telemetry is off; the status still names the interval, the
            // endpoint and what is never sent.
            assertTrue(out.contains("Telemetry: off | every 30 min"), out);
            assertTrue(out.contains("Endpoint: http://127.0.0.1:9/collect\nServer id: -"), out);
            assertTrue(out.contains("Never sent: player names, UUIDs, IP addresses"), out);
            assertTrue(out.contains("To turn it on set telemetry.enabled: true"), out);
        }
    }

    @Test
    void reloadAppliesTheFileAndABrokenFileCancelsItUntouched() throws IOException {
        try (Host host = Host.start(true, "commands:\n  help-page-size: 8\n")) {
            Path config = host.data().resolve("config.yml");
            // After the page size drops from 8 to 3 and the file is reloaded, the same help spans
            // 5 pages.
            Files.writeString(config, Files.readString(config).replace("help-page-size: 8", "help-page-size: 3"));
            String reload = host.run("ecos reload");
            assertTrue(reload.contains("[EchoLoop] Reloaded."), reload);
            assertTrue(host.run("ecos help").contains("help (1/5)"));

            String broken = "language: [es\n";
            Files.writeString(config, broken);
            String failed = host.run("ecos reload");
            assertTrue(failed.contains("[EchoLoop] config.yml has an error: line 2, column 1:"), failed);
            assertTrue(failed.contains("Nothing was reloaded.\n[EchoLoop] The reload had errors."), failed);
            // The failed reload keeps the page size of 3 from the previous good reload.
            assertTrue(host.run("ecos help").contains("help (1/5)"), "the old settings stay in force");
            // A change that saves config.yml leaves the broken file as it is.
            host.run("ecos admin language es");
            // config.yml still holds the broken text exactly as written.
            assertEquals(broken, Files.readString(config));
        }
    }
}
