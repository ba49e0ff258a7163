/*
 * Guards arena regions through Bukkit events, using two lookups: running finds the open arena
 * runtime at a block, and anyArena finds any configured arena through the RegionIndex, open or
 * not. In an open arena, LOW-priority handlers decide whether a player may act from extra
 * membership, the game's action rules, and the arena's breakable and placeable lists. MONITOR
 * handlers then write the pre-change state and its neighbours into the runtime's journal so the
 * arena can be restored. In a closed arena only holders of SETUP_PERMISSION may change anything,
 * and environmental changes touching an arena are cancelled or trimmed. keepOutsidersOut teleports
 * non-members out of open arenas to a spot chosen by outside.
 */
package com.jaldevik.ecos.region;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mechanism.EngineRegistry;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;

/**
 * 区域守卫 — 用 Bukkit 事件保护场地范围内的方块、挂件与实体。
 *
 * <p>敞开中的场地只允许参与者按场地规则改动，改动记入场地的日志以便复原；
 * 未敞开的场地只允许持有搭建权限的管理员改动。
 */
public final class RegionGuard implements Listener {

    /**
     * Checked only for closed arenas; in an open arena admins get no bypass, so onBreak, bucket
     * and protectDecoration treat them like any other player.
     */
    public static final String SETUP_PERMISSION = "ecos.admin.setup";

    private final EcosPlugin plugin;
    /**
     * Supplies both the open runtimes (runtimeAt, openRuntimes) and the RegionIndex of every
     * configured arena.
     */
    private final ArenaRuntimesImpl runtimes;

    RegionGuard(EcosPlugin plugin, ArenaRuntimesImpl runtimes) {
        this.plugin = plugin;
        this.runtimes = runtimes;
    }

