package com.jaldevik.ecos.record;

import com.jaldevik.ecos.body.SkinRef;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Writes one player's take: frames, discrete actions and the item palette. Once
 * closed it accepts nothing more.
 */
public final class RecordingSessionImpl implements RecordingSession {
    /** Which {@link EquipmentSlot}s are watched for equipment changes. */
    static final EquipmentSlot[] EQUIP_SLOTS = {
            EquipmentSlot.OFF_HAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET,
    };

    private final UUID owner;
    private final String ownerName;
    private final int round;
    /** The block the take is anchored to; all positions are stored relative to it. */
    private final double originX, originY, originZ;
    /**
     * Integer copies of the origin, used for block-relative action positions; the doubles are used
     * for frame positions.
     */
    private final int blockX, blockY, blockZ;
    private final SkinRef skin;
    private final int equipCheckTicks;
    private final int maxActions;

    private final FrameBuffer frames = new FrameBuffer();
    private final List<RecordedAction> actions = new ArrayList<>();
    private final ItemPalette palette = new ItemPalette();
    /**
     * The palette index last seen per slot, in EQUIP_SLOTS order; 0 is the empty slot.
     */
    private final int[] lastEquip = new int[EQUIP_SLOTS.length];

    /**
     * -1 until the first sample; stampTick reports it as 0.
     */
    private int tick = -1;
    /** Flag bits raised since the last sample. */
    private int pendingFlags;
    private boolean closed;
    private int droppedActions;

