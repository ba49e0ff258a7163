package com.jaldevik.ecos.replay;

import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.Hand;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.game.ParticipantState;
import com.jaldevik.ecos.mechanism.Actor;
import com.jaldevik.ecos.mechanism.MechanismEngine;
import com.jaldevik.ecos.mechanism.UseResult;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.record.RecordedAction;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.region.BlockJournal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Plays an echo's recorded actions back into the real world:
 *
 * <ul>
 *   <li>doors/gates/trapdoors open and close (both halves of a door together)
 *   <li>placed/broken blocks are really placed/broken (journaled first)
 *   <li>attacks deal damage, but only in LIVE mode
 *   <li>keys are taken; inputs are used through the mechanism engine
 * </ul>
 *
 * Conflicts are judged against the current world and never forced: a block
 * that is not what was expected, or a key someone else took, is reported as a
 * {@link ParadoxKind}.
 */
public final class WorldActionExecutor implements ActionExecutor {

    /**
     * The controller supplies the world, the origin, the mode, the settings and the game state
     * that every replayed action is judged against.
     */
    private final EchoControllerImpl controller;

    WorldActionExecutor(EchoControllerImpl controller) {
        this.controller = controller;
    }

    @Override
    public ParadoxKind execute(Echo echo, RecordedAction action) {
        // Echoes of any other implementation are skipped without a conflict, since the handlers
        // need EchoImpl's body, keys and position fields.
        if (!(echo instanceof EchoImpl impl)) return null;
        return switch (action) {
            case RecordedAction.InputUse u -> inputUse(impl, u);
            case RecordedAction.KeyPickup k -> keyPickup(impl, k);
            case RecordedAction.LootPickup l -> loot(impl, l);
            case RecordedAction.Openable o -> openable(impl, o);
            case RecordedAction.BlockBreak b -> blockBreak(impl, b);
            case RecordedAction.BlockPlace b -> blockPlace(impl, b);
            case RecordedAction.Attack a -> attack(impl, a);
            case RecordedAction.Shoot s -> shoot(impl, s);
            case RecordedAction.Equip e -> equip(impl, e);
            // Death and End have no effect on the world here.
            case RecordedAction.Death d -> null;
            case RecordedAction.End e -> null;
        };
    }

    private boolean live() {
        return controller.mode() == ReplayMode.LIVE;
    }

    /**
     * Recorded coordinates are offsets from the controller's origin block, so a recording replays
     * wherever the arena origin now is.
     */
    private Block blockAt(int dx, int dy, int dz) {
        return controller.world().getBlockAt(
                controller.originBlockX() + dx,
                controller.originBlockY() + dy,
                controller.originBlockZ() + dz);
    }

    /** Journal a block before anything may change it. */
    private void remember(Block block) {
        // Without a runtime or journal the change still happens but is not journaled.
        ArenaRuntime runtime = controller.game().runtime();
        BlockJournal journal = runtime == null ? null : runtime.journal();
        if (journal != null) journal.remember(block);
    }

    private ParadoxKind inputUse(EchoImpl echo, RecordedAction.InputUse use) {
        swing(echo);
        // The use goes through the mechanism engine, like a player's.
        MechanismEngine engine =
                controller.game().mechanisms();
        if (engine == null) return null; // no mechanisms: nothing to use
        // A locked input, or a spot that is no longer an input, counts as a conflict; a use that
        // changes nothing does not.
        return switch (engine.use(use.inputId(), use.newState(), echo)) {
            case CHANGED, UNCHANGED -> null;
            case LOCKED, NOT_AN_INPUT -> ParadoxKind.MISSING_BLOCK;
        };
    }

