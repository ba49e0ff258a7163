/*
 * Builds the player-facing subcommands of /ecos as small records that implement SubCommand. Each
 * record declares its name, aliases, permission, usage and whether only players may run it, then
 * hands the real work to the plugin's services: games() for joining, leaving and spectating,
 * arenas() for lookups, settings() for per-player flags, the party store reached through
 * UiServiceImpl, and msg() for every reply. The static helpers ui, joinTargets and onlineNames are
 * shared by several records for UI access and tab completion. Records whose playerOnly() returns
 * true cast the sender to Player without checking it first.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.LeaveReason;
import com.jaldevik.ecos.ui.GameInfo;
import com.jaldevik.ecos.ui.UiServiceImpl;
import com.jaldevik.ecos.ui.menu.Menus;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Sub-comandos disponibles para jugadores (/ecos). */
public final class PlayerCommands {
    /**
     * Static holder only; the private constructor blocks instances.
     */
    private PlayerCommands() {}

    /**
     * Returns an immutable list with a fresh instance of every command, each bound to the same
     * plugin, in a fixed order.
     */
    public static List<SubCommand> list(EcosPlugin plugin) {
        return List.of(
                new HelpCommand(plugin),
                new MenuCmd(plugin),
                new Join(plugin),
                new Leave(plugin),
                new Ready(plugin),
                new Spectate(plugin),
                new Party(plugin),
                new Again(plugin),
                new Tutorial(plugin),
                new Settings(plugin),
                new Hints(plugin),
                new Confirm(plugin));
    }

    /** Implementación concreta del servicio de UI, o null si el servicio es de otro tipo. */
    static UiServiceImpl ui(EcosPlugin plugin) {
        // The pattern match is false both for a different implementation and for a null service,
        // so either case yields null; Join, Again and Party each handle the null case on their
        // own.
        return plugin.ui() instanceof UiServiceImpl ui ? ui : null;
    }

    /** Nombres de arena + modos base que el emisor puede usar como objetivo de join. */
    static List<String> joinTargets(EcosPlugin plugin, org.bukkit.command.CommandSender sender) {
        // Base modes are listed first and kept only when the sender has ecos.mode.<mode>; enabled
        // arenas follow, where a null or empty arena permission means open and otherwise
        // ecos.arena.<perm> is required, e.g. an arena with permission "vip" needs ecos.arena.vip.
        List<String> out = new ArrayList<>();
        for (String mode : GameInfo.MODES)
            if (sender.hasPermission("ecos.mode." + mode)) out.add(mode);
        for (Arena a : plugin.arenas().all()) {
            if (!a.enabled()) continue;
            String perm = a.permission();
            if (perm != null && !perm.isEmpty() && !sender.hasPermission("ecos.arena." + perm)) continue;
            out.add(a.id());
        }
        return out;
    }

    /**
     * Snapshot of the names of players online right now, used as tab-completion candidates by Join
     * and Party.
     */
    static List<String> onlineNames() {
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        return out;
    }

