package com.jaldevik.ecos.mode.heist;

import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.GameState;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mode.AbstractMode;
import com.jaldevik.ecos.mode.GameResult;
import com.jaldevik.ecos.mode.ModeRegistryImpl;
import com.jaldevik.ecos.mode.ParticipantResult;
import com.jaldevik.ecos.mode.RoundOutcome;
import com.jaldevik.ecos.mode.Times;
import com.jaldevik.ecos.mode.kit.Kits;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.record.RecordingSession;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.Echo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Heist: players pick up loot blocks and carry them into an EXIT zone.
 *
 * <ul>
 *   <li>Touching or clicking loot picks it up; the carrier glows and wears
 *   the loot helmet. A carrier who dies or stops playing drops the loot and
 *   the block is restored.</li>
 *   <li>Entering an EXIT zone while carrying loot delivers it; once the
 *   required amount is delivered the game is won.</li>
 *   <li>Solo players get a limited number of redos ({@code retries}),
 *   confirmed by a double click on the redo item.</li>
 * </ul>
 *
 * Scoring and points are computed by {@link HeistScoring}.
 */
public final class HeistMode extends AbstractMode<HeistGame> {

    public static final String ID = "heist";

    /** Hotbar slot of the redo item (only given when redo is available). */
    private static final int REDO_SLOT = 7;

    /** The confirm window for the redo double-click, in server ticks. */
    public static final int REDO_CONFIRM_TICKS = 40;

    public HeistMode(ModeRegistryImpl registry) {
        super(registry, ID);
    }

    @Override
    protected HeistGame newState(Game game) {
        // Size is at least 1, and a group of one counts as solo.
        int size = Math.max(1, members(game).size());
        // The default is 6 base rounds and 3 retries.
        HeistRoundLogic logic = new HeistRoundLogic(baseRounds(game.arena(), 6),
                size <= 1, cfg("retries", 3));
        HeistGame state = new HeistGame(game.id(), logic);
        state.playersAtStart = size;
        // required loot, capped at what exists; unset means every piece
        Arena arena = game.arena();
        int lootTotal = arena.loot().size();
        int required = arena.lootRequired();
        // Unset or non-positive means every piece, and the value is capped at what exists: with 5
        // loot, 0 gives 5, 7 gives 5, 3 gives 3. So lootRequired is 0 only when the arena has no
        // loot at all.
        state.lootRequired = required <= 0 ? lootTotal : Math.min(required, lootTotal);
        // doors expected to be opened by this group; inverted doors are not counted
        for (DoorDef door : arena.doors()) {
            // This filter must match the one in countDoors, or maxDoorsOpen could exceed doors and
            // the timeout screen would show more open doors than exist.
            if (!door.inverted() && door.minPlayers() <= size) state.doors++;
        }
        return state;
    }

    @Override
    public int rounds(Game game) {
        return state(game).logic.rounds();
    }

    @Override
    public int roundSeconds(Game game, int round) {
        // Every round gets the same length, 40 seconds by default.
        return seconds(game.arena(), 40);
    }

    @Override
    public void onGameStart(Game game) {
        HeistGame state = resetState(game);
        // snapshot the original loot blocks so a dropped loot block can be restored
        World world = game.arena().world();
        if (world != null) {
            for (LootDef loot : game.arena().loot()) {
                BlockData data = world
                        .getBlockAt(loot.x(), loot.y(), loot.z()).getBlockData();
                // an air snapshot would restore nothing visible — use a gold block instead
                if (data.getMaterial().isAir()) data = Material.GOLD_BLOCK
                        .createBlockData();
                state.lootData.put(loot.id(), data);
            }
        }
        registry.tutorial().onGameStart(game);
        // the mode hint is skipped in the tutorial
        if (!registry.tutorial().isTutorial(game)) {
            for (Player player : online(members(game))) {
                registry.hints().once(player, "mode-heist");
            }
        }
    }

    @Override
    public void onRoundStart(Game game, int round) {
        HeistGame state = state(game);
        state.startRound();
        // every round starts with all loot back in place
        releaseAll(game, state, false);
        removeKeys(state);
        state.delivered.clear();
        state.zoneHints.clear();
        state.redoClicks.clear();
        for (Participant parti : members(game)) {
            Player player = parti.player();
            // Dead or offline players are skipped here and equipped later by onLateRespawn.
            if (player == null || !player.isOnline() || player.isDead()) continue;
            equip(game, state, player, round);
        }
    }