    private ParadoxKind keyPickup(EchoImpl echo, RecordedAction.KeyPickup key) {
        MechanismEngine engine =
                controller.game().mechanisms();
        if (engine != null) {
            // A key this echo already holds is not a conflict; only a failed take is.
            if (!engine.hasKey(key.inputId(), echo) && !engine.takeKey(key.inputId(), echo)) {
                return ParadoxKind.MISSING_BLOCK;
            }
        } else {
            // Without an engine the controller's map decides: the first taker owns the key, and
            // the same echo taking it again is allowed.
            UUID taker = controller.keysTaken().get(key.inputId());
            if (taker != null && !taker.equals(echo.id())) return ParadoxKind.MISSING_BLOCK;
            controller.keysTaken().put(key.inputId(), echo.id());
        }
        // Reached only when the key is held, through either path.
        echo.keys.add(key.inputId());
        return null;
    }

    private ParadoxKind loot(EchoImpl echo, RecordedAction.LootPickup loot) {
        // Loot is never a conflict; only a LIVE replay hands it to the game mode.
        if (live()) {
            controller.game().mode().onEchoLoot(controller.game(), echo, loot.lootId());
        }
        return null;
    }

    private ParadoxKind openable(EchoImpl echo, RecordedAction.Openable open) {
        swing(echo);
        Block block = blockAt(open.x(), open.y(), open.z());
        MechanismEngine engine =
                controller.game().mechanisms();
        // A wired door is moved by the mechanism engine, not by the replay.
        if (engine != null && engine.doorAt(block.getX(), block.getY(), block.getZ()) != null) {
            return null;
        }
        // The pattern binds the block's current data, which is then edited and written back.
        if (!(block.getBlockData() instanceof Openable want)) {
            // The openable is no longer there: conflict.
            return ParadoxKind.MISSING_BLOCK;
        }
        // Nothing is journaled when the state already matches.
        if (want.isOpen() == open.open()) return null; // already in that state

        remember(block);
        want.setOpen(open.open());
        // Physics is skipped, so neighbouring blocks get no update from this change.
        block.setBlockData(want, false);
        // A door is two blocks: move the other half too, if it is a door.
        if (want instanceof Door door) {
            // A top half pairs with the block below, a bottom half with the block above.
            Block other = door.getHalf() == Bisected.Half.TOP
                    ? block.getRelative(0, -1, 0)
                    : block.getRelative(0, 1, 0);
            // The other half is changed only when it is still a door and differs, so no unneeded
            // journal entry is made.
            if (other.getBlockData() instanceof Door otherDoor
                    && otherDoor.isOpen() != open.open()) {
                remember(other);
                otherDoor.setOpen(open.open());
                other.setBlockData(otherDoor, false);
            }
        }
        // Any other openable falls back to the wooden door sound.
        playSound(block, doorSound(want, open.open()));
        return null;
    }

    private ParadoxKind blockBreak(EchoImpl echo, RecordedAction.BlockBreak breakOp) {
        swing(echo);
        Block block = blockAt(breakOp.x(), breakOp.y(), breakOp.z());
        if (block.getType().isAir() || block.isEmpty()) {
            // Already gone: nothing to do.
            return null;
        }
        BlockData expected = breakOp.expected();
        // With no recorded expectation, any non-air block is broken.
        if (expected != null && block.getType() != expected.getMaterial()) {
            // A different block stands here now: leave it alone.
            return null;
        }
        // Inputs and wired doors are never broken by a replay.
        MechanismEngine engine =
                controller.game().mechanisms();
        if (engine != null
                && (engine.inputAt(block.getX(), block.getY(), block.getZ()) != null
                        || engine.doorAt(block.getX(), block.getY(), block.getZ()) != null)) {
            return null;
        }
        // The old data is read first, because the particles and the break sound need it after the
        // block is air.
        BlockData old = block.getBlockData();
        remember(block);
        block.setType(Material.AIR, false);
        World world = block.getWorld();
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        // 24 block particles spread 0.3 on each axis, with zero speed.
        world.spawnParticle(Particle.BLOCK, center, 24, 0.3, 0.3, 0.3, 0, old);
        world.playSound(center, old.getSoundGroup().getBreakSound(),
                SoundCategory.BLOCKS, 1f, 0.9f);
        return null;
    }

