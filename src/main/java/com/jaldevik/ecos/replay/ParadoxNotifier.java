/*
 * Turns a Paradox into player-facing messages. key picks the message key from the paradox kind,
 * and notify filters by outcome before sending to chat. KILLED paradoxes go only to development
 * games, while other kinds reach everyone or just the owner, as the settings choose. A one-time
 * title goes to the owner, tracked in the caller's titled set. Any runtime failure is logged
 * rather than thrown back to the caller.
 */
package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.replay.dev.DevGame;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Shows paradoxes to players. */
final class ParadoxNotifier {

    private final EcosPlugin plugin;

    ParadoxNotifier(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    /** Key of the message describing a kind of paradox. */
    static String key(Paradox paradox) {
        // A missing block caused by a key pickup gets its own message; every other case maps to
        // "paradox." plus the kind's key, e.g. DOOR_CLOSED gives "paradox.door-closed".
        if (paradox.kind() == ParadoxKind.MISSING_BLOCK
                && paradox.action() instanceof RecordedAction.KeyPickup) {
            return "paradox.missing-key";
        }
        return "paradox." + paradox.kind().key();
    }

    /** Only paradoxes that freeze or collapse the echo are shown. */
    void notify(Game game, Paradox paradox, ParadoxOutcome outcome, ReplaySettings settings,
            Set<UUID> titled, Entity killer) {
        if (outcome != ParadoxOutcome.FREEZE && outcome != ParadoxOutcome.COLLAPSE) {
            return;
        }
        try {
            Echo echo = paradox.echo();
            String key = key(paradox);
            // Placeholder names and values alternate in pairs; a null killer is shown as "?".
            Object[] args = {
                    "index", echo.index(), "player", echo.ownerName(),
                    "door", paradox.doorId(), "killer", killer == null ? "?" : killer.getName() };

            Player owner = Bukkit.getPlayer(echo.owner());
            // The title is only shown when the owner is online and is a participant of this game.
            boolean inGame = owner != null && game.participant(owner.getUniqueId()) != null;

            if (paradox.kind() == ParadoxKind.KILLED) {
                // Kill messages go to chat only in a DevGame with chat notifications on, and this
                // branch returns before the title step, so a kill never triggers the first-paradox
                // title.
                if (!settings.notifyChat() || !(game instanceof DevGame)) {
                    return;
                }
                for (Participant participant : game.participants()) {
                    Player online = participant.player();
                    if (online != null) {
                        plugin.msg().send(online, "paradox.killed-chat", args);
                    }
                }
                return;
            }

            // In chat: every player of the game with notify.all, otherwise the owner with notify.owner.
            if (settings.notifyChat()) {
                for (Participant participant : game.participants()) {
                    Player online = participant.player();
                    if (online != null && (settings.notifyEveryone()
                            || settings.notifyOwner() && online.getUniqueId().equals(echo.owner()))) {
                        plugin.msg().send(online, key, args);
                    }
                }
            }

            // titled.add runs last and returns false if the owner is already present, so each
            // owner gets the title at most once per set, and is recorded only once the other
            // conditions hold.
            if (settings.titleFirst() && inGame && titled.add(echo.owner())) {
                plugin.msg().showTitle(owner, "paradox.first-title", "paradox.first-hint", 5, 40, 10, args);
            }
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not notify a paradox", e);
        }
    }
}
