/*
 * Calls /ecos dev subcommands on a Host with debug.dev-commands on and off, matching the ECOSDEV
 * key=value lines they print.
 */
package com.jaldevik.ecos.command.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;

import org.junit.jupiter.api.Test;

/** /ecos dev: machine-readable ECOSDEV lines, only with debug.dev-commands. */
class DevTreeTest {

    @Test
    void devModulesAnswerWhenTurnedOn() {
        // The setting is given in YAML flow style on one line.
        try (Host host = Host.start(true, "debug: {dev-commands: true}\n")) {
            assertTrue(host.run("ecos dev core info").contains("ECOSDEV version=1.0.0 minecraft=1.21.11"));
            // The lang query echoes the raw message text, colour code and placeholder included.
            assertTrue(host.run("ecos dev core lang stats.none")
                    .contains("ECOSDEV key=stats.none language=en exists=true text=\"&7{player} has not played yet.\""));
            assertTrue(host.run("ecos dev core modules").contains("ECOSDEV module=stats impl=com.jaldevik.ecos.stats.SqlStats"));
            assertTrue(host.run("ecos dev stats db").contains("ECOSDEV stats=db ecos_players=0 ecos_mode_stats=0 ecos_records=0"));
            // The ui module reports counts of signs and commands.
            assertTrue(host.run("ecos dev ui info").contains("signs=0 commands=38"));
            assertTrue(host.run("join Alex op", "cmd Alex ecos dev game info").contains("[INFO] [EchoLoop] ECOSDEV module=game"));
            // An unknown module answers with the list of modules.
            assertTrue(host.run("ecos dev nothing").contains("/ecos dev <module>: core, "));
        }
    }

    @Test
    void devCommandsAreRefusedWhenOff() {
        try (Host host = Host.start()) {
            assertTrue(host.run("ecos dev core info").contains("Developer commands are off (debug.dev-commands)."));
            // An op player is refused the same way as the console.
            assertTrue(host.run("join Alex op", "cmd Alex ecos dev").contains("[Alex] [EchoLoop] Developer commands are off"));
        }
    }
}