    private ParadoxKind blockPlace(EchoImpl echo, RecordedAction.BlockPlace place) {
        swing(echo);
        Block block = blockAt(place.x(), place.y(), place.z());
        BlockData want = place.placed();
        if (want == null) return null; // no recorded state: nothing concrete to put
        // A matching block is left as is and not journaled.
        if (block.getBlockData().matches(want)) return null; // already there

        // Only empty or replaceable blocks may be overwritten.
        if (!block.isEmpty() && !Platform.get().isReplaceable(block)) {
            return null;
        }
        // Never place a block inside an active actor.
        BoundingBox spot =
                BoundingBox.of(block);
        for (Actor actor : controller.game().actors()) {
            // Actors with no box cannot block a placement.
            if (actor.activeActor() && actor.box() != null
                    && actor.box().overlaps(spot)) {
                return null;
            }
        }
        remember(block);
        block.setBlockData(want, false);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        block.getWorld().playSound(center, want.getSoundGroup().getPlaceSound(),
                SoundCategory.BLOCKS, 1f, 0.9f);
        return null;
    }

    /**
     * The sound is named by its key string.
     */
    private void playSound(Block block, String key) {
        try {
            block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5),
                    key, SoundCategory.BLOCKS, 1f, 1f);
        } catch (RuntimeException ignored) {
            // an unknown sound key must not break the replay
        }
    }

    /**
     * Trapdoors and gates get their own sound; every other openable uses the wooden door sound.
     */
    private static String doorSound(BlockData data, boolean open) {
        String base;
        if (data instanceof TrapDoor) base = "block.wooden_trapdoor.";
        else if (data instanceof Gate) base = "block.fence_gate.";
        else base = "block.wooden_door.";
        return base + (open ? "open" : "close");
    }

    private ParadoxKind equip(EchoImpl echo, RecordedAction.Equip equip) {
        EchoBody view = echo.body();
        // An unspawned body is not equipped, and that is not a conflict.
        if (view == null || !view.isSpawned()) return null;
        ItemStack item = echo.recording().item(equip.paletteIndex());
        // A palette entry missing from the recording equips air, which clears the slot.
        view.equip(equip.slot(), item == null ? new ItemStack(Material.AIR) : item);
        return null;
    }

    private ParadoxKind attack(EchoImpl echo, RecordedAction.Attack attack) {
        swing(echo);
        // Only a LIVE replay deals damage.
        if (!live() || attack.damage() <= 0.0) return null;

        Game game = controller.game();
        boolean friendlyFire = game.mode().friendlyFire(game);

        // The swing starts at eye height, using the recorded flags.
        Vector origin = new Vector(echo.x, echo.y + CombatRules.eyeHeight(echo.flags), echo.z);
        Vector dir = CombatRules.direction(attack.yaw(), attack.pitch());
        double reach = controller.settings().attackReach();
        // Blocks cut the reach: a swing into a wall hits the wall.
        World world = controller.world();
        // Passable blocks and fluids do not stop the swing.
        RayTraceResult block = world.rayTraceBlocks(
                origin.toLocation(world), dir, reach,
                FluidCollisionMode.NEVER, true);
        if (block != null) {
            // Reach 3.0 with a wall hit 1.8 away leaves a reach of 1.8.
            reach = Math.min(reach, block.getHitPosition().distance(origin));
        }
        // boxes and victims are parallel lists: the index nearestHit returns picks the victim.
        List<BoundingBox> boxes = new ArrayList<>();
        List<Object> victims = new ArrayList<>();
        for (Participant participant : game.participants()) {
            Player player = participant.player();
            // Only online participants still PLAYING can be hit.
            if (player == null || participant.state() != ParticipantState.PLAYING) continue;
            // An echo never hits its own owner.
            if (player.getUniqueId().equals(echo.owner())) continue;
            if (!CombatRules.enemies(echo.team(), participant.team(), friendlyFire)) continue;
            boxes.add(player.getBoundingBox());
            victims.add(player);
        }
        for (Echo other : controller.echoes()) {
            // The echo itself and inactive echoes are never targets.
            if (other == echo || !other.activeActor()) continue;
            if (!CombatRules.enemies(echo.team(), other.team(), friendlyFire)) continue;
            boxes.add(other.box());
            victims.add(other);
        }
        int hit = CombatRules.nearestHit(origin, dir, reach, boxes, 0.1);
        // A negative index means nothing lies within reach.
        if (hit < 0) return null;
        double damage = attack.damage();
        Object victim = victims.get(hit);

        if (victim instanceof Player target) {
            hurtPlayer(echo, target, damage, echo.entity());
        } else if (victim instanceof Echo other) {
            controller.damage(other, damage,
                    echo.entity() != null ? echo.entity() : EchoControllerImpl.ownerOrBody(echo));
        }
        return null;
    }

    /**
     * Damages a player on an echo's behalf: the owner is the causing entity,
     * the given source (or else the owner) the direct one. Falls back to plain
     * damage when no owner is online or the damage source is rejected.
     */
    static void hurtPlayer(EchoImpl echo, Player target, double damage, Entity source) {
        // The owner is null when offline.
        Player owner = Bukkit.getPlayer(echo.owner());
        Entity fighter = source != null ? source : owner;
        try {
            // A full damage source needs both an owner and a direct entity.
            if (owner != null && fighter != null) {
                target.damage(damage, DamageSource.builder(DamageType.PLAYER_ATTACK)
                        .withCausingEntity(owner)
                        .withDirectEntity(fighter).build());
                return;
            }
        } catch (RuntimeException e) {
            echo.controller().plugin().getLogger()
                    .log(Level.FINE,
                            "Damage source not accepted, plain damage", e);
        }
        // Reached when the owner is offline, or the damage source threw; the damager is then used
        // if there is one.
        if (fighter != null) {
            target.damage(damage, fighter);
        } else {
            target.damage(damage);
        }
    }

    private ParadoxKind shoot(EchoImpl echo, RecordedAction.Shoot shoot) {
        Vector velocity = new Vector(shoot.vx(), shoot.vy(), shoot.vz());
        // A squared speed below 1.0e-6, that is below 0.001, fires nothing.
        if (velocity.lengthSquared() < 1.0e-6) return null;
        World world = controller.world();
        Class<? extends AbstractArrow> kind =
                shoot.kind() == RecordedAction.ProjectileKind.SPECTRAL_ARROW
                        ? SpectralArrow.class
                        : Arrow.class;
        // A living body launches the arrow itself; otherwise it is spawned at
        // the echo's eye height.
        AbstractArrow arrow;
        Entity shooter = echo.entity();
        if (shooter instanceof LivingEntity living) {
            arrow = living.launchProjectile(kind, velocity);
        } else {
            arrow = world.spawn(new Location(world, echo.x,
                    echo.y + CombatRules.eyeHeight(echo.flags), echo.z), kind,
                    released -> released.setVelocity(velocity));
        }
        // Applied on both paths, so the arrow leaves with the recorded velocity.
        arrow.setVelocity(velocity);
        // Replayed arrows cannot be picked up and are not saved with the chunk.
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        arrow.setPersistent(false);
        // The echo id marks the arrow so arrowEcho can map a hit back to its echo.
        arrow.getPersistentDataContainer().set(controller.service().arrowKey(),
                PersistentDataType.STRING, echo.id().toString());
        return null;
    }

    /** The echo that loosed this arrow, or null for an unmarked projectile. */
    static UUID arrowEcho(ReplayService service, Projectile arrow) {
        if (arrow == null) return null;
        String marker = arrow.getPersistentDataContainer()
                .get(service.arrowKey(), PersistentDataType.STRING);
        if (marker == null) return null;
        try {
            // A marker that is not a UUID is treated as unmarked.
            return UUID.fromString(marker);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only a spawned body swings; the action goes on either way.
     */
    private static void swing(EchoImpl echo) {
        EchoBody view = echo.body();
        if (view != null && view.isSpawned()) view.swing(Hand.MAIN);
    }
}