    /**
     * Handles both self-join (by mode, by arena id, or via the menu) and an admin forcing someone
     * else into a game.
     */
    private record Join(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "join"; }
        @Override public List<String> aliases() { return List.of("entrar"); }
        @Override public String permission() { return "ecos.join"; }
        @Override public String usage() { return "join [heist|war|arena]"; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // /ecos join <jugador> <modo|arena> — forzar la entrada de otro (solo admin).
            if (args.length >= 2 && (sender.hasPermission("ecos.admin.forcejoin") || !(sender instanceof Player))) {
                // Only a console sender without ecos.admin.forcejoin reaches this check failing,
                // since a player without it never enters the branch.
                if (!sender.hasPermission("ecos.admin.forcejoin")) {
                    plugin.msg().send(sender, "command.no-permission");
                    return;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    plugin.msg().send(sender, "command.player-offline", "player", args[0]);
                    return;
                }
                // Only names listed in GameInfo.MODES are checked against the target's permission;
                // any other value, such as an arena id, goes straight to join().
                String mode = args[1].toLowerCase(java.util.Locale.ROOT);
                // Tampoco se puede forzar a un jugador a un modo para el que no tiene permiso.
                if (GameInfo.MODES.contains(mode)
                        && !target.hasPermission("ecos.mode." + mode)) {
                    plugin.msg().send(sender, "command.join.forced-mode-denied",
                            "player", target.getName(), "mode", GameInfo.modeName(plugin, sender, mode));
                    return;
                }
                // join() ya manda su propio mensaje de error; solo avisamos el éxito
                // cuando de verdad entró.
                if (plugin.games().join(target, mode)) {
                    plugin.msg().send(sender, "command.join.forced",
                            "player", target.getName(), "target", args[1]);
                } else if (sender != target) {
                    // Si sender == target, el mensaje de error de join() ya basta.
                    plugin.msg().send(sender, "command.join.forced-failed",
                            "player", target.getName(), "target", args[1]);
                }
                return;
            }
            if (!(sender instanceof Player p)) {
                plugin.msg().send(sender, "command.join.console-usage");
                return;
            }
            // With no argument the player either rejoins the remembered mode or gets the main
            // menu; the menu is used when the UI service is missing, nothing is remembered, or
            // join.remember-last-mode is false.
            if (args.length == 0) {
                // Con la opción activa y un modo recordado, entrar directo.
                UiServiceImpl ui = PlayerCommands.ui(plugin);
                // lastGame returns a two-slot array read here as [arena, mode]; only the mode slot
                // is used for this quick rejoin.
                String last[] = ui == null ? null : ui.lastGame(p.getUniqueId());
                if (last != null && last[1] != null
                        && plugin.getConfig().getBoolean("join.remember-last-mode", true)) {
                    joinAs(p, last[1]);
                } else {
                    Menus.main(plugin, p).open(p);
                }
                return;
            }
            // Lowercased with the root locale so matching against mode names and arena ids does
            // not depend on the server's language.
            joinAs(p, args[0].toLowerCase(java.util.Locale.ROOT));
        }

        /** @return true si entró; false si le falta el permiso del modo o el join falló. */
        private boolean joinAs(Player p, String mode) {
            if (GameInfo.MODES.contains(mode)
                    && !p.hasPermission("ecos.mode." + mode)) {
                plugin.msg().send(p, "command.join.mode-denied",
                        "mode", GameInfo.modeName(plugin, p, mode));
                return false;
            }
            return plugin.games().join(p, mode);
        }

