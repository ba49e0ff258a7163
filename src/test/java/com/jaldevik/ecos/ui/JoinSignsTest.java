/*
 * Places signs with setblock on a host with the tutorial installed and registers them in one of
 * two ways: with /ecos sign, aimed by the player's view, or with a sign edit tagged [ecos], [Ecos]
 * or [echoloop]. It then checks the live text, signs.yml, clicks and breaking. Only a player with
 * rights (op Alex here) may register or remove a sign; others leave it as written.
 */
package com.jaldevik.ecos.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldevik.ecos.Host;
import com.jaldevik.ecos.stats.TutorialWin;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Join signs: registered with /ecos sign or by writing a tag on a sign; drawn, refreshed and clicked. */
class JoinSignsTest {

    /**
     * The four lines of an idle tutorial sign as the host prints them, joined by ' | '.
     */
    private static final String LIVE = "front: [EchoLoop] | Tutorial | free 0/2 | Heist";

    @Test
    void signCommandRegistersTheSignThePlayerLooksAt() throws Exception {
        try (Host host = TutorialWin.host()) {
            // Yaw 0 faces positive z, so Alex's view meets the sign three blocks ahead.
            host.run("join Alex op", "setblock world 0 65 3 oak_sign[rotation=8]", "move Alex 0.5 64 0.5 0 0");
            assertTrue(host.run("cmd Alex ecos sign tutorial").contains("[Alex] [EchoLoop] Join sign ready: tutorial."));
            String sign = host.run("block world 0 65 3");
            // Waxing keeps players from editing the rewritten text.
            assertTrue(sign.contains(LIVE) && sign.contains("waxed"));
            // Stored as world;x,y,z;target.
            assertTrue(Files.readString(host.data().resolve("signs.yml")).contains("world;0,65,3;tutorial"));
        }
    }

    @Test
    void signCommandRefusesOtherTargetsAndBlocks() {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex op", "join Bob", "setblock world 0 65 3 oak_sign[rotation=8]", "move Alex 0.5 64 0.5 0 0");
            assertTrue(host.run("cmd Alex ecos sign nowhere").contains("'nowhere' is neither a mode nor an arena"));
            assertTrue(host.run("cmd Bob ecos sign tutorial").contains("[Bob] [EchoLoop] You don't have permission"));
            assertTrue(host.run("ecos sign menu").contains("Only players"));
            // Turning to yaw 180 points Alex away from the sign.
            host.run("move Alex 0.5 64 0.5 180 0");
            assertTrue(host.run("cmd Alex ecos sign menu").contains("Look at a sign"));
        }
    }

    @Test
    void aTaggedSignRegistersItselfShowsItsArenaLiveAndJoinsOnClick() {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex op", "join Bob", "join Cid", "setblock world 0 65 3 oak_sign[rotation=8]");
            // Tags match regardless of case: [Ecos] here, [echoloop] and [ecos] below.
            assertTrue(host.run("sign Alex 0 65 3 [Ecos] | tutorial", "wait 1").contains("Join sign ready: tutorial."));
            assertTrue(host.run("block world 0 65 3").contains(LIVE));

            assertTrue(host.run("rclick Bob 0 65 3").contains("[Bob] [EchoLoop] You joined tutorial (heist) - 1/2"));
            host.until("Loot 0/1", 200);
            host.run("wait 40");
            // Once the round runs, the sign shows its progress instead of free slots.
            assertTrue(host.run("block world 0 65 3").contains("Tutorial | round 1/8"));
            // Clicking a running arena makes Cid a spectator instead of a player.
            assertTrue(host.run("rclick Cid 0 65 3").contains("[Cid] [EchoLoop] You are watching tutorial."));

            // A menu sign opens the EchoLoop inventory on click.
            host.run("setblock world 2 65 3 oak_sign[rotation=8]", "sign Alex 2 65 3 [echoloop]|menu", "wait 1", "rclick Alex 2 65 3");
            assertTrue(host.run("see Alex inventory").contains("(inventory) EchoLoop"));
        }
    }

    @Test
    void onlySignMakersRegisterOrBreakJoinSigns() throws Exception {
        try (Host host = TutorialWin.host()) {
            host.run("join Alex op", "join Bob", "setblock world 0 65 3 oak_sign[rotation=8]",
                    "setblock world 2 65 3 oak_sign[rotation=8]");
            assertTrue(host.run("sign Bob 2 65 3 [ecos]|menu", "wait 1").contains("[Bob] [EchoLoop] You don't have permission"));
            // A refused tag leaves the text as typed.
            assertTrue(host.run("block world 2 65 3").contains("front: [ecos] | menu"));
            assertTrue(host.run("sign Alex 2 65 3 [ecos]|nowhere", "wait 1").contains("'nowhere' is neither a mode nor an arena"));

            host.run("sign Alex 0 65 3 [ecos]|tutorial", "wait 1", "break Bob 0 65 3");
            // Bob's break is refused, and the sign keeps its live text.
            assertTrue(host.run("block world 0 65 3").contains(LIVE));
            assertTrue(host.run("break Alex 0 65 3").contains("Join sign removed."));
            // Removal also drops the entry from signs.yml.
            assertFalse(Files.readString(host.data().resolve("signs.yml")).contains("0,65,3"));
        }
    }
}