    public RecordingSessionImpl(UUID owner, String ownerName, int round,
                                int blockX, int blockY, int blockZ,
                                SkinRef skin, int equipCheckTicks, int maxActions) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.round = round;
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.originX = blockX;
        this.originY = blockY;
        this.originZ = blockZ;
        this.skin = skin;
        // The same clamps as the service applies, so a directly built session is bounded too.
        this.equipCheckTicks = Math.max(1, equipCheckTicks);
        this.maxActions = Math.max(16, maxActions);
    }

    @Override
    public UUID owner() {
        return this.owner;
    }

    public String ownerName() {
        return this.ownerName;
    }

    @Override
    public int round() {
        return this.round;
    }

    @Override
    public int tick() {
        return this.tick;
    }

    public boolean closed() {
        return this.closed;
    }

    public int length() {
        return this.frames.size();
    }

    public int actionCount() {
        return this.actions.size();
    }

    public int droppedActions() {
        return this.droppedActions;
    }

    /** The tick a discrete action is stamped with: the last sampled tick, never negative. */
    public int stampTick() {
        return Math.max(0, this.tick);
    }

    @Override
    public void sample(Player owner, int tick) {
        // A tick at or before the last sampled one is ignored, so frames only move forward.
        if (this.closed || tick <= this.tick) return;
        // Openable changes are settled before the frame, stamped with the tick their watch began.
        this.resolvePendingOpens();

        Location loc = owner.getLocation();
        // Pending bits from flag() go into this one frame only.
        int flags = this.pendingFlags;
        this.pendingFlags = 0;
        if (owner.isSneaking()) flags |= FrameFlags.SNEAK;
        if (owner.isSprinting()) flags |= FrameFlags.SPRINT;
        if (((Entity) owner).isOnGround()) flags |= FrameFlags.ON_GROUND;
        if (owner.isSwimming()) flags |= FrameFlags.SWIMMING;
        if (owner.isGliding()) flags |= FrameFlags.GLIDING;

        PlayerInventory inv = owner.getInventory();
        int held = this.palette.indexOf(inv.getItemInMainHand());

        // Relative coordinates stay small, so float keeps precision that absolute world
        // coordinates would lose.
        float x = (float) (loc.getX() - this.originX);
        float y = (float) (loc.getY() - this.originY);
        float z = (float) (loc.getZ() - this.originZ);
        // Fill any gap by holding the current pose, without the high event bits.
        int fillFlags = flags & ~0xe0;
        // The frame index equals the tick. E.g. after tick 3 there are 4 frames; a sample at tick
        // 6 adds fillers at 4 and 5, then frame 6.
        while (this.frames.size() < tick) {
            this.frames.add(x, y, z, loc.getYaw(), loc.getPitch(), fillFlags, held);
        }
        this.frames.add(x, y, z, loc.getYaw(), loc.getPitch(), flags, held);
        boolean firstSample = this.tick < 0;
        this.tick = tick;

        // Checked on the first sample, then on multiples of equipCheckTicks; e.g. 5 checks ticks
        // 5, 10, 15.
        if (firstSample || (tick % this.equipCheckTicks) == 0) {
            this.checkEquipment(inv, firstSample);
        }
    }

    private void checkEquipment(PlayerInventory inv, boolean initial) {
        for (int i = 0; i < EQUIP_SLOTS.length; i++) {
            int id = this.palette.indexOf(itemIn(inv, EQUIP_SLOTS[i]));
            if (initial) {
                // Only a non-empty starting piece needs stating.
                if (id != 0) {
                    this.action(new RecordedAction.Equip(this.tick, EQUIP_SLOTS[i], id));
                }
            } else if (id != this.lastEquip[i]) {
                this.action(new RecordedAction.Equip(this.tick, EQUIP_SLOTS[i], id));
            }
            this.lastEquip[i] = id;
        }
    }

    private static ItemStack itemIn(PlayerInventory inv, EquipmentSlot slot) {
        return switch (slot) {
            case OFF_HAND -> inv.getItemInOffHand();
            case HEAD -> inv.getHelmet();
            case CHEST -> inv.getChestplate();
            case LEGS -> inv.getLeggings();
            case FEET -> inv.getBoots();
            // Only the slots in EQUIP_SLOTS are passed here.
            default -> null;
        };
    }

    @Override
    public void action(RecordedAction action) {
        if (this.closed || action == null) return;
        boolean terminal = action instanceof RecordedAction.End || action instanceof RecordedAction.Death;
        // The cap applies only to non-terminal actions, so End and Death are always recorded.
        // Openable actions added by resolvePendingOpens do not count toward it.
        if (!terminal && this.actions.size() >= this.maxActions) {
            this.droppedActions++;
            return;
        }
        // Settle watched openables before the take ends.
        if (terminal) this.resolvePendingOpens();
        this.actions.add(action);
        // A take closes at its terminal action and accepts nothing after it.
        if (terminal) this.close();
    }

    public void flag(int bit) {
        if (this.closed) return;
        // Set the bit on the last frame if there is one, otherwise on the next sample.
        if (this.frames.orLast(bit)) return;
        this.pendingFlags |= bit;
    }

    /** Remember an openable block's current state so a change can be recorded at the next sample. */
    public void watchOpenable(Block block) {
        // A block that is not openable is not watched.
        if (this.closed || !(block.getBlockData() instanceof Openable openable)) return;
        this.pendingOpens.add(new PendingOpen(
                block.getWorld(), block.getX(), block.getY(), block.getZ(),
                openable.isOpen(), this.stampTick()));
    }

    /** An openable block being watched, with its state when the watch began. */
    private record PendingOpen(World world, int x, int y, int z, boolean wasOpen, int tick) {}
    private final List<PendingOpen> pendingOpens = new ArrayList<>(2);

    /** Records each watched openable whose state changed since it was watched. */
    private void resolvePendingOpens() {
        if (this.pendingOpens.isEmpty()) return;
        for (PendingOpen open : this.pendingOpens) {
            // A block that is no longer openable, or whose state is unchanged, records nothing.
            if (!(open.world.getBlockAt(open.x, open.y, open.z).getBlockData() instanceof Openable o)) continue;
            if (o.isOpen() == open.wasOpen) continue;
            this.actions.add(new RecordedAction.Openable(open.tick,
                    this.relX(open.x), this.relY(open.y), this.relZ(open.z), o.isOpen()));
        }
        // Each watch is resolved once, so it yields at most one action.
        this.pendingOpens.clear();
    }

    public void cut(Player owner, RecordedAction.EndCause cause) {
        if (this.closed) return;
        // An online owner who was never sampled gets a frame at tick 0; an offline owner ends with
        // no frames.
        if (this.tick < 0 && owner != null) this.sample(owner, 0);
        this.action(new RecordedAction.End(this.stampTick(), cause));
    }

    public int relX(int blockX) {
        return blockX - this.blockX;
    }

    public int relY(int y) {
        return y - this.blockY;
    }

    public int relZ(int blockZ) {
        return blockZ - this.blockZ;
    }

    private void close() {
        this.closed = true;
    }

    @Override
    public Recording finish(int absoluteLength) {
        // A take already closed by a terminal action keeps its length at the cut; only an open
        // take is padded to the round's length.
        boolean alreadyClosed = this.closed;
        // A watched openable can be waiting on a sample that will never come.
        if (!this.closed) this.resolvePendingOpens();
        this.closed = true;
        this.pendingOpens.clear();
        // Pad the frames to the round's length unless the take was already closed.
        if (!alreadyClosed) this.frames.padTo(absoluteLength);
        // Every call gets a new random recording id.
        return new RecordingImpl(UUID.randomUUID(), this.owner, this.ownerName,
                this.round, this.frames.trimmed(), this.actions, this.palette.items(), this.skin);
    }

    /** Whether the palette overflowed; the service warns once rather than per item. */
    public boolean paletteOverflowed() {
        return this.palette.overflowed();
    }
}
