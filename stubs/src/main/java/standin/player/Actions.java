// Stand-in host: the console verbs that play a player's client, not the host's own code.
package standin.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import io.papermc.paper.event.player.PlayerArmSwingEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import standin.Out;
import standin.StandInServer;
import standin.world.LivingEntityImpl;

/**
 * The player verbs of the console. Each fires the events a real server fires for the act, in its
 * order, and applies the outcome only when no handler cancelled or denied it.
 */
public final class Actions {
    private static final Logger LOG = Logger.getLogger("Server");

    private Actions() {}

    /** Runs one player verb; false when the verb is not a player verb. */
    public static boolean run(StandInServer server, String verb, String[] a) {
        try {
            switch (verb) {
                case "join" -> join(server, a);
                case "quit" -> quit(server, player(server, a));
                case "cmd" -> {
                    PlayerImpl p = player(server, a);
                    String line = String.join(" ", Arrays.copyOfRange(a, 1, a.length)).replaceFirst("^/", "");
                    LOG.info(p.getName() + " issued server command: /" + line);
                    p.performCommand(line);
                }
                case "move" -> move(server, player(server, a), a);
                case "tp" -> {
                    PlayerImpl p = player(server, a);
                    World w = a.length > 4 ? server.getWorld(a[4]) : p.getWorld();
                    if (w == null) throw new IllegalArgumentException("no world " + a[4]);
                    Location at = p.getLocation();
                    p.teleport(new Location(w, num(a[1]), num(a[2]), num(a[3]), at.getYaw(), at.getPitch()));
                }
                case "rclick" -> rclick(server, player(server, a), a);
                case "lclick" -> {
                    PlayerImpl p = player(server, a);
                    Block b = a.length > 3 ? block(p, a) : null;
                    interact(server, p, b == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK, b);
                    swing(server, p);
                }
                case "break" -> {
                    PlayerImpl p = player(server, a);
                    breakBlock(server, p, block(p, a));
                }
                case "place" -> {
                    PlayerImpl p = player(server, a);
                    place(server, p, block(p, a));
                }
                case "sign" -> {
                    PlayerImpl p = player(server, a);
                    String text = String.join(" ", Arrays.copyOfRange(a, 4, a.length));
                    editSign(server, p, block(p, a), text.split("\\|", -1));
                }
                case "slot" -> player(server, a).getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
                case "give" -> {
                    PlayerImpl p = player(server, a);
                    Material m = Material.matchMaterial(a[1]);
                    if (m == null || m.isAir()) throw new IllegalArgumentException("unknown item " + a[1]);
                    int amount = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                    p.getInventory().addItem(new ItemStack(m, amount));
                    Out.print("Gave " + amount + " [" + m.name().toLowerCase(Locale.ROOT) + "] to " + p.getName());
                }
                case "click" -> {
                    String how = a.length > 2 ? a[2] : "left";
                    ClickType type = switch (how) {
                        case "left" -> ClickType.LEFT;
                        case "right" -> ClickType.RIGHT;
                        case "shift" -> ClickType.SHIFT_LEFT;
                        default -> throw new IllegalArgumentException("click is left, right or shift");
                    };
                    player(server, a).getOpenInventory().click(Integer.parseInt(a[1]), type);
                }
                case "close" -> player(server, a).closeInventory();
                case "sneak" -> {
                    PlayerImpl p = player(server, a);
                    boolean to = a.length > 1 ? a[1].equals("on") : !p.isSneaking();
                    if (!fire(server, new PlayerToggleSneakEvent(p, to)).isCancelled()) p.sneaking = to;
                }
                case "attack" -> attack(server, player(server, a), a[1]);
                case "die" -> player(server, a).setHealth(0);
                case "respawn" -> player(server, a).respawn();
                case "perm" -> {
                    PlayerImpl p = player(server, a);
                    p.permissions.put(a[1], Boolean.parseBoolean(a[2]));
                    Out.print("Set " + a[1] + " to " + Boolean.parseBoolean(a[2]) + " for " + p.getName());
                }
                case "see" -> {
                    String what = a.length > 1 ? a[1] : null;
                    if (what != null && !List.of("sidebar", "bossbar", "actionbar", "title", "inventory", "hotbar").contains(what)) {
                        throw new IllegalArgumentException("see shows sidebar, bossbar, actionbar, title, inventory or hotbar");
                    }
                    player(server, a).see(what);
                }
                default -> { return false; }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Out.print(verb + ": " + (e instanceof ArrayIndexOutOfBoundsException ? "missing arguments (see help)" : e.getMessage()));
        }
        return true;
    }

    private static PlayerImpl player(StandInServer server, String[] a) {
        if (a.length == 0) throw new ArrayIndexOutOfBoundsException();
        return server.players().stream().filter(p -> p.getName().equalsIgnoreCase(a[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + a[0] + " online"));
    }
    private static double num(String s) { return Double.parseDouble(s); }
    private static Block block(PlayerImpl p, String[] a) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }
    private static <E extends Event> E fire(StandInServer server, E event) {
        server.callEvent(event);
        return event;
    }
    /** A main-hand interaction with the held item (null when the hand is empty). */
    private static PlayerInteractEvent interact(StandInServer server, PlayerImpl p, Action action, Block b) {
        ItemStack held = p.getInventory().getItemInMainHand();
        return fire(server, new PlayerInteractEvent(p, action, held.getType().isAir() ? null : held, b, EquipmentSlot.HAND));
    }
    private static void swing(StandInServer server, PlayerImpl p) {
        fire(server, server.paper() ? new PlayerArmSwingEvent(p, EquipmentSlot.HAND) : new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
    }

    // ---- connect

    /** join name [op] [locale]: pre-login off the main thread, then in with the saved player data, else at the main world's spawn. */
    private static void join(StandInServer server, String[] a) {
        String name = a[0];
        if (server.players().stream().anyMatch(p -> p.getName().equalsIgnoreCase(name))) throw new IllegalArgumentException(name + " is already online");
        boolean op = Arrays.asList(a).subList(1, a.length).contains("op");
        String locale = Arrays.stream(a).skip(1).filter(s -> !s.equals("op")).findFirst().orElse("en_us").toLowerCase(Locale.ROOT);
        // This is the offline-mode id. An online-mode server takes the id from the account service
        // instead.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        CompletableFuture.runAsync(() -> server.callEvent(pre)).join();
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            LOG.info(name + " could not join: " + pre.getLoginResult());
            return;
        }
        // No PlayerLoginEvent is fired between the pre-login and the join here, unlike on the
        // server.
        PlayerImpl p = new PlayerImpl(server, name, id, op, locale);
        p.loadData();
        p.online = true;
        server.addPlayer(p);
        p.world().addEntity(p);
        LOG.info(name + " joined the game");
        fire(server, new PlayerJoinEvent(p));
    }

    private static void quit(StandInServer server, PlayerImpl p) {
        p.closeInventory();
        fire(server, new PlayerQuitEvent(p));
        p.saveData();
        server.removePlayer(p);
        p.world().removeEntity(p);
        p.online = false;
        LOG.info(p.getName() + " left the game");
    }

    // ---- movement

    /** move name x y z [yaw pitch]: PlayerMoveEvent (handlers may change the destination), then a plate stepped on. */
    private static void move(StandInServer server, PlayerImpl p, String[] a) {
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), num(a[1]), num(a[2]), num(a[3]),
                a.length > 5 ? (float) num(a[4]) : from.getYaw(), a.length > 5 ? (float) num(a[5]) : from.getPitch());
        PlayerMoveEvent event = fire(server, new PlayerMoveEvent(p, from.clone(), to));
        if (event.isCancelled()) return;
        p.moveTo(event.getTo());
        Block at = event.getTo().getBlock();
        if (!plate(at.getType()) || sameBlock(from, event.getTo())) return;
        PlayerInteractEvent step = fire(server, new PlayerInteractEvent(p, Action.PHYSICAL, null, at, null));
        if (step.useInteractedBlock() != Event.Result.DENY) press(server, at);
    }

    private static boolean plate(Material m) { return m.name().endsWith("_PRESSURE_PLATE"); }
    private static boolean sameBlock(Location a, Location b) {
        return a.getWorld() == b.getWorld() && a.getBlockX() == b.getBlockX() && a.getBlockY() == b.getBlockY() && a.getBlockZ() == b.getBlockZ();
    }
    /** Powers a plate; it releases once nobody stands on it at a check (every 20 ticks, 10 for weighted plates). */
    private static void press(StandInServer server, Block plate) {
        power(plate, true);
        Material type = plate.getType();
        int period = type.name().contains("WEIGHTED") ? 10 : 20;
        Runnable[] check = new Runnable[1];
        check[0] = () -> {
            if (plate.getType() != type) return;
            if (server.players().stream().anyMatch(p -> sameBlock(p.getLocation(), plate.getLocation()))) server.scheduler().runLater(check[0], period);
            else power(plate, false);
        };
        server.scheduler().runLater(check[0], period);
    }
    private static void power(Block b, boolean on) {
        BlockData d = b.getBlockData();
        if (d instanceof Powerable p) p.setPowered(on);
        else if (d instanceof AnaloguePowerable p) p.setPower(on ? 1 : 0);
        else return;
        b.setBlockData(d, true);
    }

    // ---- clicks, breaking, placing

    /** rclick name [x y z]: the interaction, the block's own use, else placing the held block on the facing side. */
    private static void rclick(StandInServer server, PlayerImpl p, String[] a) {
        if (a.length < 4) {
            interact(server, p, Action.RIGHT_CLICK_AIR, null);
            return;
        }
        Block b = block(p, a);
        PlayerInteractEvent event = interact(server, p, Action.RIGHT_CLICK_BLOCK, b);
        ItemStack item = event.getItem();
        boolean used = event.useInteractedBlock() != Event.Result.DENY && !(p.isSneaking() && item != null) && use(server, b);
        if (!used && item != null && item.getType().isBlock() && event.useItemInHand() != Event.Result.DENY) {
            place(server, p, b.getRelative(face(p, b)));
        }
    }

    /** The vanilla use of a block: doors (both halves), trapdoors and gates toggle, levers flip, buttons press. */
    private static boolean use(StandInServer server, Block b) {
        BlockData d = b.getBlockData();
        Material type = b.getType();
        if (d instanceof Openable o && type != Material.IRON_DOOR && type != Material.IRON_TRAPDOOR) {
            o.setOpen(!o.isOpen());
            b.setBlockData(o, true);
            if (o instanceof Door door) {
                Block other = b.getRelative(0, door.getHalf() == Bisected.Half.BOTTOM ? 1 : -1, 0);
                if (other.getBlockData() instanceof Door pair) {
                    pair.setOpen(o.isOpen());
                    other.setBlockData(pair, true);
                }
            }
            return true;
        }
        if (type == Material.LEVER && d instanceof Powerable lever) {
            lever.setPowered(!lever.isPowered());
            b.setBlockData(lever, true);
            return true;
        }
        if (type.name().endsWith("_BUTTON") && d instanceof Powerable button) {
            if (!button.isPowered()) {
                power(b, true);
                server.scheduler().runLater(() -> { if (b.getType() == type) power(b, false); }, Tag.WOODEN_BUTTONS.isTagged(type) ? 30 : 20);
            }
            return true;
        }
        return false;
    }

    /** The side of the block that faces the player's eyes. */
    private static BlockFace face(PlayerImpl p, Block b) {
        // The face is chosen by where the eyes sit relative to the block's centre, not by the side
        // a client's line of sight would hit. For example, eyes at 0.5 66.6 3.5 against the block
        // at 0 64 0 give dy 2.1 and dz 3, so the face is SOUTH.
        Location eye = p.getEyeLocation();
        double dx = eye.getX() - b.getX() - 0.5, dy = eye.getY() - b.getY() - 0.5, dz = eye.getZ() - b.getZ() - 0.5;
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** break: LEFT_CLICK_BLOCK (denied: digging stops), BlockBreakEvent, then air. */
    private static void breakBlock(StandInServer server, PlayerImpl p, Block b) {
        if (b.getType().isAir()) throw new IllegalArgumentException("nothing to break at " + b.getX() + " " + b.getY() + " " + b.getZ());
        PlayerInteractEvent click = interact(server, p, Action.LEFT_CLICK_BLOCK, b);
        swing(server, p);
        if (click.useInteractedBlock() == Event.Result.DENY) return;
        // No items drop, and neither BlockDamageEvent nor BlockDropItemEvent fires here, unlike
        // breaking a block in survival on the server.
        if (!fire(server, new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR, true);
    }

    /**
     * place: the held block goes in (the event sees it placed), BlockPlaceEvent (a door's two halves:
     * BlockMultiPlaceEvent), undone when cancelled, else one item fewer.
     */
    private static void place(StandInServer server, PlayerImpl p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds no block");
        Block top = hand.getType().createBlockData() instanceof Door ? b.getRelative(BlockFace.UP) : null;
        for (Block part : top == null ? List.of(b) : List.of(b, top)) {
            if (!part.isReplaceable()) throw new IllegalArgumentException("no room at " + part.getX() + " " + part.getY() + " " + part.getZ());
        }
        BlockState replaced = b.getState();
        List<BlockState> states = top == null ? List.of(replaced) : List.of(replaced, top.getState());
        b.setType(hand.getType(), true);
        if (top != null) top.setBlockData(Bukkit.createBlockData(hand.getType().getKey() + "[half=upper]"), true);
        BlockPlaceEvent event = top == null ? new BlockPlaceEvent(b, replaced, hand, p) : new BlockMultiPlaceEvent(states, hand, p);
        if (fire(server, event).isCancelled()) {
            for (BlockState state : states) state.update(true, false);
            return;
        }
        if (p.getGameMode() == GameMode.CREATIVE) return;
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) p.getInventory().setItem(p.getInventory().held, null);
    }

    /** sign: the text a player writes into a sign's editor (lines split at |), SignChangeEvent, then the front side. */
    private static void editSign(StandInServer server, PlayerImpl p, Block b, String[] text) {
        if (!(b.getState() instanceof Sign sign)) throw new IllegalArgumentException("no sign at " + b.getX() + " " + b.getY() + " " + b.getZ());
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(Component.text(i < text.length ? text[i].strip() : ""));
        SignChangeEvent event = fire(server, new SignChangeEvent(b, p, lines));
        if (event.isCancelled()) return;
        SignSide front = sign.getSide(Side.FRONT);
        // Only the front is written, while a player on the server can also edit the back side.
        for (int i = 0; i < 4; i++) front.line(i, event.line(i));
        sign.update(false, false);
    }

    // ---- combat

    /** attack name target: EntityDamageByEntityEvent with 1 or the held sword's damage, then the damage (death at 0 health). */
    private static void attack(StandInServer server, PlayerImpl p, String target) {
        Entity victim = server.players().stream().filter(o -> o.getName().equalsIgnoreCase(target)).findFirst()
                .map(Entity.class::cast).orElseGet(() -> p.getWorld().getEntities().stream()
                        .filter(e -> e.getUniqueId().toString().equals(target)).findFirst().orElse(null));
        if (victim == null) throw new IllegalArgumentException("no player or entity " + target);
        // Only swords raise the damage here. Axes, other weapons, enchantments, the attack
        // cooldown and critical hits, which all change a real hit, are not applied.
        double damage = switch (p.getInventory().getItemInMainHand().getType()) {
            case WOODEN_SWORD, GOLDEN_SWORD -> 4;
            case STONE_SWORD -> 5;
            case IRON_SWORD -> 6;
            case DIAMOND_SWORD -> 7;
            case NETHERITE_SWORD -> 8;
            default -> 1;
        };
        EntityDamageByEntityEvent event = fire(server, new EntityDamageByEntityEvent(p, victim, DamageCause.ENTITY_ATTACK, damage, false));
        swing(server, p);
        if (!event.isCancelled() && victim instanceof LivingEntityImpl living) living.applyDamage(event);
    }
}
