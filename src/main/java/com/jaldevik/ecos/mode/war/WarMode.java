/*
 * Runs the team war mode. newState gives every participant a team: a declared one is kept, and
 * anyone without one gets a configured team round-robin. Each round, onRoundStart and
 * onLateRespawn equip players. Each tick, onTick keeps players and arrows out of enemy bases and
 * checks for a forfeit or an elimination. evaluateRound then awards weighted points to the
 * elimination winner, or at time-out to the winner by crown zones and arena presence. recordHit
 * fills the instance-wide lastHits map, and onPlayerDeath consumes it to give kill credit. result
 * builds the GameResult once, announces it and runs rewards.
 */
package com.jaldevik.ecos.mode.war;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mode.AbstractMode;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ModeRegistryImpl;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.mode.Times;
import com.jaldevik.ecos.mode.kit.Kits;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.util.Compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.util.BoundingBox;

/**
 * Team war: a round goes to the last team standing, otherwise at time-out by crown zones
 * and arena presence. Teams are config-controlled; participants without a team get one
 * of the configured teams round-robin when the game state is created.
 */
public final class WarMode extends AbstractMode<WarGame> {

    /**
     * Passed to the superclass as the mode id, and reused in GameResult and in the reward
     * placeholders.
     */
    public static final String ID = "war";
    /** A hit still counts as the kill credit for this long after it lands (10 seconds). */
    private static final long KILL_CREDIT_TICKS = 10 * 20L;

    /**
     * One pending hit: who struck, and the ticker tick at which the hit was recorded.
     */
    private record Hit(UUID attacker, long tick) {}

    /** Last hit per victim, consumed on death. */
    private final Map<UUID, Hit> lastHits = new HashMap<>();

    /**
     * The mode id is fixed to ID, so every instance registers as "war".
     */
    public WarMode(ModeRegistryImpl registry) {
        super(registry, ID);
    }

    @Override
    protected WarGame newState(Game game) {
        // The counter advances for every member, including those with a declared team. With
        // configured [red, blue] and members A (no team), B ("blue"), C (no team), A gets index 0
        // (red) and C gets index 2 % 2 = 0 (red).
        WarGame state = new WarGame(game.id());
        List<String> configured = configTeams();
        int roundRobin = 0;
        for (Participant p : members(game)) {
            String team = p.team();
            if (team == null || team.isBlank()) {
                // configured never has fewer than two entries, because configTeams falls back to
                // red and blue, so the modulo never divides by zero.
                team = configured.get(roundRobin % configured.size());
                state.fallbackTeams.put(p.uuid(), team);
            }
            roundRobin++;
            state.teams.add(team);
        }
        // Every team starts at zero in all three maps, so a team without points still shows in
        // score lines and result scoring.
        for (String team : state.teams) {
            state.points.put(team, 0);
            state.roundsWon.put(team, 0);
            state.echoKillsByTeam.put(team, 0);
        }
        // Read only in announce, to choose between the 1v1 and 2v2 group labels.
        state.playersAtStart = members(game).size();
        return state;
    }