        /**
         * First argument: the sender's allowed join targets, plus online names for admins; second
         * argument: every mode and enabled arena, unfiltered by permission, offered only when an
         * admin's first argument names an online player exactly.
         */
        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            boolean admin = sender.hasPermission("ecos.admin.forcejoin");
            if (args.length == 1) {
                List<String> out = new ArrayList<>(joinTargets(plugin, sender));
                if (admin) out.addAll(onlineNames());   // admin puede forzar a otra persona
                return out;
            }
            if (args.length == 2 && admin && Bukkit.getPlayerExact(args[0]) != null) {
                List<String> out = new ArrayList<>(GameInfo.MODES);
                for (Arena a : plugin.arenas().all()) if (a.enabled()) out.add(a.id());
                return out;
            }
            return List.of();
        }
    }

    /**
     * Checks membership first so a player outside any game gets a clear message instead of
     * reaching leave().
     */
    private record Leave(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "leave"; }
        @Override public List<String> aliases() { return List.of("salir"); }
        @Override public String permission() { return "ecos.leave"; }
        @Override public boolean playerOnly() { return true; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            if (plugin.games().gameOf(p) == null) {
                plugin.msg().send(p, "command.not-in-game");
                return;
            }
            // LeaveReason.COMMAND tags this exit as voluntary for whatever games().leave does with
            // the reason.
            plugin.games().leave(p, LeaveReason.COMMAND);
        }
    }

    /**
     * Toggles the ready flag, so running it twice returns the player to their previous state.
     */
    private record Ready(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "ready"; }
        @Override public List<String> aliases() { return List.of("listo"); }
        @Override public String permission() { return "ecos.ready"; }
        @Override public boolean playerOnly() { return true; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            if (plugin.games().gameOf(p) == null) {
                plugin.msg().send(p, "command.not-in-game");
                return;
            }
            plugin.games().toggleReady(p);
        }
    }

    /**
     * Lets a player watch a game, picked either by arena id or by the name of someone playing in
     * it.
     */
    private record Spectate(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "spectate"; }
        @Override public List<String> aliases() { return List.of("mirar"); }
        @Override public String permission() { return "ecos.spectate"; }
        @Override public boolean playerOnly() { return true; }
        @Override public String usage() { return "spectate <arena|player>"; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            if (args.length == 0) {
                plugin.msg().send(p, "command.usage", "usage", "/ecos " + usage());
                return;
            }
            // The spectators.enabled switch is checked after the usage check, so a bare command
            // always shows usage first.
            if (!plugin.getConfig().getBoolean("spectators.enabled", true)) {
                plugin.msg().send(p, "command.spectate.disabled");
                return;
            }
            // Arena id lookup wins; the exact player name is tried only when no game runs under
            // that id, e.g. "/ecos spectate Alice" with no arena "alice" resolves to Alice's
            // current game.
            Game game = plugin.games().gameOf(args[0].toLowerCase(java.util.Locale.ROOT));
            Player target = Bukkit.getPlayerExact(args[0]);
            if (game == null && target != null) game = plugin.games().gameOf(target);
            if (game == null) {
                plugin.msg().send(p, "command.spectate.no-game", "target", args[0]);
                return;
            }
            // Checked after resolving the target, so an unknown target is reported before the
            // player's own game status.
            if (plugin.games().gameOf(p) != null) {
                plugin.msg().send(p, "command.already-in-game");
                return;
            }
            plugin.games().spectate(p, game);
        }

        /**
         * Suggests the arena id of each running game plus the names of its participants whose
         * player() is non-null.
         */
        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length != 1) return List.of();
            List<String> out = new ArrayList<>();
            for (Game g : plugin.games().games()) {
                out.add(g.arenaId());
                for (com.jaldevik.ecos.game.Participant pt : g.participants())
                    if (pt.player() != null) out.add(pt.name());
            }
            return out;
        }
    }

    /**
     * Sends the player into the arena named by tutorial.arena (default "tutorial") through the
     * normal join path; the boolean from join() is not used here.
     */
    private record Tutorial(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "tutorial"; }
        @Override public String permission() { return "ecos.tutorial"; }
        @Override public boolean playerOnly() { return true; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            String id = plugin.getConfig().getString("tutorial.arena", "tutorial");
            Arena arena = id == null ? null : plugin.arenas().get(id);
            if (arena == null || !arena.enabled()) {
                // Players holding ecos.admin.setup get a different message key than ordinary
                // players when the tutorial arena is absent or disabled.
                plugin.msg().send(p, p.hasPermission("ecos.admin.setup")
                        ? "command.tutorial.missing-admin" : "command.tutorial.missing",
                        "arena", id == null ? "tutorial" : id);
                return;
            }
            plugin.games().join(p, arena.id());
        }
    }

    /**
     * Opens the personal settings menu; all changes happen inside that menu.
     */
    private record Settings(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "settings"; }
        @Override public List<String> aliases() { return List.of("ajustes"); }
        @Override public String permission() { return "ecos.settings"; }
        @Override public boolean playerOnly() { return true; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            Menus.settings(plugin, p).open(p);
        }
    }

    /**
     * Shares the ecos.settings permission with Settings and stores its values as strings in the
     * per-player settings store.
     */
    private record Hints(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "hints"; }
        @Override public List<String> aliases() { return List.of("pistas"); }
        @Override public String permission() { return "ecos.settings"; }
        @Override public boolean playerOnly() { return true; }
        @Override public String usage() { return "hints <on|off|reset>"; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            java.util.UUID id = p.getUniqueId();
            // No argument maps to the empty string, which, like any unknown word, falls to the
            // default branch and only reports the current state.
            switch (args.length == 0 ? "" : args[0].toLowerCase(java.util.Locale.ROOT)) {
                // "reset" vuelve a activar las pistas y borra las ya vistas.
                case "on" -> {
                    plugin.settings().set(id, "hints", "true");
                    plugin.msg().send(p, "command.hints.on");
                }
                case "off" -> {
                    plugin.settings().set(id, "hints", "false");
                    plugin.msg().send(p, "command.hints.off");
                }
                case "reset" -> {
                    plugin.settings().set(id, "hints", "true");
                    // Writing an empty hints-seen value clears the record of hints already shown,
                    // so they can appear again.
                    plugin.settings().set(id, "hints-seen", "");
                    plugin.msg().send(p, "command.hints.reset");
                }
                default -> {
                    // Reads the flag with true as the default, so a player who never changed it is
                    // reported as having hints on.
                    boolean on = plugin.settings().flag(id, "hints", true);
                    plugin.msg().send(p, "command.hints.state",
                            "state", plugin.msg().raw(p, on ? "menu.settings.on" : "menu.settings.off"));
                }
            }
        }

        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            return args.length == 1 ? List.of("on", "off", "reset") : List.of();
        }
    }

    /**
     * Replays the player's last game: refused mid-game, allowed from the results screen after
     * leaving it, and otherwise rejoining the last arena or falling back to its mode or the main
     * menu.
     */
    private record Again(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "again"; }
        @Override public List<String> aliases() { return List.of("otra"); }
        @Override public String permission() { return "ecos.again"; }
        @Override public boolean playerOnly() { return true; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            Game current = plugin.games().gameOf(p);
            UiServiceImpl ui = PlayerCommands.ui(plugin);
            // Read before the leave call below, so the decision uses what was recorded before the
            // player left.
            String[] last = ui == null ? null : ui.lastGame(p.getUniqueId());
            if (current != null) {
                // Only the RESULTS state lets a player already in a game restart; any other state
                // keeps them where they are.
                if (current.state() != GameState.RESULTS) {
                    plugin.msg().send(p, "command.already-in-game");
                    return;
                }
                plugin.games().leave(p, LeaveReason.COMMAND);
            }
            if (last == null) {
                Menus.main(plugin, p).open(p);
                return;
            }
            Arena arena = plugin.arenas().get(last[0]);
            // When the remembered arena is gone or disabled, the remembered mode (slot 1) is
            // joined instead, and without a mode the menu opens.
            if (arena == null || !arena.enabled()) {
                if (last[1] != null) plugin.games().join(p, last[1]);
                else Menus.main(plugin, p).open(p);
                return;
            }
            // Left on the results screen, the arena is still busy (its game or its restore): the
            // player waits in the queue of its mode.
            if (current != null && last[1] != null) plugin.games().queue(p, last[1]);
            else plugin.games().join(p, arena.id());
        }
    }

    /**
     * Players get the main menu; any other sender is shown the help command's output with an empty
     * argument list.
     */
    private record MenuCmd(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "menu"; }
        @Override public List<String> aliases() { return List.of("play", "jugar"); }
        @Override public String permission() { return "ecos.menu"; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            if (sender instanceof Player p) {
                Menus.main(plugin, p).open(p);
            } else {
                plugin.command().find("help").execute(sender, label, new String[0]);
            }
        }
    }

    /**
     * Party management with English and Spanish subcommand words, backed by the Parties store from
     * the UI service.
     */
    private record Party(EcosPlugin plugin) implements SubCommand {
        /**
         * SUBS and SUBS_ES are parallel lists: the same index names the same action in both
         * languages, so their order must stay aligned.
         */
        private static final List<String> SUBS =
                List.of("invite", "accept", "deny", "leave", "kick", "list", "disband");
        private static final List<String> SUBS_ES =
                List.of("invitar", "aceptar", "rechazar", "salir", "echar", "lista", "disolver");

        @Override public String name() { return "party"; }
        @Override public List<String> aliases() { return List.of("grupo"); }
        @Override public String permission() { return "ecos.party"; }
        @Override public boolean playerOnly() { return true; }
        @Override public String usage() { return "party <invite|accept|deny|leave|kick|list|disband>"; }

        /** Acepta el sub-comando en inglés o en español y lo devuelve en inglés. */
        static String canonical(String sub) {
            // Lowercases, then maps a Spanish word to its English counterpart by index, e.g.
            // "Echar" becomes "echar", index 4, so "kick"; unknown words come back lowercased and
            // reach the default usage branch.
            String s = sub.toLowerCase(java.util.Locale.ROOT);
            int es = SUBS_ES.indexOf(s);
            return es >= 0 ? SUBS.get(es) : s;
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            Player p = (Player) sender;
            UiServiceImpl imp = PlayerCommands.ui(plugin);
            // Parties count as disabled both when the UI service is not a UiServiceImpl and when
            // party.enabled is false.
            if (imp == null || !plugin.getConfig().getBoolean("party.enabled", true)) {
                plugin.msg().send(p, "party.disabled");
                return;
            }
            com.jaldevik.ecos.ui.Parties parties = imp.parties();
            // A bare /ecos party behaves like list.
            String sub = args.length == 0 ? "list" : canonical(args[0]);
            java.util.UUID me = p.getUniqueId();
            long now = System.currentTimeMillis();
            // The size cap is never below 2, so a configured 0 or 1 becomes 2.
            int max = Math.max(2, plugin.getConfig().getInt("party.max-size", 4));
            switch (sub) {
                case "invite" -> {
                    Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                    if (target == null) {
                        if (args.length > 1) plugin.msg().send(p, "command.player-offline", "player", args[1]);
                        else plugin.msg().send(p, "party.usage");
                        return;
                    }
                    // Invite lifetime in milliseconds with a floor of ten seconds, e.g.
                    // party.invite-seconds 5 gives 10 * 1000 = 10000 ms, and the messages show 10.
                    long ttl = Math.max(10, plugin.getConfig().getInt("party.invite-seconds", 60)) * 1000L;
                    var r = parties.invite(me, target.getUniqueId(), now, ttl, max);
                    if (r != com.jaldevik.ecos.ui.Parties.Result.OK) {
                        report(p, r, target.getName());
                        return;
                    }
                    plugin.msg().send(p, "party.invite-sent",
                            "player", target.getName(), "seconds", ttl / 1000);
                    plugin.msg().send(target, "party.invited",
                            "leader", p.getName(), "seconds", ttl / 1000);
                }
                case "accept" -> {
                    Player host = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                    // Passes null as the host when no name was given or that player is offline;
                    // the store decides how to treat a null host.
                    var r = parties.accept(me, host == null ? null : host.getUniqueId(), now, max);
                    if (r != com.jaldevik.ecos.ui.Parties.Result.OK) {
                        report(p, r, args.length > 1 ? args[1] : "");
                        return;
                    }
                    com.jaldevik.ecos.ui.Parties.Party party = parties.partyOf(me);
                    // Every online member is told, including the player who just accepted.
                    for (java.util.UUID m : party.members()) {
                        Player online = Bukkit.getPlayer(m);
                        if (online != null)
                            plugin.msg().send(online, "party.joined",
                                    "player", p.getName(), "size", party.size(), "max", max);
                    }
                }
                case "deny" -> {
                    Player host = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                    // Snapshot of pending inviters taken before deny() runs, so the list reflects
                    // the invites as they stood before this refusal.
                    var leaders = parties.invitesOf(me, now);
                    var r = parties.deny(me, host == null ? null : host.getUniqueId(), now);
                    if (r != com.jaldevik.ecos.ui.Parties.Result.OK) {
                        report(p, r, "");
                        return;
                    }
                    plugin.msg().send(p, "party.denied");
                    for (java.util.UUID leader : leaders) {
                        // With a named host only that leader is told; with no name every pending
                        // inviter is.
                        if (host != null && !host.getUniqueId().equals(leader)) continue;
                        Player online = Bukkit.getPlayer(leader);
                        if (online != null)
                            plugin.msg().send(online, "party.denied-by", "player", p.getName());
                    }
                }
                case "leave" -> {
                    // A player outside a group still has leave(me) called before being told they
                    // are not in a party.
                    if (!parties.inGroup(me)) {
                        parties.leave(me);
                        plugin.msg().send(p, "party.not-in-party");
                        return;
                    }
                    // The remaining members come from the party returned by leave(); a null return
                    // means nobody else is notified.
                    var party = parties.leave(me);
                    plugin.msg().send(p, "party.left");
                    if (party != null) for (java.util.UUID m : party.members()) {
                        Player online = Bukkit.getPlayer(m);
                        if (online != null) plugin.msg().send(online, "party.member-left", "player", p.getName());
                    }
                }
                case "kick" -> {
                    Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                    // When the target is offline, the store's members are scanned by their saved
                    // offline name, ignoring case; if several match, the last one found wins.
                    java.util.UUID id = target == null ? null : target.getUniqueId();
                    // Sin conexión: busca entre los miembros por nombre guardado.
                    if (id == null && args.length > 1)
                        for (java.util.UUID m : parties.membersOf(me))
                            if (args[1].equalsIgnoreCase(
                                    org.bukkit.Bukkit.getOfflinePlayer(m).getName()))
                                id = m;
                    // A non-null id implies a second argument was given, so args[1] below always
                    // exists.
                    if (id == null) { plugin.msg().send(p, "party.usage"); return; }
                    var r = parties.kick(me, id);
                    if (r != com.jaldevik.ecos.ui.Parties.Result.OK) {
                        report(p, r, args[1]);
                        return;
                    }
                    plugin.msg().send(p, "party.kicked", "player", args[1]);
                    if (target != null)
                        plugin.msg().send(target, "party.you-were-kicked", "leader", p.getName());
                }
                case "disband" -> {
                    // An empty result marks failure, and partyOf(me) then tells apart having no
                    // party from not being its leader.
                    java.util.List<java.util.UUID> members = parties.disband(me);
                    if (members.isEmpty()) {
                        report(p, parties.partyOf(me) == null
                                ? com.jaldevik.ecos.ui.Parties.Result.NOT_IN_PARTY
                                : com.jaldevik.ecos.ui.Parties.Result.NOT_LEADER, "");
                        return;
                    }
                    for (java.util.UUID m : members) {
                        Player online = Bukkit.getPlayer(m);
                        if (online != null)
                            plugin.msg().send(online, "party.disbanded", "leader", p.getName());
                    }
                }
                case "list" -> {
                    com.jaldevik.ecos.ui.Parties.Party party = parties.partyOf(me);
                    // A party of fewer than two members is reported the same as having no party.
                    if (party == null || party.size() < 2)
                        plugin.msg().send(p, "party.not-in-party");
                    else {
                        java.util.List<String> names = new java.util.ArrayList<>();
                        for (java.util.UUID m : party.members()) {
                            Player online = Bukkit.getPlayer(m);
                            String name = online != null ? online.getName()
                                    : String.valueOf(org.bukkit.Bukkit.getOfflinePlayer(m).getName());
                            names.add(m.equals(party.leader())
                                    ? plugin.msg().raw(p, "party.leader-mark", "player", name) : name);
                        }
                        plugin.msg().send(p, "party.list", "size", party.size(), "max", max,
                                "players", String.join(", ", names));
                    }
                    // Invitaciones pendientes recibidas.
                    for (java.util.UUID leader : parties.invitesOf(me, now)) {
                        Player online = Bukkit.getPlayer(leader);
                        if (online != null)
                            plugin.msg().send(p, "party.invited",
                                    "leader", online.getName(),
                                    "seconds", plugin.getConfig().getInt("party.invite-seconds", 60));
                    }
                }
                default -> plugin.msg().send(p, "party.usage");
            }
        }

        /**
         * Turns a Parties.Result into its message key, e.g. NOT_LEADER becomes
         * party.result.not-leader, passing the given name and the configured max size.
         */
        private void report(Player p, com.jaldevik.ecos.ui.Parties.Result result, String name) {
            String key = "party.result." + result.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
            plugin.msg().send(p, key, "player", name,
                    "max", plugin.getConfig().getInt("party.max-size", 4));
        }

        /**
         * Offers both language spellings for the first word; for the actions that target a player,
         * online names are offered as the second word.
         */
        @Override
        public List<String> complete(CommandSender sender, String[] args) {
            if (args.length == 1) {
                List<String> out = new ArrayList<>(SUBS);
                out.addAll(SUBS_ES);
                return out;
            }
            if (args.length == 2) {
                String sub = canonical(args[0]);
                if (sub.equals("invite") || sub.equals("kick") || sub.equals("accept")
                        || sub.equals("deny")) return onlineNames();
            }
            return List.of();
        }
    }

    /** Confirma la acción pendiente del emisor. No tiene permiso propio. */
    private record Confirm(EcosPlugin plugin) implements SubCommand {
        @Override public String name() { return "confirm"; }
        @Override public List<String> aliases() { return List.of("confirmar"); }
        @Override public String permission() { return null; }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // Confirms whatever the confirmation store holds pending for this sender; consoles may
            // use it too, since playerOnly() is not overridden here and no permission is required.
            plugin.command().confirmations().confirm(sender);
        }
    }
}