    /**
     * A late joiner or respawned player is equipped by the same rules as
     * onRoundStart.
     */
    @Override
    public void onLateRespawn(Game game, Participant participant) {
        // Without game state there is nothing to equip against, so the call is ignored.
        HeistGame state = peek(game);
        Player player = participant.player();
        if (state == null || player == null || !player.isOnline()) return;
        equip(game, state, player, game.round());
    }

    /** Round-start equipping: the heist kit, the redo item for solo players, full food. */
    private void equip(Game game, HeistGame state, Player player, int round) {
        Arena arena = game.arena();
        // Keys from earlier rounds are taken away before the kit is given.
        removeKeyItems(player);
        Kits.give(player, Kits.resolve(arena, ID), arena, null, 0, registry.items());
        // The redo item goes only to solo players with retries left, and never in test games.
        if (state.logic.solo() && state.logic.retriesLeft() > 0 && !game.test()) {
            player.getInventory().setItem(REDO_SLOT,
                    registry.items().redo(player, state.logic.retriesLeft()));
        }
        player.setFoodLevel(20);
        if (round == 2 && !registry.tutorial().isTutorial(game)) {
            registry.hints().once(player, "first-echo");
        }
    }

    @Override
    public RoundOutcome onTick(Game game, int tick) {
        HeistGame state = state(game);
        state.tick(tick);
        trackEchoes(game, state);
        RoundOutcome loot = handleLoot(game, state);
        // Zone hints are checked every 5 ticks and doors every 10 ticks.
        if (tick % 5 == 0) zoneHints(game, state);
        if (tick % 10 == 0) countDoors(game, state);
        registry.tutorial().onTick(game, tick);
        registry.hints().tickOncePerServerTick();
        // The loot outcome is checked before the timeout, so a delivery win on the same tick as
        // the time running out still counts as a win. Hints, doors and the tutorial tick either
        // way.
        if (loot != RoundOutcome.CONTINUE) return loot;
        RoundOutcome timeout = state.logic.tickOutcome();
        if (timeout != RoundOutcome.CONTINUE) return timeout;
        // if nobody is PLAYING anymore mid-round, the round is over
        if (tick > 0 && nobodyPlaying(game)) return RoundOutcome.ROUND_OVER;
        return RoundOutcome.CONTINUE;
    }

    @Override
    public RoundOutcome evaluateRound(Game game, int round) {
        HeistGame state = state(game);
        // The round is committed before doors are counted and the round is evaluated.
        state.commitRound();
        countDoors(game, state);
        // a pending redo request that did not end in a win is reported after evaluation
        boolean instantRedo = state.logic.redoRequested() && !state.logic.won();
        // carried loot snaps back to the map at the round's end
        releaseAll(game, state, false);
        removeKeys(state);
        RoundOutcome outcome = state.logic.evaluate(round);
        if (instantRedo) {
            for (Player player : audience(game)) {
                plugin.msg().send(player, "heist.redo.used",
                        "left", state.logic.retriesLeft(), "round", round);
            }
        }
        return outcome;
    }

    @Override
    public boolean keepRecording(Game game, Recording recording) {
        HeistGame state = peek(game);
        // Without game state or a recording, the recording is kept.
        return state == null || recording == null
                || state.logic.keep(recording.round());
    }

    @Override
    public void onEchoKilled(Game game, Echo echo, Entity killer) {
    }

    @Override
    public void onEchoLoot(Game game, Echo echo, int lootId) {
    }

    @Override
    public void onPlayerDeath(Game game, Participant participant) {
        // dropped loot gets its original block back (restored at release)
        HeistGame state = peek(game);
        // A death drops the loot with an announcement.
        if (state != null) release(game, state, participant.uuid(), true);
    }

    @Override
    public boolean friendlyFire(Game game) {
        return false;
    }