    /** Configured War team ids, normalised. */
    public List<String> configTeams() {
        // Blank entries are dropped and the rest are trimmed and lowercased. For example, [" Red",
        // ""] becomes ["red"], which has fewer than two teams, so the default pair is returned
        // instead.
        List<String> out = new ArrayList<>();
        for (String raw : plugin.getConfig().getStringList("modes.war.teams")) {
            if (raw != null && !raw.isBlank()) {
                out.add(raw.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Each call builds a new list, so callers may modify it without affecting later calls.
        return out.size() < 2 ? new ArrayList<>(List.of("red", "blue")) : out;
    }

    /** The participant's team (declared in the queue, or the late-start fallback). */
    public String teamOf(Game game, UUID uuid) {
        // A declared team always wins. fallbackTeams only holds the participants who had none when
        // the state was created.
        Participant p = game.participant(uuid);
        if (p != null && p.team() != null && !p.team().isBlank()) {
            return p.team();
        }
        // peek can yield null before the state exists, in which case a teamless participant has no
        // team at all.
        WarGame state = peek(game);
        return state == null ? null : state.fallbackTeams.get(uuid);
    }

    /** An Echo carries its own team; live players resolve through the participant. */
    private String teamOf(Game game, Actor actor) {
        // An actor's own team comes first. An Echo without one inherits its owner's team, and any
        // other actor is looked up by its id.
        if (actor.team() != null && !actor.team().isBlank()) {
            return actor.team();
        }
        if (actor instanceof Echo echo) {
            return teamOf(game, echo.owner());
        }
        return teamOf(game, actor.actorId());
    }

    // ===================================================================== lifecycle

    @Override
    public int rounds(Game game) {
        // The round count comes from the arena through baseRounds, with 5 passed alongside.
        return baseRounds(game.arena(), 5);
    }

    @Override
    public int roundSeconds(Game game, int round) {
        return seconds(game.arena(), 30);
    }

    @Override
    public void onGameStart(Game game) {
        // State is reset before anything else, so the hints and the first round see fresh
        // counters.
        resetState(game);
        for (Player p : online(members(game))) {
            registry.hints().once(p, "mode-war");
        }
    }

    @Override
    public void onRoundStart(Game game, int round) {
        // The winner and the last safe positions are cleared each round, so guardBases never
        // teleports a player back to a spot from an earlier round.
        WarGame state = state(game);
        state.startRound();
        state.roundWinner = null;
        state.lastSafe.clear();
        for (Participant p : members(game)) {
            Player player = p.player();
            // Players who are dead, offline or absent are skipped here. onLateRespawn equips them
            // when they come back.
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;                          // late join: the respawn does the kit
            }
            equip(game, p, player, round);
        }
    }

    @Override
    public void onLateRespawn(Game game, Participant participant) {
        Player player = participant.player();
        // Without game state there is nothing to equip against. game.round() is passed, so a
        // respawn in round 2 also triggers the first-echo hint.
        if (peek(game) == null || player == null || !player.isOnline()) {
            return;
        }
        equip(game, participant, player, game.round());
    }

    /** Gives the war kit in the player's team and restores health, food and fire. */
    private void equip(Game game, Participant p, Player player, int round) {
        Arena arena = game.arena();
        // Clearing the pending hit means a hit taken before re-equipping cannot credit a death
        // later on.
        lastHits.remove(player.getUniqueId());
        // The kit is resolved per arena under the "war" key, given in the player's team, and gets
        // an arrow count from config (default 6).
        Kits.give(player, Kits.resolve(arena, "war"), arena, teamOf(game, p.uuid()),
                cfg("arrows", 6), registry.items());
        // Health is set to at least 1.0 even if the reported maximum health is lower.
        player.setHealth(Math.max(1.0, Compat.maxHealth(player)));
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setFireTicks(0);

        if (round == 2) {
            registry.hints().once(player, "first-echo");
        }
    }

    // ===================================================================== tick

    @Override
    public RoundOutcome onTick(Game game, int tick) {
        // Order matters. The tick is recorded and echoes and bases are handled first. The forfeit
        // check runs before elimination, and a forfeit ends the whole game by storing
        // forfeitWinner, which evaluateRound and result read later.
        WarGame state = state(game);
        state.tick(tick);
        trackEchoes(game, state);
        guardBases(game, state, tick);
        registry.hints().tickOncePerServerTick();

        String forfeit = forfeitWinner(game, state);
        if (forfeit != null) {
            state.forfeitWinner = forfeit;
            return RoundOutcome.GAME_DECIDED;
        }
        // Tick 0 is skipped, and the null check means the first elimination winner of a round
        // sticks until evaluateRound clears it.
        if (tick > 0 && state.roundWinner == null) {
            String eliminationWinner = WarScoring.eliminationWinner(playingByTeam(game, state));
            if (eliminationWinner != null) {
                state.roundWinner = eliminationWinner;
                return RoundOutcome.ROUND_OVER;
            }
        }
        return RoundOutcome.CONTINUE;
    }

    @Override
    public RoundOutcome evaluateRound(Game game, int round) {
        WarGame state = state(game);
        // The round is committed before roundsPlayed and the winner are read. result calls
        // commitRound again for the final totals.
        state.commitRound();
        // Count the rounds that actually ran.
        state.roundsPlayed = Math.max(state.roundsPlayed, round);

        // An elimination winner takes precedence. Otherwise crowns and presence decide, and an
        // empty-string answer is turned into null and treated as a draw.
        String winner = state.roundWinner;
        if (winner == null) {
            winner = timeWinner(game, state);
        }
        if ("".equals(winner)) {
            winner = null;
        }
        int totalRounds = rounds(game);
        // The winning team gains weight points (last-round-weight defaults to 2) but only 1 in
        // roundsWon, so the two maps diverge on weighted rounds.
        int weight = WarScoring.roundWeight(round, totalRounds, cfg("last-round-weight", 2));
        if (winner != null) {
            state.points.merge(winner, weight, Integer::sum);
            state.roundsWon.merge(winner, 1, Integer::sum);
        }
        // Cleared here so the next round's onTick can record a new elimination winner.
        state.roundWinner = null;

        // Each viewer gets the team name, colour and running score in their own locale.
        for (Player player : audience(game)) {
            if (winner != null) {
                plugin.msg().send(player, "war.round-win",
                        "round", round, "team", teamName(player, winner),
                        "team_color", teamColor(player, winner), "points", weight,
                        "score", score(player, state));
            } else {
                plugin.msg().send(player, "war.round-draw", "round", round,
                        "score", score(player, state));
            }
        }
        // A forfeit stored during onTick ends the game even before the final round.
        if (state.forfeitWinner != null || round >= totalRounds) {
            return RoundOutcome.GAME_DECIDED;
        }
        return RoundOutcome.CONTINUE;
    }

    // ============================================================= paradox actors

    @Override
    public boolean keepRecording(Game game, Recording recording) {
        // Returns true unconditionally, so every recording is kept in this mode.
        return true;                               // War records everyone
    }

    @Override
    public void onEchoKilled(Game game, Echo echo, Entity killer) {
        WarGame state = state(game);
        // A slain Echo's recording is dropped from the game.
        if (echo.recording() != null) {
            // Forgetting the recording removes the slain Echo's recording from the game.
            game.forget(echo.recording());
        }
        // Killing your own Echo or a teammate's Echo earns nothing. The same applies when the
        // killer or their team cannot be resolved, although the chat notice below is still sent.
        UUID attacker = credit(game, killer);
        String ownerTeam = echo.team() != null ? echo.team() : teamOf(game, echo.owner());
        if (attacker != null && !attacker.equals(echo.owner())) {
            String killerTeam = teamOf(game, attacker);
            if (killerTeam != null && !killerTeam.equals(ownerTeam)) {
                state.echoKills.merge(attacker, 1, Integer::sum);
                state.echoKillsByTeam.merge(killerTeam, 1, Integer::sum);
            }
        }
        // The chat notice can be switched off with paradox.notify.chat, which defaults to on.
        if (!plugin.getConfig().getBoolean("paradox.notify.chat", true)) {
            return;
        }
        // When no killer name resolves, the message without a killer is used instead.
        String name = nameOf(game, attacker);
        for (Player p : audience(game)) {
            if (name != null) {
                plugin.msg().send(p, "war.echo-killed", "killer", name,
                        "owner", echo.ownerName(), "index", echo.index());
            } else {
                plugin.msg().send(p, "war.echo-lost", "owner",
                        echo.ownerName(), "index", echo.index());
            }
        }
    }

    @Override
    public void onEchoLoot(Game game, Echo echo, int lootId) {
        // War does not steal items.
    }

    // ===================================================================== deaths

    @Override
    public void onPlayerDeath(Game game, Participant participant) {
        // Deaths count even when nobody earns the kill.
        WarGame state = state(game);
        state.deaths.merge(participant.uuid(), 1, Integer::sum);

        // The hit is removed whether or not it earns credit, so a stale hit cannot carry over to
        // the victim's next death.
        Hit last = lastHits.remove(participant.uuid());
        UUID killer = null;
        long now = plugin.ticker().ticks();
        // Self-hits never count. For example, with the last hit at tick 1000, a death at tick 1201
        // is 201 ticks later, which exceeds 200, so no kill is credited.
        if (last != null && now - last.tick() <= KILL_CREDIT_TICKS
                && !last.attacker().equals(participant.uuid())) {
            killer = last.attacker();
            String killerTeam = teamOf(game, killer);
            // Same team means no credit. A killer whose team is unknown keeps the credit.
            if (killerTeam != null && killerTeam.equals(teamOf(game, participant.uuid()))) {
                killer = null;                     // teammate hit: no credit either way
            }
        }
        if (killer != null) {
            state.kills.merge(killer, 1, Integer::sum);
        }
        // A null killer gives a null name, which selects the plain death message.
        String killerName = nameOf(game, killer);
        for (Player p : audience(game)) {
            if (killerName != null) {
                plugin.msg().send(p, "war.kill", "killer", killerName, "victim", participant.name());
            } else {
                plugin.msg().send(p, "war.died", "victim", participant.name());
            }
        }
        Player player = participant.player();
        if (player != null) {
            registry.hints().once(player, "war-death");
        }
    }

    @Override
    public boolean friendlyFire(Game game) {
        // Friendly fire is off unless the config enables it.
        return cfg("friendly-fire", false);
    }

    // ===================================================================== result

    @Override
    public GameResult result(Game game) {
        // The result is cached after the first call, so repeated calls return the same object and
        // never rerun announcements or rewards.
        WarGame state = state(game);
        if (state.result != null) {
            return state.result;
        }
        state.commitRound();
        // A forfeit overrides points. Otherwise the game winner is decided from points, with echo
        // kills per team passed along.
        String winner = state.forfeitWinner != null
                ? state.forfeitWinner
                : WarScoring.gameWinner(state.points, state.echoKillsByTeam);
        long millis = Times.ticksToMillis(state.totalTicks);
        // Taking the larger of the two values covers a game that ends mid-round before
        // evaluateRound counted that round.
        int roundsPlayed = Math.max(state.roundsPlayed, game.round());

        List<WarScoring.Line> lines = new ArrayList<>();
        for (Participant p : game.participants()) {
            // Spectators get no line. Participants who left still get one, flagged through the
            // LEFT state.
            if (p.state() == ParticipantState.SPECTATING) {
                continue;
            }
            UUID uuid = p.uuid();
            lines.add(new WarScoring.Line(uuid, p.name(), teamOf(game, uuid),
                    p.state() == ParticipantState.LEFT,
                    state.kills.getOrDefault(uuid, 0),
                    state.echoKills.getOrDefault(uuid, 0),
                    state.paradoxesOf(uuid)));
        }
        // The configurable point values default to win 30, round 5, kill 2 and echo kill 3.
        WarScoring.Points points = new WarScoring.Points(
                cfg("points.win", 30), cfg("points.round", 5),
                cfg("points.kill", 2), cfg("points.echo-kill", 3));
        List<ParticipantResult> results = WarScoring.results(lines, winner, state.roundsWon,
                millis, roundsPlayed, points);

        state.result = new GameResult(game.arena().id(), ID, game.test(), results, winner,
                roundsPlayed, millis, state.maxEchoes);
        announce(game, state, state.result);

        // Test games never run rewards.
        if (!game.test()) {
            for (ParticipantResult pr : results) {
                if (pr.won()) {
                    registry.rewards().run("war-win", pr.name(), pr.uuid(),
                            Map.of("arena", game.arena().id(), "mode", ID, "stars", "0",
                                    "time", Times.clock(millis)));
                }
            }
        }
        return state.result;
    }

    @Override
    protected void cleanup(Game game, WarGame state) {
        // Removes pending hits for this game's players only. Entries from other games sharing this
        // mode instance stay in place.
        for (UUID uuid : state.fallbackTeams.keySet()) {
            lastHits.remove(uuid);
        }
        if (game != null) {
            for (Participant p : game.participants()) {
                lastHits.remove(p.uuid());
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Drops every pending hit across all games.
        lastHits.clear();
    }

    // ===================================================================== hooks

    /** Record the latest in-arena hit on a player, for death-message credit. */
    public void recordHit(UUID victim, UUID attacker) {
        // A null victim or attacker is ignored. A newer hit replaces the older one, so only the
        // latest attacker can get credit.
        if (victim == null || attacker == null) {
            return;
        }
        lastHits.put(victim, new Hit(attacker, plugin.ticker().ticks()));
    }

    /** Spawn protection window inside a live round. */
    public boolean protectedNow(Game game) {
        // With the default of 3 seconds (60 ticks), roundTick 59 is still protected and 60 is not.
        if (game.state() != GameState.ROUND_LIVE) {
            return true;                           // outside a live round: always protected
        }
        return game.roundTick() < cfg("spawn-protection-seconds", 3) * 20;
    }

    /** Resolve damage/hit sources to responsible players — Echo credit rides this too. */
    public UUID credit(Game game, Entity source) {
        // Players credit themselves. A projectile credits its shooter recursively, so an arrow
        // shot by an Echo credits the Echo's owner. Any other entity credits its Echo owner or
        // nobody, and so does a projectile whose shooter is not an entity.
        if (source == null) {
            return null;
        }
        if (source instanceof Player player) {
            return player.getUniqueId();
        }
        if (source instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Entity shooter) {
                return credit(game, shooter);
            }
            return null;
        }
        Echo echo = game.echoes() == null ? null : game.echoes().echoOf(source);
        return echo == null ? null : echo.owner();
    }

    private Map<String, Integer> playingByTeam(Game game, WarGame state) {
        // Insertion order follows state.teams, and each team is pre-seeded with 0, so a wiped-out
        // team still appears with a count of 0. Participants whose team is not among state.teams
        // are ignored.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String team : state.teams) {
            out.put(team, 0);
        }
        for (Participant p : game.participants()) {
            String team = teamOf(game, p.uuid());
            if (team == null || !out.containsKey(team)) {
                continue;
            }
            if (p.state() == ParticipantState.PLAYING
                    || p.state() == ParticipantState.DISCONNECTED
                    || p.rejoining()) {
                out.merge(team, 1, Integer::sum);
            }
        }
        return out;
    }

    /**
     * Removes a projectile that is inside an enemy base of its shooter.
     * Returns true when it was removed.
     */
    public boolean shotIntoEnemyBase(Game game, Entity projectile, Location location) {
        // Anything that is not a projectile, has no location, or has no resolvable shooter is left
        // untouched.
        if (!(projectile instanceof Projectile) || location == null) {
            return false;
        }
        UUID shooter = credit(game, projectile);
        if (shooter == null) {
            return false;
        }
        String team = teamOf(game, shooter);
        // Only BASE zones that belong to a team are counted as bases.
        List<ZoneDef> bases = new ArrayList<>();
        for (ZoneDef zone : game.arena().zones()) {
            if (zone.role() == ZoneRole.BASE && zone.team() != null) {
                bases.add(zone);
            }
        }
        if (enemyBase(bases, team, location) == null) {
            return false;
        }
        projectile.remove();
        return true;
    }

    private String forfeitWinner(Game game, WarGame state) {
        // With fewer than two teams there is nobody to forfeit against.
        if (state.teams.size() < 2) {
            return null;
        }
        Map<String, Integer> remaining = new LinkedHashMap<>();
        for (String team : state.teams) {
            remaining.put(team, 0);
        }
        for (Participant p : game.participants()) {
            String team = teamOf(game, p.uuid());
            if (team == null || !remaining.containsKey(team)) {
                continue;
            }
            ParticipantState ps = p.state();
            // Every state except LEFT and SPECTATING counts, so a team whose members are all out
            // of the round, but still in the game, does not forfeit.
            if (ps == ParticipantState.LEFT || ps == ParticipantState.SPECTATING) {
                continue;
            }
            remaining.merge(team, 1, Integer::sum);
        }
        String winner = WarScoring.eliminationWinner(remaining);
        // An empty-string answer is treated the same as no winner.
        return winner == null || "".equals(winner) ? null : winner;
    }

    /**
     * Active actors, both players and Echoes, are counted per team inside the arena region and
     * inside crown zones. Thanks to the break, each actor counts at most once toward crowns. For
     * example, red with 2 in the region (1 on a crown) and blue with 3 (none on a crown) give
     * crowns {red:1, blue:0} and present {red:2, blue:3}.
     */
    private String timeWinner(Game game, WarGame state) {
        Arena arena = game.arena();
        Map<String, Integer> crowns = new LinkedHashMap<>();
        Map<String, Integer> present = new LinkedHashMap<>();
        for (String team : state.teams) {
            crowns.put(team, 0);
            present.put(team, 0);
        }
        List<ZoneDef> crownZones = new ArrayList<>();
        for (ZoneDef zone : arena.zones()) {
            if (zone.role() == ZoneRole.CROWN) {
                crownZones.add(zone);
            }
        }
        for (Actor actor : game.actors()) {
            if (!actor.activeActor()) {
                continue;
            }
            String team = teamOf(game, actor);
            if (team == null) {
                continue;
            }
            BoundingBox box;
            try {
                // The box lookup is wrapped, so one actor failing to report a box cannot abort the
                // time-out evaluation.
                box = actor.box();
            } catch (RuntimeException ignored) {
                // An actor without a usable box is not counted.
                continue;
            }
            if (box == null) {
                continue;
            }
            if (inside(arena.region(), box)) {
                present.merge(team, 1, Integer::sum);
            }
            for (ZoneDef zone : crownZones) {
                if (inside(zone.box(), box)) {
                    crowns.merge(team, 1, Integer::sum);
                    break;
                }
            }
        }
        return WarScoring.timeWinner(crowns, present);
    }

    /** Keeps players and their arrows out of enemy bases. */
    private void guardBases(Game game, WarGame state, int tick) {
        // Only BASE zones with a team are guarded. An arena without any returns at once and also
        // skips the arrow sweep.
        Arena arena = game.arena();
        List<ZoneDef> bases = new ArrayList<>();
        for (ZoneDef zone : arena.zones()) {
            if (zone.role() == ZoneRole.BASE && zone.team() != null) {
                bases.add(zone);
            }
        }
        if (bases.isEmpty()) {
            return;
        }
        long now = plugin.ticker().ticks();
        for (Participant participant : game.participants()) {
            if (!playing(participant)) {
                continue;
            }
            Player player = participant.player();
            String team = teamOf(game, participant.uuid());
            Location here = player.getLocation();
            // While outside every enemy base, the current position becomes the place to snap back
            // to.
            if (enemyBase(bases, team, here) == null) {
                state.lastSafe.put(player.getUniqueId(), here);
                continue;
            }
            Location safe = state.lastSafe.get(player.getUniqueId());
            // With no safe position recorded yet, the player is only warned and not moved.
            if (safe != null) {
                player.teleport(safe);
            }
            Long last = state.baseWarned.get(player.getUniqueId());
            // The warning is throttled to once every 40 ticks (2 seconds) per player.
            if (last == null || now - last >= 20 * 2) {
                state.baseWarned.put(player.getUniqueId(), now);
                plugin.msg().actionBar(player, "war.base-denied");
            }
        }
        // Every fifth tick, arrows inside an enemy base of their shooter are removed.
        if (tick % 5 != 0) {
            return;
        }
        // Without a loaded world there are no arrows to sweep.
        World world = arena.world();
        if (world == null) {
            return;
        }
        BlockBox region = arena.region();
        // Region maxima are block coordinates, so 1 is added to cover the whole last block. A
        // region maxX of 10 gives a box edge at 11.
        for (Entity entity : world.getNearbyEntities(new BoundingBox(
                        region.minX(), region.minY(), region.minZ(),
                        region.maxX() + 1, region.maxY() + 1, region.maxZ() + 1),
                e -> e instanceof AbstractArrow)) {
            // Arrows with no resolvable shooter are left in place.
            UUID shooter = credit(game, entity);
            if (shooter == null) {
                continue;
            }
            if (enemyBase(bases, teamOf(game, shooter), entity.getLocation()) != null) {
                entity.remove();
            }
        }
    }

    /**
     * A null team is compared as an empty string, and team names match case-insensitively. The
     * first enemy base containing the location is returned.
     */
    private static ZoneDef enemyBase(List<ZoneDef> bases, String team, Location location) {
        for (ZoneDef base : bases) {
            if (base.team().equalsIgnoreCase(team == null ? "" : team)) {
                continue;                          // own base is safe to walk in
            }
            if (inside(base.box(), location)) {
                return base;
            }
        }
        return null;
    }

    /**
     * Falls back to the online player's name when the UUID is not a participant, and returns null
     * otherwise.
     */
    private String nameOf(Game game, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Participant p = game.participant(uuid);
        if (p != null) {
            return p.name();
        }
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? null : player.getName();
    }

    /** Team display name in the viewer's locale (team ids stay raw for scoring). */
    public String teamName(CommandSender viewer, String team) {
        // When the lookup returns the key unchanged, no translation exists and the raw team id is
        // shown.
        String key = "war.team." + team;
        String value = plugin.msg().raw(viewer, key);
        return value.equals(key) ? team : value;
    }

    public String teamColor(CommandSender viewer, String team) {
        String key = "war.team-color." + team;
        String value = plugin.msg().raw(viewer, key);
        // When no colour is configured, the colour falls back to the "&f" code.
        return value.equals(key) ? "&f" : value;
    }

    /**
     * Entries follow the iteration order of the points map, joined with the localised separator.
     */
    private String score(CommandSender viewer, WarGame state) {
        StringBuilder out = new StringBuilder();
        String sep = plugin.msg().raw(viewer, "war.score-separator");
        for (Map.Entry<String, Integer> e : state.points.entrySet()) {
            if (out.length() > 0) {
                out.append(sep);
            }
            out.append(plugin.msg().raw(viewer, "war.score-entry",
                    "team", teamName(viewer, e.getKey()),
                    "team_color", teamColor(viewer, e.getKey()),
                    "points", e.getValue()));
        }
        return out.toString();
    }

    private void announce(Game game, WarGame state, GameResult result) {
        // Indexed by UUID so each viewer can find their own result line.
        Map<UUID, ParticipantResult> byId = new HashMap<>();
        for (ParticipantResult p : result.players()) {
            byId.put(p.uuid(), p);
        }
        for (Player p : audience(game)) {
            ParticipantResult mine = byId.get(p.getUniqueId());
            String myTeam = teamOf(game, p.getUniqueId());
            if (result.winningTeam() != null) {
                String line;
                // After a forfeit, every viewer gets the same subtitle whichever team they are on.
                if (state.forfeitWinner != null) {
                    line = "war.forfeit";
                } else {
                    line = result.winningTeam().equals(myTeam) ? "war.you-won" : "war.you-lost";
                }
                plugin.msg().showTitle(p, "war.team-win", line, 5, 50, 10,
                        "team", teamName(p, result.winningTeam()),
                        "team_color", teamColor(p, result.winningTeam()));
            } else {
                plugin.msg().showTitle(p, "war.draw", null, 5, 50, 10);
            }
            // The sound depends on the viewer's own result, so a viewer with no result line hears
            // the losing sound.
            plugin.msg().playSound(p, mine != null && mine.won() ? "win" : "lose",
                    mine != null && mine.won()
                            ? "ui.toast.challenge_complete 1 1" : "entity.villager.no 1 0.8");

            plugin.msg().sendRaw(p, "result.line");
            plugin.msg().sendRaw(p, "result.war-header", "score", score(p, state));
            // The group label is chosen by starting size: 2 or fewer players gives duel-1v1, and
            // anything larger gives duel-2v2.
            plugin.msg().sendRaw(p, "result.arena", "arena", arenaName(game),
                    "mode", modeName(p), "group", plugin.msg().raw(p,
                    "result.group." + (state.playersAtStart <= 2 ? "duel-1v1" : "duel-2v2")));
            plugin.msg().sendRaw(p, "result.time", "time", Times.clock(result.millis()),
                    "rounds", result.roundsPlayed());
            plugin.msg().sendRaw(p, "result.war-you",
                    "kills", state.kills.getOrDefault(p.getUniqueId(), 0),
                    "echo_kills", state.echoKills.getOrDefault(p.getUniqueId(), 0),
                    "deaths", state.deaths.getOrDefault(p.getUniqueId(), 0));
            // The points line only appears when points were earned and the game is not a test.
            if (mine != null && mine.points() > 0 && !game.test()) {
                plugin.msg().sendRaw(p, "result.points", "points", mine.points());
            }
            if (game.test()) {
                plugin.msg().sendRaw(p, "result.test");
            }
            plugin.msg().sendRaw(p, "result.line");
        }
    }
}