    /** 只查「正在敞开」的场地。 */
    private ArenaRuntimeImpl running(Block block) {
        // A null block gives null, so callers can pass values that may be absent without checking
        // first.
        return block == null ? null
                : runtimes.runtimeAt(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    private ArenaRuntimeImpl running(Location location) {
        // Uses block coordinates, so a player at x = 10.7 is looked up in block column 10.
        return location == null ? null
                : runtimes.runtimeAt(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** 「属于某个场地」——和它正不正在敞开无关。 */
    private Arena anyArena(Block block) {
        // index() may be null; then every block counts as outside all arenas, and only the
        // open-runtime checks still protect anything.
        RegionIndex index = runtimes.index();
        return block == null || index == null ? null
                : index.arenaAt(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    private boolean inAnyArena(Block block) {
        // True for both open and closed arenas; the handlers that use it cancel without looking at
        // permissions.
        return running(block) != null || anyArena(block) != null;
    }

    /** 这个玩家此刻属于场地吗？——额外成员，或场地活动里的参与者。 */
    boolean member(ArenaRuntimeImpl runtime, Player player) {
        // Unlike playing, this counts any participant the game knows about, so a participant for
        // whom mayAct is false is still left inside by keepOutsidersOut but cannot break or place.
        if (runtime.extraMembers().contains(player.getUniqueId())) {
            return true;
        }
        Game game = gameOf(runtime);
        return game != null && game.participant(player.getUniqueId()) != null;
    }

    /** 这个玩家此刻被允许动手吗？——额外成员，或活动允许他行动。 */
    boolean playing(ArenaRuntimeImpl runtime, Player player) {
        if (runtime.extraMembers().contains(player.getUniqueId())) {
            return true;
        }
        return LiveActions.mayAct(gameOf(runtime), player.getUniqueId());
    }

    private Game gameOf(ArenaRuntimeImpl runtime) {
        // Any RuntimeException from the game lookup gives null, so the player is then treated as
        // having no game: not a participant, and whether he may act is left to LiveActions.mayAct
        // with a null game.
        try {
            return plugin.games() == null ? null : plugin.games().gameOf(runtime.arena().id());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean admin(Player player) {
        return player.hasPermission(SETUP_PERMISSION);
    }

    // ────────────────────────────── 方块 ──────────────────────────────

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        ArenaRuntimeImpl runtime = running(block);
        if (runtime == null) {
            // 未敞开的场地只有管理员能改。
            if (anyArena(block) != null && !admin(event.getPlayer())) {
                deny(event.getPlayer(), event::setCancelled);
            }
            return;
        }
        // Runs before onBreakDone; a cancel here means ignoreCancelled keeps the MONITOR handler
        // from journaling the block.
        if (!playing(runtime, event.getPlayer())
                || !runtime.arena().breakable().contains(block.getType())
                // 输入方块与门即使被列为可破坏，也不许挖。
                || EngineRegistry.inputAt(runtime.arena().id(), block) != null
                || EngineRegistry.doorAt(runtime.arena().id(), block) != null) {
            event.setCancelled(true);
            return;
        }
        // No drops or experience, so digging arena blocks yields nothing; the block itself is
        // restored from the journal.
        event.setDropItems(false);
        event.setExpToDrop(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreakDone(BlockBreakEvent event) {
        // Reached only for breaks that no handler cancelled; BlockBreakEvent fires before the
        // block is removed, so remember still sees the original block.
        ArenaRuntimeImpl runtime = running(event.getBlock());
        if (runtime == null) {
            return;
        }
        runtime.journal().remember(event.getBlock());
        // Neighbours are journaled too, because removing a block can change or drop blocks
        // attached to it.
        rememberAround(runtime, event.getBlock());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        ArenaRuntimeImpl runtime = running(placed);
        if (runtime == null) {
            // Non-admins placing into a closed arena get the protection message; the multi-block
            // check below covers placements whose clicked cell lies outside.
            if (anyArena(placed) != null && !admin(event.getPlayer())) {
                deny(event.getPlayer(), event::setCancelled);
                return;
            }
            // 多格方块若有一格落进敞开中的场地，或落进未敞开的场地而玩家不是管理员，就整体拒绝。
            if (event instanceof BlockMultiPlaceEvent multi) {
                for (BlockState part : multi.getReplacedBlockStates()) {
                    if (running(part.getBlock()) != null
                            || (anyArena(part.getBlock()) != null && !admin(event.getPlayer()))) {
                        deny(event.getPlayer(), event::setCancelled);
                        return;
                    }
                }
            }
            return;
        }
        // Admins are not exempt here; they must be playing like anyone else.
        if (!playing(runtime, event.getPlayer())
                || !runtime.arena().placeable().contains(placed.getType())) {
            event.setCancelled(true);
            return;
        }
        // 多格方块（双高植物、床等）：只要任何一格落在本场地之外，就整体拒绝。
        if (event instanceof BlockMultiPlaceEvent multi) {
            for (BlockState part : multi.getReplacedBlockStates()) {
                // Compares by identity: a bed whose head falls outside the box, or inside another
                // open arena, gets a different or null runtime and the whole placement is
                // cancelled.
                if (running(part.getBlock()) != runtime) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaceDone(BlockPlaceEvent event) {
        ArenaRuntimeImpl runtime = running(event.getBlockPlaced());
        if (runtime == null) {
            return;
        }
        if (event instanceof BlockMultiPlaceEvent multi) {
            // 两遍扫：先记下所有被替换格的原状，再记邻格，免得邻格把同一次放置的其它格记成改动后的样子。
            for (BlockState s : multi.getReplacedBlockStates()) {
                remember(runtime, s);
            }
            for (BlockState s : multi.getReplacedBlockStates()) {
                rememberAround(runtime, s.getBlock());
            }
        } else {
            // The world already holds the new block when BlockPlaceEvent fires, so the original
            // must come from the replaced state rather than from the world.
            remember(runtime, event.getBlockReplacedState());
            rememberAround(runtime, event.getBlockPlaced());
        }
    }

    /** 记下被替换方块的原状，以便复原。 */
    private static void remember(ArenaRuntimeImpl runtime, BlockState replaced) {
        // Takes a captured BlockState, unlike journal().remember, which is given a Block.
        runtime.journal().rememberOriginal(replaced);
    }

    /**
     * The six face-adjacent directions, used by rememberAround.
     */
    private static final BlockFace[] NEIGHBOURS = {
            BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    /**
     * 把同一场地内的六个邻格记下；若邻格是双高方块的<b>一半</b>，另一半也记下。
     */
    private void rememberAround(ArenaRuntimeImpl runtime, Block block) {
        for (BlockFace face : NEIGHBOURS) {
            Block near = block.getRelative(face);
            // Identity check keeps neighbours that lie outside this runtime, or in another arena,
            // out of its journal.
            if (running(near) == runtime) {
                runtime.journal().remember(near);
                // Example: a tall flower's bottom at y = 64 beside the changed block also gets its
                // top at y = 65 recorded, since a support change can remove both halves.
                if (near.getBlockData() instanceof org.bukkit.block.data.Bisected half) {
                    Block other = near.getRelative(half.getHalf()
                            == org.bukkit.block.data.Bisected.Half.BOTTOM
                            ? BlockFace.UP : BlockFace.DOWN);
                    if (running(other) == runtime) {
                        runtime.journal().remember(other);
                    }
                }
            }
        }
    }

    // ────────────────────────────── 水桶 ──────────────────────────────

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        bucket(event.getPlayer(), event.getBlock(), event::setCancelled);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        bucket(event.getPlayer(), event.getBlockClicked(), event::setCancelled);
    }

    private void bucket(Player player, Block block, Consumer<Boolean> cancel) {
        // 敞开中的场地一律不许用桶；未敞开的只许管理员用。
        if (running(block) != null) {
            cancel.accept(true);
        } else if (anyArena(block) != null && !admin(player)) {
            deny(player, cancel);
        }
    }

    // ────────────────────────────── 交互 ──────────────────────────────

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        ArenaRuntimeImpl runtime = running(block);
        Player player = event.getPlayer();
        if (runtime == null) {
            idleInteract(event, block, player);
            return;
        }
        // Covers pressure plates, tripwires and trampling, and holds for participants as well.
        if (event.getAction() == Action.PHYSICAL) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setCancelled(true);
            return;
        }
        // Left clicks pass; digging is judged by onBreak.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // 输入方块由机制自己处理，这里不拦。
        String arenaId = runtime.arena().id();
        if (EngineRegistry.inputAt(arenaId, block) != null) {
            return;
        }
        // A non-interactable block has no use to deny; placing against it is judged by onPlace.
        if (!block.getType().isInteractable()) {
            return;
        }
        if (!playing(runtime, player)) {
            // Only use of the block is denied, not the whole event, so the held item can still be
            // used.
            event.setUseInteractedBlock(Event.Result.DENY);
            return;
        }
        BlockData data = block.getBlockData();
        // 补给箱允许打开。
        if (isLoot(runtime.arena(), block)) {
            return;
        }
        // 可开关的方块允许使用，除非它是机制管的门。
        if (data instanceof Openable && EngineRegistry.doorAt(arenaId, block) == null) {
            return;
        }
        // Every other interactable block stays unusable, e.g. levers, buttons and containers that
        // are not loot points.
        event.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteractDone(PlayerInteractEvent event) {
        // MONITOR without ignoreCancelled, so the DENY result set above is what filters out
        // blocked clicks.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        Block block = event.getClickedBlock();
        ArenaRuntimeImpl runtime = running(block);
        // Only Openable blocks are journaled; their open or closed state is the change a right
        // click makes here.
        if (runtime == null || !(block.getBlockData() instanceof Openable)) {
            return;
        }
        // The toggle is applied after the event returns, so the journal still captures the state
        // before the click.
        runtime.journal().remember(block);
        if (block.getBlockData() instanceof org.bukkit.block.data.type.Door door) {
            // A door's two halves change together, so the matching half above or below is recorded
            // as well.
            Block pair = door.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM
                    ? block.getRelative(0, 1, 0)
                    : block.getRelative(0, -1, 0);
            runtime.journal().remember(pair);
        }
    }

    private static boolean isLoot(Arena arena, Block block) {
        // Matches loot points by x, y and z only; the world is not compared, and a null list means
        // no loot points.
        java.util.List<com.jaldevik.ecos.arena.LootDef> loot = arena.loot();
        if (loot == null) {
            return false;
        }
        for (com.jaldevik.ecos.arena.LootDef def : loot) {
            if (def.x() == block.getX() && def.y() == block.getY() && def.z() == block.getZ()) {
                return true;
            }
        }
        return false;
    }

    private void idleInteract(PlayerInteractEvent event, Block block, Player player) {
        // 未敞开的场地：非管理员既不能踩机关，也不能右键可交互方块。
        if (anyArena(block) == null || admin(player)) {
            return;
        }
        if (event.getAction() == Action.PHYSICAL) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setCancelled(true);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getType().isInteractable()) {
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /** 非玩家实体（如踩压力板的生物）不许触发敞开中场地的方块。 */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent event) {
        // Only open arenas are checked here; closed arenas do not stop mobs triggering plates.
        if (running(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    // ────────────────────────────── 挂件 ──────────────────────────────

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // The arena is judged by the block containing the entity's location.
        Block anchor = event.getEntity().getLocation().getBlock();
        if (running(anchor) != null) {
            event.setCancelled(true);
            return;
        }
        if (anyArena(anchor) == null) {
            return;
        }
        // In a closed arena only an admin removing it by hand passes; physics, explosions and
        // other entities are cancelled.
        if (event instanceof HangingBreakByEntityEvent byEntity
                && byEntity.getRemover() instanceof Player player && admin(player)) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityClick(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        // Other clicked entities are not handled by this guard.
        if (clicked instanceof org.bukkit.entity.Hanging || clicked instanceof org.bukkit.entity.ArmorStand) {
            protectDecoration(clicked, event.getPlayer(), event::setCancelled);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        protectDecoration(event.getRightClicked(), event.getPlayer(), event::setCancelled);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDecorationDamage(EntityDamageEvent event) {
        Entity target = event.getEntity();
        if (!(target instanceof org.bukkit.entity.Hanging) && !(target instanceof org.bukkit.entity.ArmorStand)) {
            return;
        }
        // Only direct damage by a player names an attacker; an arrow from an admin gives null and
        // is cancelled in a closed arena.
        Player attacker = event instanceof EntityDamageByEntityEvent byEntity
                && byEntity.getDamager() instanceof Player p ? p : null;
        protectDecoration(target, attacker, event::setCancelled);
    }

    private void protectDecoration(Entity entity, Player player, Consumer<Boolean> cancel) {
        Block anchor = entity.getLocation().getBlock();
        // Open arenas cancel for everyone, admins included, with no message.
        if (running(anchor) != null) {
            cancel.accept(true);
        } else if (anyArena(anchor) != null && (player == null || !admin(player))) {
            cancel.accept(true);
        }
    }

    // ────────────────────────────── 蔓延 / 火 / 流体 / 生长 ──────────────────────────────

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // 敞开中的场地里外都不许流动；从场外流进场地也不行。
        if (running(event.getToBlock()) != null || running(event.getBlock()) != null) {
            event.setCancelled(true);
        } else if (anyArena(event.getToBlock()) != null && anyArena(event.getBlock()) == null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // Fire with no player, such as lava or lightning, is cancelled in closed arenas; only an
        // admin's ignition passes.
        Block block = event.getBlock();
        if (running(block) != null) {
            event.setCancelled(true);
        } else if (anyArena(block) != null) {
            Player player = event.getPlayer();
            if (player == null || !admin(player)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Burning, spread, growth, forming, fading and leaf decay are cancelled in open and closed
        // arenas alike, for anyone.
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGrow(BlockGrowEvent event) {
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDecay(LeavesDecayEvent event) {
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        // A sapling inside an arena does not grow at all; one outside grows with the part that
        // reaches into an arena trimmed off.
        if (inAnyArena(event.getLocation().getBlock())) {
            event.setCancelled(true);
        } else {
            // 树可能跨进场地边界，落在场地里的部分就别长。
            event.getBlocks().removeIf(state -> inAnyArena(state.getBlock()));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (pistonTouches(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (pistonTouches(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels when the piston or its head cell lies in an open arena, when any moved block or its
     * destination touches an arena, or, the last line, when a piston outside faces an arena cell
     * directly even with nothing to push.
     */
    private boolean pistonTouches(Block piston, List<Block> pushed, BlockFace direction) {
        if (running(piston) != null || running(piston.getRelative(direction)) != null) {
            return true;
        }
        for (Block block : pushed) {
            if (inAnyArena(block) || inAnyArena(block.getRelative(direction))) {
                return true;
            }
        }
        // 场外的活塞正对着场地的第一格。
        return anyArena(piston.getRelative(direction)) != null && anyArena(piston) == null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        Block block = event.getBlock();
        // Dispensers and droppers are Directional, so the target is the cell in front; other
        // blocks are checked only at their own position.
        Block target = block.getBlockData() instanceof org.bukkit.block.data.Directional directional
                ? block.getRelative(directional.getFacing()) : block;
        if (inAnyArena(target) || inAnyArena(block)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        Player player = event.getPlayer();
        // The player is null when no player applied the bone meal; admin is then false.
        boolean admin = player != null && admin(player);
        // 骨粉作用到场地的方块逐个拦；管理员只在未敞开的场地里放行。
        if (running(event.getBlock()) != null || (!admin && anyArena(event.getBlock()) != null)) {
            event.setCancelled(true);
        } else {
            // Outside blocks may still grow; only the cells landing in an arena are removed, with
            // admins exempt for closed arenas only.
            event.getBlocks().removeIf(state -> running(state.getBlock()) != null
                    || (!admin && anyArena(state.getBlock()) != null));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The explosion still happens; arena blocks are just taken out of the list it destroys.
        event.blockList().removeIf(this::inAnyArena);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(this::inAnyArena);
    }

    /** 非玩家实体改动场地方块一律拦下。 */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        if (event.getEntity() instanceof Player) {
            return; // 玩家由 BlockBreak/BlockPlace 料理
        }
        if (inAnyArena(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Spawners, eggs, breeding and other reasons are not checked.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
            return;
        }
        // 只拦场地里的自然刷怪；没有场地的世界直接跳过。
        Location loc = event.getLocation();
        RegionIndex index = runtimes.index();
        // A world without arenas skips the per-block lookup.
        if (index == null || !index.worldHasArenas(loc.getWorld())) {
            return;
        }
        if (inAnyArena(loc.getBlock())) {
            event.setCancelled(true);
        }
    }

    // ────────────────────────────── 入侵检测 ──────────────────────────────

    /**
     * 把不属于场地的人请出敞开中的场地——这里<b>只决定谁越界</b>，把人放到哪交给 {@link #outside}。
     * 旁观模式的玩家、场地成员和本场地活动里的玩家不受影响。
     */
    void keepOutsidersOut() {
        // The config switch defaults to true when the key is absent.
        if (!plugin.getConfig().getBoolean("arenas.keep-outsiders-out", true)) {
            return;
        }
        for (ArenaRuntimeImpl runtime : runtimes.openRuntimes()) {
            // A runtime from openRuntimes is still skipped unless opened() is true.
            if (!runtime.opened()) {
                continue;
            }
            Arena arena = runtime.arena();
            World world = arena.world();
            if (world == null) {
                continue;
            }
            BlockBox box = arena.region();
            // Only players in the arena's world are checked; box.contains is given their exact
            // coordinates.
            for (Player player : world.getPlayers()) {
                if (player.getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
                Location loc = player.getLocation();
                if (!box.contains(loc.getX(), loc.getY(), loc.getZ())) {
                    continue; // 在场地外 —— 没入侵
                }
                if (member(runtime, player)) {
                    continue; // 场地成员，合法
                }
                // A player in a game on this arena is kept even if member returns false for him.
                Game game = plugin.games() == null ? null : plugin.games().gameOf(player);
                if (game != null && game.arena().id().equals(arena.id())) {
                    continue;
                }
                // 送到离场地最近的一面之外。
                player.teleport(outside(world, box, loc));
                plugin.msg().actionBar(player, "mechanism.outsider-moved");
            }
        }
    }

    /** 把越界者放到场地最近一面外侧的立足点上。
     *
     *  按到四面的距离挑最近的一面：min 一侧放在 min - 1.5，max 一侧放在 max + 2.5。
     *  从原高度向下找至多 7 格的立足点；找不到就用该列最高的实心方块之上，再不行回世界出生点。 */
    static Location outside(World world, BlockBox box, Location loc) {
        // Example: box x 0 to 9, z 0 to 19, player at x 8.2, z 5. dminX 8.2, dmaxX 1.8, dminZ 5,
        // dmaxZ 15, so the +X face wins and x becomes 11.5, the centre of block 11, one block
        // clear of the face at x 10. Ties go to minX, maxX, minZ, then maxZ.
        double x = loc.getX();
        double z = loc.getZ();
        double dminX = x - box.minX();
        double dmaxX = (box.maxX() + 1) - x;
        double dminZ = z - box.minZ();
        double dmaxZ = (box.maxZ() + 1) - z;
        double shortest = Math.min(Math.min(dminX, dmaxX), Math.min(dminZ, dmaxZ));
        if (shortest == dminX) {
            x = box.minX() - 1.5;
        } else if (shortest == dmaxX) {
            x = box.maxX() + 2.5;
        } else if (shortest == dminZ) {
            z = box.minZ() - 1.5;
        } else {
            z = box.maxZ() + 2.5;
        }
        Location target = new Location(world, x, loc.getY(), z, loc.getYaw(), loc.getPitch());
        // Tries seven feet heights, from the original block height down six more.
        for (int i = 0; i <= 6; i++) {
            Block feet = world.getBlockAt(target.getBlockX(), target.getBlockY() - i, target.getBlockZ());
            Block ground = feet.getRelative(0, -1, 0);
            // 两格可通过、脚下实心才算立足点。
            if (feet.isPassable() && feet.getRelative(0, 1, 0).isPassable() && ground.getType().isSolid()) {
                // Keeps the new x and z with the feet block's integer y, and the player's yaw and
                // pitch.
                return new Location(world, x, feet.getY(), z, loc.getYaw(), loc.getPitch());
            }
        }
        // Fallback: stand on the top block of the column, unless that spot still lies inside the
        // box, e.g. under an arena that extends higher.
        Block surface = world.getHighestBlockAt(target.getBlockX(), target.getBlockZ());
        if (surface.getType().isSolid() && !box.contains(surface.getX(), surface.getY() + 1, surface.getZ())) {
            return new Location(world, x, surface.getY() + 1, z, loc.getYaw(), loc.getPitch());
        }
        return world.getSpawnLocation();
    }

    /**
     * Cancels first; the message is skipped when no player is known.
     */
    private void deny(Player player, Consumer<Boolean> cancel) {
        cancel.accept(true);
        if (player != null) {
            plugin.msg().actionBar(player, "mechanism.region-protected");
        }
    }

    /** 这个玩家在场地里是否被允许行动。 */
    public boolean isPlaying(ArenaRuntimeImpl runtime, UUID uuid) {
        // Same rule as playing but takes a UUID, for callers without a Player object.
        if (runtime.extraMembers().contains(uuid)) {
            return true;
        }
        return LiveActions.mayAct(gameOf(runtime), uuid);
    }
}