    @Override
    public GameResult result(Game game) {
        HeistGame state = state(game);
        // The result is built once per game. Later calls return the cached result without
        // announcing or rewarding again.
        if (state.result != null) return state.result;
        state.commitRound();
        countDoors(game, state);
        boolean won = state.logic.won();
        long millis = Times.ticksToMillis(state.totalTicks);
        // Takes the later of the logic's last round and the game's current round.
        int roundsPlayed = Math.max(state.logic.lastRound(), game.round());
        // without a counted value, redone rounds are left out
        int counted = state.logic.countedRounds();
        if (counted <= 0) {
            // Example: 5 rounds played with 2 redone gives 3 counted rounds. The value is never
            // below 1.
            counted = Math.max(1, roundsPlayed - state.logic.redone().size());
        }
        List<HeistScoring.Line> lines = new ArrayList<>();
        for (Participant parti : game.participants()) {
            if (parti.state() == ParticipantState.SPECTATING) continue;  // spectators don't count
            // Participants who left stay in the scoring, marked as not present. Only spectators
            // are dropped.
            lines.add(new HeistScoring.Line(parti.uuid(), parti.name(),
                    parti.state() != ParticipantState.LEFT,
                    state.paradoxesOf(parti.uuid())));
        }
        HeistScoring.Points points = new HeistScoring.Points(
                cfg("points.complete", 20), cfg("points.per-star", 10));
        Arena arena = game.arena();
        List<ParticipantResult> results = HeistScoring.results(lines, won, millis,
                counted, arena.starsEchoes(), arena.starsSeconds(), points);
        state.result = new GameResult(arena.id(), ID, game.test(),
                results, null, roundsPlayed, millis, state.maxEchoes);
        announce(game, state, state.result);
        // Test games get no rewards.
        if (!game.test()) reward(game, state.result);
        registry.tutorial().onResult(game, won);
        return state.result;
    }

    @Override
    protected void cleanup(Game game, HeistGame state) {
        removeKeys(state);
        // Every tracked glowing player loses the glow and the loot helmet, whether or not they
        // still carry loot.
        for (UUID id : state.glowing) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.setGlowing(false);
                removeLootHelmet(player);
            }
        }
        state.glowing.clear();
        state.carriers.clear();
        if (game != null) registry.tutorial().onGameEnd(game);
    }

    // ─── interactions ───

    /**
     * Click on the redo item. Only while the round is live and the participant
     * is playing; a second click within {@link #REDO_CONFIRM_TICKS} confirms.
     * Games with more than one player get the solo-only message.
     */
    public void clickRedo(Game game, Participant parti, Player player) {
        if (game.state() != GameState.ROUND_LIVE || parti.state() != ParticipantState.PLAYING) return;
        HeistGame state = state(game);
        if (!state.logic.solo()) {
            plugin.msg().send(player, "heist.redo.solo-only");
            return;
        }
        if (state.logic.retriesLeft() <= 0 || state.logic.won()) {
            plugin.msg().send(player, "heist.redo.none");
            return;
        }
        long now = plugin.ticker().ticks();
        Long lastClick = state.redoClicks.get(player.getUniqueId());
        // A click more than REDO_CONFIRM_TICKS after the last one starts a new window. Clicks at
        // tick 100 and 140 confirm (40 is not more than 40), but 100 and 141 do not.
        if (lastClick == null || now - lastClick > REDO_CONFIRM_TICKS) {
            state.redoClicks.put(player.getUniqueId(), now);
            plugin.msg().actionBar(player, "heist.redo.confirm", "left", state.logic.retriesLeft());
            return;
        }
        // The stored click is cleared, so a third click opens a fresh window instead of confirming
        // again.
        state.redoClicks.remove(player.getUniqueId());
        // the use is spent only if the round restart succeeds; otherwise it is refunded
        if (state.logic.useRedo()) {
            if (game.retryRound()) {
                // The round is committed and the loot and keys are cleared only after retryRound
                // has succeeded.
                state.commitRound();
                releaseAll(game, state, false);
                removeKeys(state);
                plugin.msg().actionBar(player, "heist.redo.used",
                        "left", state.logic.retriesLeft(), "round", game.round());
                return;
            }
            state.logic.refundRedo();
        }
        if (state.logic.requestRedo()) {
            plugin.msg().actionBar(player, "heist.redo.restarting");
        }
    }

    /**
     * Click on a block: takes the loot if the block is an available loot block
     * during a live round. Returns whether the block is a loot block.
     */
    public boolean clickLoot(Game game, Participant parti, Block block) {
        HeistGame state = state(game);
        for (LootDef loot : game.arena().loot()) {
            if (loot.x() == block.getX() && loot.y() == block.getY() && loot.z() == block.getZ()) {
                // This returns true for any loot block, even one that was not taken, so the caller
                // can treat clicks on loot blocks as handled.
                if (game.state() == GameState.ROUND_LIVE && playing(parti)
                        && available(state, loot.id())) take(game, state, parti.player(), loot);
                return true;
            }
        }
        return false;
    }

    private RoundOutcome handleLoot(Game game, HeistGame state) {
        // only present, playing participants carry
        if (!state.carriers.isEmpty()) {
            // This iterates a copy because release removes entries from carriers. A carrier who
            // carries several pieces appears more than once, and the later calls release nothing.
            for (UUID carrier : new ArrayList<>(state.carriers.values())) {
                Participant parti = game.participant(carrier);
                if (parti == null || !playing(parti)) release(game, state, carrier, true);
            }
        }
        Arena arena = game.arena();
        List<ZoneDef> exits = zones(arena, ZoneRole.EXIT);
        for (Participant parti : game.participants()) {
            if (!playing(parti)) continue;
            Player player = parti.player();
            // pickups by touching the loot block
            if (!arena.loot().isEmpty()) {
                // Growing the hitbox by 0.5 lets a player pick up loot from half a block away.
                BoundingBox feet = player.getBoundingBox().expand(0.5);
                for (LootDef loot : arena.loot()) {
                    if (!available(state, loot.id())) continue;
                    // This box is the full one-block cell of the loot block.
                    var lootBox = new BoundingBox(
                            loot.x(), loot.y(), loot.z(),
                            loot.x() + 1, loot.y() + 1, loot.z() + 1);
                    if (feet.overlaps(lootBox)) take(game, state, player, loot);
                }
            }
            boolean inExit = false;
            for (ZoneDef zone : exits) {
                if (inside(zone.box(), player.getLocation())) { inExit = true; break; }
            }
            if (!inExit) continue;
            if (state.lootRequired <= 0) {
                // an arena without loot is won by reaching the exit
                if (arena.loot().isEmpty()) {
                    state.logic.win(game.round());
                    return RoundOutcome.GAME_WON;
                }
                continue;
            }
            // deposit everything this player carries
            boolean deposited = false;
            // The iterator's remove avoids concurrent modification. All pieces this player carries
            // are delivered in one step.
            for (Iterator<Map.Entry<Integer, UUID>> it = state.carriers.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (entry.getValue().equals(player.getUniqueId())) {
                    state.delivered.add(entry.getKey());
                    it.remove();
                    deposited = true;
                }
            }
            if (!deposited) continue;
            unmark(state, player);
            // The winning delivery returns at once, so it shows no delivered message.
            if (state.delivered.size() >= state.lootRequired) {
                state.logic.win(game.round());
                return RoundOutcome.GAME_WON;
            }
            for (Player viewer : audience(game)) {
                plugin.msg().actionBar(viewer, "heist.loot-delivered",
                        "player", player.getName(),
                        "loot", state.delivered.size(), "total", state.lootRequired);
            }
        }
        return RoundOutcome.CONTINUE;
    }

    private static boolean available(HeistGame state, int lootId) {
        return !state.carriers.containsKey(lootId) && !state.delivered.contains(lootId);
    }

    private void take(Game game, HeistGame state, Player player, LootDef loot) {
        World world = game.arena().world();
        if (world == null) return;
        Block block = world.getBlockAt(loot.x(), loot.y(), loot.z());
        ArenaRuntime runtime = game.runtime();
        // The block is recorded in the runtime journal before it changes.
        if (runtime != null) runtime.journal().remember(block);
        // Passing false skips physics updates for the change.
        block.setType(Material.AIR, false);  // no physics update
        state.carriers.put(loot.id(), player.getUniqueId());
        record(player, tick -> new RecordedAction.LootPickup(tick, loot.id()));
        // the loot helmet only goes into an empty helmet slot
        PlayerInventory inv = player.getInventory();
        ItemStack helmet = inv.getHelmet();
        if (helmet == null || helmet.getType().isAir()) {
            inv.setHelmet(registry.items().lootHelmet(player));
        }
        player.setGlowing(true);
        state.glowing.add(player.getUniqueId());
        // The count includes carried and delivered pieces. The total is at least 1, so an arena
        // with no required loot never shows 0 as the total.
        int total = state.carriers.size() + state.delivered.size();
        for (Player viewer : audience(game)) {
            plugin.msg().actionBar(viewer, "heist.loot-taken",
                    "player", player.getName(),
                    "loot", total, "total", Math.max(1, state.lootRequired));
            plugin.msg().playSound(viewer, "loot-pickup", "entity.item.pickup 1 0.8");
        }
    }

    /**
     * Restores the loot blocks to their snapshots and unmarks the player (unless
     * they carry something else). Sweeps every loot id the player carries.
     */
    private void release(Game game, HeistGame state, UUID carrier, boolean announce) {
        boolean released = false;
        World world = game.arena().world();
        for (Iterator<Map.Entry<Integer, UUID>> it = state.carriers.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!entry.getValue().equals(carrier)) continue;
            it.remove();
            released = true;
            LootDef loot = lootById(game.arena(), entry.getKey());
            BlockData data = state.lootData.get(entry.getKey());
            // The carrier entry is removed even when the world, loot definition or snapshot is
            // missing. The block is simply not restored then.
            if (world != null && loot != null && data != null) {
                Block block = world.getBlockAt(loot.x(), loot.y(), loot.z());
                ArenaRuntime runtime = game.runtime();
                if (runtime != null) runtime.journal().remember(block);
                block.setBlockData(data, false);
            }
        }
        // Players carrying nothing trigger no unmark and no dropped message.
        if (!released) return;
        Player player = Bukkit.getPlayer(carrier);
        if (player != null) unmark(state, player);
        if (announce) {
            // Offline players are named by the first 8 characters of their UUID string.
            String name = player != null ? player.getName() : carrier.toString().substring(0, 8);
            for (Player viewer : audience(game)) {
                plugin.msg().actionBar(viewer, "heist.loot-dropped", "player", name);
            }
        }
    }

    private void releaseAll(Game game, HeistGame state, boolean announce) {
        for (UUID carrier : new ArrayList<>(state.carriers.values())) {
            release(game, state, carrier, announce);
        }
        // anyone still glowing carries nothing now, so the glow goes out
        for (UUID id : new ArrayList<>(state.glowing)) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) unmark(state, player);
        }
    }

    private void unmark(HeistGame state, Player player) {
        // This does nothing while the player still carries another piece, so glow and helmet stay
        // until the last piece is released or delivered.
        if (state.carriers.containsValue(player.getUniqueId())) return;
        player.setGlowing(false);
        state.glowing.remove(player.getUniqueId());
        removeLootHelmet(player);
    }

    /** The loot helmet goes, any other helmet stays (see take()). */
    private void removeLootHelmet(Player player) {
        ItemStack helmet = player.getInventory().getHelmet();
        // Only a helmet typed "loot" is removed, so a player's own helmet is kept.
        if ("loot".equals(registry.items().typeOf(helmet))) {
            player.getInventory().setHelmet(null);
        }
    }

    private static LootDef lootById(Arena arena, int id) {
        for (LootDef loot : arena.loot()) if (loot.id() == id) return loot;
        return null;
    }

    // ─── keys ───

    /**
     * Spawns one floating key item per keyed LOCK input whose minimum player
     * count is met.
     */
    private void spawnKeys(Game game, HeistGame state) {
        // Keys left from an earlier spawn are removed first, so keys are never duplicated.
        removeKeys(state);
        World world = game.arena().world();
        if (world == null) return;
        for (InputDef input : game.arena().inputs()) {
            if (input.kind() != InputKind.LOCK
                    || input.key() == null
                    || input.minPlayers() > state.playersAtStart) continue;
            InputDef.KeyDef kpos = input.key();
            // floats in place without gravity and can be picked up at once
            Item key = world.dropItem(
                    new Location(world,
                            kpos.x() + 0.5, kpos.y() + 0.25, kpos.z() + 0.5),
                    registry.items().key(null, input.id(), kpos.color()),
                    spawned -> {
                        spawned.setVelocity(new Vector(0, 0, 0));
                        spawned.setGravity(false);
                        spawned.setPickupDelay(0);
                        spawned.setUnlimitedLifetime(true);
                        Platform.get().noMobPickup(spawned);
                        // never saved with the world
                        spawned.setPersistent(false);
                        spawned.setGlowing(true);
                        spawned.getPersistentDataContainer().set(registry.items().keyKey(),
                                PersistentDataType.INTEGER, input.id());
                        spawned.getPersistentDataContainer().set(registry.items().itemKey(),
                                PersistentDataType.STRING, "key");
                    });
            state.keys.add(key);
        }
    }

    /**
     * A key item was picked up: drops invalid key entities from the list,
     * records the action and grants the key.
     */
    public void onKeyPickup(Game game, Participant parti, Player player, int inputId) {
        HeistGame state = peek(game);
        // Picked-up or removed key entities are pruned from the list.
        if (state != null) state.keys.removeIf(key -> key == null || !key.isValid());
        record(player, tick -> new RecordedAction.KeyPickup(tick, inputId));
        takeKey(game, inputId, parti);
    }

    /** Hands the lock's key to the participant through the game's mechanisms, if any. */
    private void takeKey(Game game, int inputId, Participant parti) {
        if (game.mechanisms() != null) game.mechanisms().takeKey(inputId, parti);
    }

    /** Records an action against the player's live recording session, if any. */
    private void record(Player player, IntFunction<RecordedAction> action) {
        RecordingSession session = plugin.recording() == null
                ? null : plugin.recording().sessionOf(player.getUniqueId());
        if (session == null) return;
        try {
            // A negative session tick is clamped to 0. Recording failures are logged and never
            // break gameplay.
            session.action(action.apply(Math.max(0, session.tick())));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Heist: could not record an action of "
                    + player.getName() + ": " + e);
        }
    }

    /** Despawns any key item entities still in the world. */
    private static void removeKeys(HeistGame state) {
        for (Item key : state.keys) {
            if (key != null && key.isValid()) key.remove();
        }
        state.keys.clear();
    }

    /** Removes every key item from the player's inventory. */
    private void removeKeyItems(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            // A key id of 0 or more marks a key item.
            if (registry.items().keyOf(contents[i]) >= 0) inv.setItem(i, null);
        }
    }

    // ─── zone hints ───

    /**
     * Every playing participant entering a HINT zone gets its text once per round.
     * Zones bound to a round only apply in that round.
     */
    private void zoneHints(Game game, HeistGame state) {
        if (!registry.hints().enabled()) return;
        List<ZoneDef> hints = zones(game.arena(), ZoneRole.HINT);
        if (hints.isEmpty()) return;
        for (Participant parti : game.participants()) {
            if (!playing(parti)) continue;
            Player player = parti.player();
            for (ZoneDef hint : hints) {
                // A round of 0 or less means the hint zone applies in every round.
                if (hint.round() > 0 && hint.round() != game.round()) continue;
                // The key combines player and zone, so each player sees each zone's text once
                // until round start clears the set.
                String key = player.getUniqueId() + "/" + hint.index();
                if (state.zoneHints.contains(key)) continue;
                if (inside(hint.box(), player.getLocation())) {
                    state.zoneHints.add(key);
                    Component message =
                            registry.hints().zoneText(player, hint);
                    if (message != null) registry.hints().showText(player, message);
                }
            }
        }
    }

    // — door observation —

    /**
     * Counts the counted doors that stand open and keeps the maximum seen
     * over the game.
     */
    private void countDoors(Game game, HeistGame state) {
        // Nothing is counted when there are no counted doors or no mechanisms.
        if (state.doors <= 0 || game.mechanisms() == null) return;
        int open = 0;
        for (DoorDef door : game.arena().doors()) {
            // Same rule as newState uses for state.doors: inverted doors and doors needing more
            // players than started are never counted.
            if (door.inverted() || door.minPlayers() > state.playersAtStart) continue;
            try {
                if (game.mechanisms().doorOpen(door.id())) open++;
            } catch (RuntimeException ignored) {}
        }
        state.maxDoorsOpen = Math.max(state.maxDoorsOpen, open);
    }

    private static boolean nobodyPlaying(Game game) {
        for (Participant parti : game.participants()) {
            if (parti.state() == ParticipantState.PLAYING) return false;
        }
        return true;
    }

    private static List<ZoneDef> zones(Arena arena, ZoneRole role) {
        List<ZoneDef> found = new ArrayList<>();
        for (ZoneDef zone : arena.zones()) if (zone.role() == role) found.add(zone);
        return found;
    }

    // — presentation —

    private void announce(Game game, HeistGame state, GameResult result) {
        Map<UUID, ParticipantResult> byUuid = new LinkedHashMap<>();
        for (ParticipantResult pr : result.players()) byUuid.put(pr.uuid(), pr);
        int stars = 0;
        int echoes = 0;
        for (ParticipantResult pr : result.players()) {
            // The best stars and the most echoes across all players are shown to everyone.
            stars = Math.max(stars, pr.stars());
            echoes = Math.max(echoes, pr.echoesUsed());
        }
        String time = Times.clock(result.millis());
        String group = HeistScoring.group(state.playersAtStart);
        int[] times = titleTimes();
        for (Player player : audience(game)) {
            ParticipantResult own = byUuid.get(player.getUniqueId());
            boolean won = state.logic.won();
            if (won) {
                plugin.msg().showTitle(player, "heist.complete-title", "heist.complete-sub",
                        times[0], times[1], times[2], "round", state.logic.wonRound(), "time", time);
                plugin.msg().playSound(player, "win", "ui.toast.challenge_complete 1 1");
            } else {
                plugin.msg().showTitle(player, "heist.timeout-title", "heist.timeout-sub",
                        times[0], times[1], times[2],
                        "doors_open", state.maxDoorsOpen, "doors", state.doors);
                plugin.msg().playSound(player, "lose", "entity.villager.no 1 0.8");
            }
            plugin.msg().sendRaw(player, "result.line");
            plugin.msg().sendRaw(player, won ? "result.heist-won" : "result.heist-timeout",
                    "doors_open", state.maxDoorsOpen, "doors", state.doors);
            plugin.msg().sendRaw(player, "result.arena",
                    "arena", arenaName(game), "mode", modeName(player),
                    "group", plugin.msg().raw(player, "result.group." + group));
            plugin.msg().sendRaw(player, "result.time",
                    "time", time, "rounds", result.roundsPlayed());
            plugin.msg().sendRaw(player, "result.echoes",
                    "echoes", echoes, "paradoxes", own == null ? 0 : own.paradoxes());
            // stars are only shown for a won game
            if (won) {
                // A viewer without their own result sees the best stars.
                plugin.msg().sendRaw(player, "result.stars", "stars", stars(player, own == null ? stars : own.stars()));
            }
            if (own != null && own.points() > 0 && !game.test()) {
                plugin.msg().sendRaw(player, "result.points", "points", own.points());
            }
            if (game.test()) plugin.msg().sendRaw(player, "result.test");
            plugin.msg().sendRaw(player, "result.line");
        }
    }

    /** The title timing triple from ui.titles.times (fade-in/stay/fade-out ticks). */
    private int[] titleTimes() {
        List<Integer> custom = plugin.getConfig().getIntegerList("ui.titles.times");
        if (custom.size() == 3) {
            // The stay time is at least 40 ticks: [10, 20, 10] becomes [10, 40, 10]. A list
            // without exactly three entries uses the default.
            return new int[] { custom.get(0), Math.max(custom.get(1), 40), custom.get(2) };
        }
        return new int[] { 5, 50, 10 };
    }

    /** Runs the completion rewards for every winner, plus the three-star rewards. */
    private void reward(Game game, GameResult result) {
        for (ParticipantResult pr : result.players()) {
            if (!pr.won()) continue;
            Map<String, String> vars = Map.of(
                    "arena", result.arenaId(), "mode", ID,
                    "stars", Integer.toString(pr.stars()),
                    "time", Times.clock(pr.millis()));
            registry.rewards().run("heist-complete", pr.name(), pr.uuid(), vars);
            // Three or more stars run both rewards.
            if (pr.stars() >= 3) {
                registry.rewards().run("heist-three-stars", pr.name(), pr.uuid(), vars);
            }
        }
    }
}
