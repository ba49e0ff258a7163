/*
 * Routes developer subcommands for the body module to helpers that spawn, move, restyle and
 * inspect a list of dev bodies held by this object. `spawn` fills that list and a list of chunk
 * tickets. Most other subcommands loop over the list, so they do nothing useful until `spawn` has
 * run. `remove` cancels the walk timer, removes every body and releases the tickets. When the
 * bodies service is `EchoBodiesImpl`, spawning goes through its staggered queue and extra
 * diagnostics are shown; otherwise calls fall back to the plain service. Appearance subcommands
 * wrap each dev body in a `DevEcho`, plus a `DevRecording` for `route`, so the appearance service
 * can be driven without a replay.
 */
package com.jaldevik.ecos.command.dev;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.body.BodyInspect;
import com.jaldevik.ecos.body.EchoAppearanceImpl;
import com.jaldevik.ecos.body.EchoBodiesImpl;
import com.jaldevik.ecos.body.EchoBody;
import com.jaldevik.ecos.body.EchoBodySpec;
import com.jaldevik.ecos.body.EchoFx;
import com.jaldevik.ecos.body.EchoLook;
import com.jaldevik.ecos.body.EchoPalette;
import com.jaldevik.ecos.body.EchoPose;
import com.jaldevik.ecos.body.Hand;
import com.jaldevik.ecos.body.SkinRef;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;

/** Dev commands for the body module: spawns dev bodies, inspects them, drives
 *  their animations and effects, and runs the body self-test. */
public final class BodyDev implements DevCommand {

    /**
     * One shared serializer that flattens Adventure components to plain strings for the output
     * lines.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final EcosPlugin plugin;
    /**
     * Dev bodies in spawn order. An entry is added before its spawn finishes, so its entity can
     * still be null. Entries leave the list when their spawn fails or in `removeAll`.
     */
    private final List<DevBody> bodies = new ArrayList<>();
    /**
     * Chunks that got a plugin ticket from `spawn`. The `contains` check keeps each chunk listed
     * once, so `removeAll` releases each ticket once.
     */
    private final List<Chunk> tickets = new ArrayList<>();
    /**
     * The single running walk timer, or null when no walk is running. Starting a walk or removing
     * bodies cancels it first.
     */
    private BukkitTask walkTask;
    /**
     * Running body number, bumped once per requested body and never reset by `remove`. Numbers
     * therefore keep climbing across spawns. The number drives the palette color, the roman
     * numeral and the `DevEcho` id.
     */
    private int counter;

    public BodyDev(EcosPlugin plugin) { this.plugin = plugin; }

    /** A dev body: the handle plus its number, spawn spot, color and owner name. */
    private record DevBody(int number, EchoBody body, Location origin, TextColor color, String owner) {}

    @Override public String module() { return "body"; }
    @Override public String owner() { return "A2"; }

    @Override
    public List<String> usage() {
        // One entry per help line. The `complete` method below offers a narrower set of words.
        return List.of(
                "body info | list | selftest [mannequin|armor-stand]",
                "body spawn [count] [mannequin|armor-stand] [@player]  (staggered queue)",
                "body walk [ticks] | pose <standing|sneaking|swimming|gliding> | swing [main|off] | hurt",
                "body equip <hand|offhand|head|chest|legs|feet> <material|air> | look <glow|frozen|description> <on|off> | look name <text>",
                "body hide|show <player> | fx <appear|dissolve|paradox|shatter|frozen|swing> | omen|trail <player> | remove",
                "body echo [playing|frozen|dead] [team] (look from the appearance service) | play <spawn|fade|paradox|killed> | glow <player>",
                "body route <player> [ticks] (route map of the plan time) | prefs <player> <key> <true|false>");
    }

    @Override
    public void run(CommandSender sender, String[] args) {
        // No argument means `info`. The root locale keeps lowercasing independent of the server's
        // language.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        // Null when the bodies service is some other implementation. Each helper that needs the
        // concrete type checks for null itself.
        EchoBodiesImpl impl = plugin.bodies() instanceof EchoBodiesImpl b ? b : null;
        switch (sub) {
            case "info" -> info(sender, impl);
            case "list" -> list(sender);
            case "spawn" -> spawn(sender, args, impl);
            // Defaults to 100 ticks, both when no tick count is given and when it does not parse
            // as a number.
            case "walk" -> walk(sender, args.length > 1 ? parseInt(args[1], 100) : 100);
            case "pose" -> {
                // Unknown pose names silently fall back to `STANDING` instead of reporting an
                // error.
                EchoPose pose = args.length > 1 ? enumValue(EchoPose.class, args[1], EchoPose.STANDING)
                        : EchoPose.STANDING;
                for (DevBody db : bodies) db.body().pose(pose);
                DevCommands.out(sender, "pose", pose, "bodies", bodies.size());
            }
            case "swing" -> {
                Hand hand = args.length > 1 ? enumValue(Hand.class, args[1], Hand.MAIN) : Hand.MAIN;
                for (DevBody db : bodies) db.body().swing(hand);
                // `extraEffect` is true only with `EchoBodiesImpl` when it reports that mannequin
                // arm swings are not visible.
                DevCommands.out(sender, "swing", hand, "bodies", bodies.size(),
                        "extraEffect", impl != null && !impl.mannequinSwingVisible());
            }
            case "hurt" -> {
                // Plays the hurt reaction with a zero amount on every dev body.
                for (DevBody db : bodies) db.body().hurt(0f);
                DevCommands.out(sender, "hurt", bodies.size());
            }
            case "equip" -> equip(sender, args);
            case "look" -> look(sender, args);
            case "hide", "show" -> {
                // Needs an exact, online player name; otherwise the command reports an error and
                // changes nothing.
                Player who = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
                if (who == null) { DevCommands.out(sender, "error", "player not found"); return; }
                boolean visible = sub.equals("show");
                for (DevBody db : bodies) db.body().setVisibleTo(who, visible);
                DevCommands.out(sender, sub, who.getName(), "bodies", bodies.size());
            }
            case "fx" -> fx(sender, args, impl);
            case "echo" -> echoLook(sender, args);
            case "play" -> play(sender, args);
            case "glow" -> glow(sender, args);
            case "route" -> route(sender, args);
            case "prefs" -> {
                // All four arguments are required. The key and value go to the settings store as
                // raw strings, without any checking here.
                Player who = args.length > 3 ? Bukkit.getPlayerExact(args[1]) : null;
                if (who == null) {
                    DevCommands.out(sender, "error", "usage: body prefs <player> <colorblind|reduce-particles|reduce-flashing|omen> <true|false>");
                    return;
                }
                plugin.settings().set(who.getUniqueId(), args[2], args[3]);
                DevCommands.out(sender, "prefs", who.getName(), args[2], args[3]);
            }
            case "omen", "trail" -> particles(sender, sub, args);
            case "remove" -> {
                int removed = removeAll();
                // `removed` counts only bodies that were spawned; `live` is the implementation's
                // own count after removal, or `?` without it.
                DevCommands.out(sender, "removed", removed, "live", impl == null ? "?" : impl.liveBodies().size());
            }
            case "selftest" -> {
                if (impl == null) { DevCommands.out(sender, "error", "bodies module is not EchoBodiesImpl"); return; }
                // With no kind given, the test uses the implementation's active factory.
                String kind = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : impl.activeFactory();
                Location where = origin(sender, args);
                long start = System.nanoTime();
                // The test runs 3 blocks along +z from the origin, on a clone, so the origin
                // itself is not shifted. The reported time covers only `devTest`, in milliseconds
                // with two decimals.
                String problem = impl.devTest(kind, where == null ? null : where.clone().add(0, 0, 3));
                DevCommands.out(sender, "selftest", kind, "ok", problem == null,
                        "problem", problem == null ? "-" : problem,
                        "ms", String.format(Locale.ROOT, "%.2f", (System.nanoTime() - start) / 1_000_000.0));
            }
            // Any unknown subcommand falls back to the status output.
            default -> info(sender, impl);
        }
    }

    private void info(CommandSender sender, EchoBodiesImpl impl) {
        if (impl == null) {
            // Without `EchoBodiesImpl`, the output only names the implementation class.
            DevCommands.out(sender, "module", module(), "owner", owner(),
                    "impl", plugin.bodies().getClass().getName());
            return;
        }
        // Reports glow-team and tracking counts for `EchoAppearanceImpl`, and just the class name
        // for any other appearance service.
        String app = plugin.appearance() instanceof EchoAppearanceImpl a
                ? "glowEntries=" + a.glowTeams().size() + ",tracked=" + a.trackedEchoes()
                : plugin.appearance().getClass().getSimpleName();
        DevCommands.out(sender, "module", module(), "owner", owner(),
                "impl", impl.getClass().getSimpleName(),
                "active", impl.activeFactory(),
                "selftest", impl.selfTestResult(),
                "version", plugin.platform().minecraftVersion(),
                "armSwingVisible", impl.mannequinSwingVisible(),
                "live", impl.liveBodies().size(),
                "devBodies", bodies.size(),
                "queue", impl.pendingSpawns(),
                "spawnsPerTick", impl.spawnsPerTick(),
                "lastBatch", impl.queueStats(),
                "clock", impl.clock().running(),
                "appearance", app);
    }

    /**
     * Arguments are read in order. Tokens starting with `@` are skipped, all-digit tokens set the
     * count clamped to 1..200, and anything else sets the kind, the last one winning. For example,
     * `spawn 500 mannequin` gives 200 mannequins, and `spawn 0` gives one body.
     */
    private void spawn(CommandSender sender, String[] a, EchoBodiesImpl impl) {
        int count = 1;
        String kind = null;
        for (int i = 1; i < a.length; i++) {
            if (a[i].startsWith("@")) continue;
            if (a[i].matches("\\d+")) count = Math.max(1, Math.min(200, Integer.parseInt(a[i])));
            else kind = a[i].toLowerCase(Locale.ROOT);
        }
        Location origin = origin(sender, a);
        if (origin == null) { DevCommands.out(sender, "error", "no location (no player online and no world)"); return; }
        // The same player lookup feeds `origin`, so bodies spawn near the player whose skin they
        // capture.
        Player skin = skinPlayer(sender, a);
        SkinRef skinRef = skin == null ? null : plugin.bodies().captureSkin(skin);
        String owner = skin == null ? "Dev" : skin.getName();

        // Bodies fan out in front of the CAMERA (origin + 2.5 forward, ±1.2/slot
        // sideways) facing back at it, so they never spawn inside it and
        // stay in view right where the command was run.
        float yaw = origin.getYaw();
        double rad = Math.toRadians(yaw);
        // For yaw 0 the forward vector is (0, 1), along +z. For yaw 90 it is (-1, 0), along -x.
        double fx = -Math.sin(rad), fz = Math.cos(rad); // the camera's forward
        // The sideways vector is the forward vector turned a quarter turn, (-fz, fx). For yaw 0 it
        // is (-1, 0).
        double rx = -fz, rz = fx;                       // the camera's right

        // One-element arrays let every callback of this one command update and read the same
        // counters and start tick.
        int[] done = {0, 0}; // ok, failed -- reported once every body landed
        long[] start = {plugin.platform().currentTick()};
        int total = count;
        String bodyKind = kind;
        for (int i = 0; i < count; i++) {
            final int n = ++counter;
            // Centers the row on the forward point. With count 3, the offsets are -1.2, 0 and 1.2.
            // With count 2, they are -0.6 and 0.6.
            final double spread = (i - (count - 1) / 2.0) * 1.2;
            Location spot = origin.clone().add(fx * 2.5 + rx * spread, 0, fz * 2.5 + rz * spread);
            // Turning 180 degrees from the camera yaw makes the body face back at the camera.
            spot.setYaw(yaw + 180f);
            spot.setPitch(0f);
            // Keep every spawn spot's chunk loaded until the dev bodies are removed.
            Chunk chunk = spot.getChunk();
            // The chunk is recorded only when the ticket call reports success, so `removeAll`
            // releases only tickets this command added.
            if (!tickets.contains(chunk) && chunk.addPluginChunkTicket(plugin)) tickets.add(chunk);

            // The color depends only on the body number, so a body keeps the same color whenever
            // its default look is rebuilt.
            TextColor tone = EchoPalette.defaults().color(n, false);
            EchoLook look = new EchoLook(
                    Msg.color(EchoPalette.legacyCode(tone) + "Echo " + EchoPalette.roman(n) + " &7· &f" + owner),
                    Msg.color("&7dev body #" + n), tone, true, false);
            // Each body gets a fresh random id. The skin player's id and captured skin are null
            // when no player is found.
            EchoBodySpec spec = new EchoBodySpec(UUID.randomUUID(),
                    skin == null ? null : skin.getUniqueId(), skinRef, spot.getWorld(), look);
            // An explicit kind is used only with `EchoBodiesImpl`; the plain service always
            // creates its default kind.
            EchoBody body = impl != null && kind != null ? impl.create(kind, spec) : plugin.bodies().create(spec);
            // The record is added before spawning, so the other subcommands already see it while
            // the entity is still missing.
            DevBody record = new DevBody(n, body, spot.clone(), tone, owner);
            bodies.add(record);

            // Runs after every outcome but prints only once successes plus failures reach the
            // requested total, that is, after the last body settles.
            Runnable report = () -> {
                if (done[0] + done[1] != total) return;
                DevCommands.out(sender, "spawned", done[0], "failed", done[1],
                        "ticks", plugin.platform().currentTick() - start[0],
                        "kind", bodyKind == null ? plugin.bodies().activeFactory() : bodyKind,
                        "maxPerTick", impl == null ? "?" : impl.spawnsPerTick());
            };
            if (impl != null) {
                impl.spawnStaggered(body, spot, ok -> {
                    if (ok) {
                        done[0]++;
                        DevCommands.out(sender, "body", n,
                                "entity", body.entity().getUniqueId(),
                                "type", body.entity().getType().name().toLowerCase(Locale.ROOT),
                                "tick", plugin.platform().currentTick() - start[0]);
                    } else {
                        done[1]++;
                        // A failed body leaves the list, but its number stays used, so later
                        // numbering has a gap.
                        bodies.remove(record);
                    }
                    report.run();
                });
            } else {
                // Without EchoBodiesImpl there is no staggered queue: spawn inline.
                if (body.spawn(spot)) done[0]++; else done[1]++;
                report.run();
            }
        }
    }

    /**
     * Prints one line of live entity state per dev body, then the total. A body with no entity yet
     * is reported as not spawned.
     */
    private void list(CommandSender sender) {
        for (DevBody db : bodies) {
            Entity entity = db.body().entity();
            if (entity == null) { DevCommands.out(sender, "body", db.number(), "spawned", false); continue; }
            Location l = entity.getLocation();
            Component name = plugin.platform().customName(entity);
            // The description is not read back from the entity.
            String description = "n/a";
            LivingEntity living = entity instanceof LivingEntity le ? le : null;
            // Equipment can be null, so the main hand is read only when it exists; otherwise it is
            // reported as air.
            ItemStack hand = living != null && living.getEquipment() != null
                    ? living.getEquipment().getItemInMainHand() : null;
            // The yaw, position and body yaw are formatted to two decimals. `immovable` applies
            // only to mannequins. `state` comes from `BodyInspect`, not from the entity.
            DevCommands.out(sender, "body", db.number(),
                    "type", entity.getType().name().toLowerCase(Locale.ROOT),
                    "x", round(l.getX()), "y", round(l.getY()), "z", round(l.getZ()),
                    "yaw", round(l.getYaw()),
                    "bodyYaw", living == null ? "n/a" : round(plugin.platform().bodyYaw(living)),
                    "pose", entity.getPose(),
                    "glowing", entity.isGlowing(),
                    "persistent", entity.isPersistent(),
                    "gravity", entity.hasGravity(),
                    "collidable", living != null && living.isCollidable(),
                    "silent", entity.isSilent(),
                    "tagged", plugin.bodies().isEchoEntity(entity),
                    "immovable", entity instanceof Mannequin m ? m.isImmovable() : "n/a",
                    "hand", hand == null ? "air" : hand.getType().name().toLowerCase(Locale.ROOT),
                    "name", name == null ? "" : PLAIN.serialize(name),
                    "description", description,
                    "state", BodyInspect.describe(db.body()));
        }
        // The total counts list entries, including bodies whose entity is missing.
        DevCommands.out(sender, "devBodies", bodies.size());
    }

    /**
     * A running walk is cancelled before the empty check, so a walk with no bodies still stops any
     * earlier walk.
     */
    private void walk(CommandSender sender, int ticks) {
        if (walkTask != null) walkTask.cancel();
        if (bodies.isEmpty()) { DevCommands.out(sender, "error", "no dev bodies (body spawn first)"); return; }
        int[] t = {0};
        double[] travelled = {0};
        long[] nanos = {0};
        // The task first runs one tick after scheduling and then runs every tick. Each run moves
        // every dev body once, and `t` counts the runs.
        walkTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long begin = System.nanoTime();
            for (DevBody db : bodies) {
                Entity e = db.body().entity();
                Location before = e == null ? null : e.getLocation();
                // A 2-block circle around the spawn spot, one revolution per 80 ticks, staggered per body.
                double a = (t[0] + db.number() * 7) * 0.07853981633974483;
                double x = db.origin().getX() + Math.cos(a) * 2.0;
                double z = db.origin().getZ() + Math.sin(a) * 2.0;
                // The yaw is the circle angle in degrees, so the body's facing turns with its
                // place on the circle.
                float yaw = (float) Math.toDegrees(a);
                db.body().moveTo(x, db.origin().getY(), z, yaw, 0f, false);
                // Distance is measured from the entity position before and after the move. Bodies
                // without an entity, or whose entity is no longer valid, add nothing.
                if (before != null && e.isValid()) travelled[0] += before.distance(e.getLocation());
            }
            nanos[0] += System.nanoTime() - begin;
            // After the requested number of runs, the task cancels itself and prints the total
            // distance. The average time per tick is the summed nanoseconds divided by 1e6 and by
            // `ticks`.
            if (++t[0] >= ticks) {
                walkTask.cancel();
                walkTask = null;
                DevCommands.out(sender, "walk", "done", "ticks", ticks, "bodies", bodies.size(),
                        "blocksMoved", round(travelled[0]),
                        "msPerTick", String.format(Locale.ROOT, "%.3f", nanos[0] / 1_000_000.0 / ticks));
            }
        }, 1L, 1L);
        DevCommands.out(sender, "walk", "started", "ticks", ticks, "bodies", bodies.size());
    }

    /**
     * Applies one item, or an empty slot, to the same equipment slot of every dev body.
     */
    private void equip(CommandSender sender, String[] a) {
        if (a.length < 3) { DevCommands.out(sender, "error", "usage: body equip <slot> <material|air>"); return; }
        EquipmentSlot slot = switch (a[1].toLowerCase(Locale.ROOT)) {
            case "hand", "mainhand" -> EquipmentSlot.HAND;
            case "offhand", "off" -> EquipmentSlot.OFF_HAND;
            case "head" -> EquipmentSlot.HEAD;
            case "chest" -> EquipmentSlot.CHEST;
            case "legs" -> EquipmentSlot.LEGS;
            case "feet" -> EquipmentSlot.FEET;
            default -> null;
        };
        // The material name goes through Bukkit's own matching. A bad slot and a bad material give
        // the same error.
        Material material = Material.matchMaterial(a[2]);
        if (slot == null || material == null) {
            DevCommands.out(sender, "error", "unknown slot or material");
            return;
        }
        // Air maps to a null item, which empties the slot instead of equipping an air stack.
        ItemStack item = material.isAir() ? null : new ItemStack(material);
        for (DevBody db : bodies) db.body().equip(slot, item);
        DevCommands.out(sender, "equip", slot, "item", material.name().toLowerCase(Locale.ROOT), "bodies", bodies.size());
    }

    private void look(CommandSender sender, String[] a) {
        // "look name <text>" takes a sentence; everything else takes a flag.
        if (a.length < 3) { DevCommands.out(sender, "error", "usage: body look <glow|frozen|description> <on|off> | look name <text>"); return; }
        String what = a[1].toLowerCase(Locale.ROOT);
        // Only `on` or `true` count as on; any other word means off.
        boolean on = a[2].equalsIgnoreCase("on") || a[2].equalsIgnoreCase("true");
        // Joins every word from the third argument onward. For flag forms this is just the flag
        // word, which is also what the output reports as the value.
        String text = String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length));
        for (DevBody db : bodies) {
            EchoLook current = BodyInspect.look(db.body());
            // Bodies whose current look cannot be read are skipped and keep their look.
            if (current == null) continue;
            String roman = EchoPalette.roman(db.number());
            EchoLook next = switch (what) {
                case "name" -> new EchoLook(Msg.color(text), current.description(), current.color(),
                        current.glow(), current.frozen());
                case "glow" -> new EchoLook(current.name(), current.description(), current.color(),
                        on, current.frozen());
                // Frozen-on builds a dark, struck-through name and the palette's `FROZEN` color.
                // Frozen-off rebuilds the spawn-time name and description from the stored color
                // and owner, so any custom name set earlier is lost.
                case "frozen" -> on
                        ? new EchoLook(Msg.color("&8Echo &m" + roman + "&r &8· &7" + db.owner()),
                                Msg.color("&8frozen (dev)"), EchoPalette.FROZEN, current.glow(), true)
                        : new EchoLook(Msg.color(EchoPalette.legacyCode(db.color()) + "Echo " + roman + " &7· &f" + db.owner()),
                                Msg.color("&7dev body #" + db.number()), db.color(), current.glow(), false);
                case "description" -> new EchoLook(current.name(),
                        on ? Msg.color("&7dev body #" + db.number()) : null,
                        current.color(), current.glow(), current.frozen());
                // An unknown look option reapplies the current look unchanged.
                default -> current;
            };
            db.body().look(next);
        }
        DevCommands.out(sender, "look", what, "value", text, "bodies", bodies.size());
    }

    /**
     * Plays one raw effect at each dev body's current entity position. With no argument, the
     * effect is `appear`.
     */
    private void fx(CommandSender sender, String[] a, EchoBodiesImpl impl) {
        if (impl == null || bodies.isEmpty()) {
            DevCommands.out(sender, "error", "needs EchoBodiesImpl and a dev body (body spawn first)");
            return;
        }
        String effect = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "appear";
        EchoFx fx = impl.fx();
        int played = 0;
        for (DevBody db : bodies) {
            Entity e = db.body().entity();
            // Bodies that have no entity yet are skipped and not counted.
            if (e == null) continue;
            Location l = e.getLocation();
            switch (effect) {
                case "appear", "spawn" -> fx.appear(l, true);
                case "dissolve", "fade" -> fx.dissolve(l, true);
                case "paradox" -> fx.paradox(l);
                case "shatter", "kill" -> fx.shatter(l);
                case "frozen" -> fx.frozenPuff(l);
                case "swing" -> fx.swing((LivingEntity) e, Hand.MAIN, db.color());
                // An unknown effect stops at the first body that has an entity, before anything
                // plays. If no body has an entity, the loop never reaches this branch and reports
                // zero.
                default -> {
                    DevCommands.out(sender, "error", "unknown effect " + effect);
                    return;
                }
            }
            // Counts the bodies that actually played the effect.
            played++;
        }
        DevCommands.out(sender, "fx", effect, "bodies", played);
    }

    /** A stand-in recording for the route map: an outward spiral. */
    private static final class DevRecording implements com.jaldevik.ecos.record.Recording {

        /**
         * Each dev recording is owned by the route viewer, with their id and name.
         */
        private final UUID owner;
        private final String ownerName;
        /**
         * Frame count; `frame` uses it to scale the spiral radius.
         */
        private final int length;

        DevRecording(UUID owner, String ownerName, int length) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.length = length;
        }

        /**
         * The id depends only on the length, so every dev recording of one `route` call shares the
         * same id.
         */
        @Override public UUID id() { return new UUID(2L, length); }
        @Override public UUID owner() { return owner; }
        @Override public String ownerName() { return ownerName; }
        /**
         * Every dev recording reports round 1.
         */
        @Override public int round() { return 1; }
        @Override public int length() { return length; }

        @Override
        public com.jaldevik.ecos.record.Frame frame(int index) {
            // The angle grows by a fixed step per frame.
            double angle = index * 0.06283185307179587;
            // The radius grows linearly from 1.0 at frame 0 to 4.0 at the last index. With length
            // 800, frame 400 gives 1 + 3 * 400 / 800 = 2.5. `max(1, length)` keeps a zero length
            // from dividing by zero.
            double radius = 1.0 + 3.0 * index / Math.max(1, length);
            // Only x and z vary; height, rotation and the two trailing fields are all zero.
            return new com.jaldevik.ecos.record.Frame(
                (float) (Math.cos(angle) * radius), 0f, (float) (Math.sin(angle) * radius), 0f, 0f, 0, 0);
        }

        @Override
        public java.util.List<com.jaldevik.ecos.record.RecordedAction> actionsAt(int tick) {
            // No recorded actions at any tick.
            return java.util.List.of();
        }

        @Override
        public java.util.List<com.jaldevik.ecos.record.RecordedAction> actions() {
            // The full action list is empty, matching `actionsAt`.
            return java.util.List.of();
        }

        @Override
        public org.bukkit.inventory.ItemStack item(int slot) {
            // Every slot reads back as an air stack.
            return new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR);
        }

        @Override
        public com.jaldevik.ecos.body.SkinRef skin() {
            // No stored skin.
            return null;
        }

        /**
         * Reports no memory use.
         */
        @Override public long memoryBytes() { return 0; }
    }

    /**
     * Draws the appearance service's route map for one viewer. The viewer is the named player, or
     * the sender when no name is given.
     */
    private void route(CommandSender sender, String[] a) {
        Player viewer = a.length > 1 ? Bukkit.getPlayerExact(a[1])
                : (sender instanceof Player p ? p : null);
        // The pattern binding supplies `impl` for the drawing call below; any missing requirement
        // reports one shared error.
        if (viewer == null || bodies.isEmpty() || !(plugin.appearance() instanceof EchoAppearanceImpl impl)) {
            DevCommands.out(sender, "error", "needs a player, a dev body and EchoAppearanceImpl");
            return;
        }
        // Defaults to 800 ticks. Values below 1 are raised to 1, and text that does not parse
        // falls back to 800.
        int ticks = a.length > 2 ? Math.max(1, parseInt(a[2], 800)) : 800;
        java.util.List<Echo> echoes = new java.util.ArrayList<>();
        for (DevBody db : bodies) {
            // Each dev body becomes a waiting echo with no team, and each gets its own spiral
            // recording of the chosen length.
            echoes.add(new DevEcho(db, EchoStatus.WAITING, null,
                    new DevRecording(viewer.getUniqueId(), viewer.getName(), ticks)));
        }
        // Route points are placed relative to the first dev body's spawn spot.
        Location eyes = bodies.get(0).origin();
        // Viewer preferences come from the same settings store that `body prefs` writes, so
        // toggling `reduce-particles` there shows up here.
        com.jaldevik.ecos.body.ViewerPrefs prefs =
                com.jaldevik.ecos.body.ViewerPrefs.of(plugin.settings(), viewer);
        // The callback turns each relative route offset into a world location around the first
        // body's spawn spot. The returned particle count is printed.
        int drawn = impl.drawRouteMap(viewer, prefs, echoes,
                (dx, dy, dz) -> new Location(eyes.getWorld(),
                        eyes.getX() + dx, eyes.getY() + dy, eyes.getZ() + dz));
        // The reported budget is a fixed 200 written here, not read from the implementation.
        DevCommands.out(sender, "route", viewer.getName(), "echoes", echoes.size(),
                "particles", drawn, "budget", 200,
                "reduceParticles", prefs.reduceParticles());
    }

    /** A dev echo handle for the appearance calls. */
    private final class DevEcho implements Echo {

        /**
         * The wrapped dev body, which supplies identity, owner name and the body handle.
         */
        private final DevBody dev;
        /**
         * A fixed status chosen by the caller; it never changes during the echo's life.
         */
        private final EchoStatus status;
        /**
         * Team name as passed in, null when none was given.
         */
        private final String team;
        private final com.jaldevik.ecos.record.Recording recording;

        /**
         * Used by `echo`, `play` and other calls that need no recording; `recording()` then
         * returns null.
         */
        DevEcho(DevBody dev, EchoStatus status, String team) {
            this(dev, status, team, null);
        }

        DevEcho(DevBody dev, EchoStatus status, String team,
                com.jaldevik.ecos.record.Recording recording) {
            this.dev = dev;
            this.status = status;
            this.team = team;
            this.recording = recording;
        }

        /**
         * Built from the body number, so each dev body gets a distinct id. Its high bits differ
         * from those of `DevRecording` ids.
         */
        @Override public UUID id() { return new UUID(0, dev.number()); }
        @Override public UUID owner() {
            // The owner is looked up by exact name. The default owner `Dev` resolves only if a
            // player with that name is online.
            Player p = Bukkit.getPlayerExact(dev.owner());
            // A fixed stand-in identity when the owner is not online.
            return p == null ? new UUID(1, 1) : p.getUniqueId();
        }
        @Override public String ownerName() { return dev.owner(); }
        @Override public int index() { return dev.number(); }
        @Override public com.jaldevik.ecos.record.Recording recording() { return recording; }
        @Override public EchoStatus status() { return status; }
        @Override public EchoBody body() { return dev.body(); }
        /**
         * A fixed health of 8 for every dev echo.
         */
        @Override public double health() { return 8; }
        @Override public String team() { return team; }
        /**
         * No current frame, since dev echoes do not replay.
         */
        @Override public com.jaldevik.ecos.record.Frame currentFrame() { return null; }
        /**
         * Counts as active only while `PLAYING` or `FROZEN`, so waiting and dead echoes are not.
         */
        @Override public boolean activeActor() {
            return status == EchoStatus.PLAYING || status == EchoStatus.FROZEN;
        }
        @Override public org.bukkit.util.BoundingBox box() {
            org.bukkit.entity.Entity e = dev.body().entity();
            // Falls back to an empty box while the body has no entity.
            return e == null ? new org.bukkit.util.BoundingBox() : e.getBoundingBox();
        }
    }

    /**
     * Scans every argument, the subcommand word included, in order; the first `frozen` or `dead`
     * token wins. For example, `echo dead frozen` gives `DEAD`. Without either token the status is
     * `PLAYING`, so `playing` needs no special handling.
     */
    private EchoStatus devStatus(String[] a) {
        for (String arg : a) {
            if (arg.equalsIgnoreCase("frozen")) return EchoStatus.FROZEN;
            if (arg.equalsIgnoreCase("dead")) return EchoStatus.DEAD;
        }
        return EchoStatus.PLAYING;
    }

    /**
     * Accepts only `red` or `blue`, lowercased; any other team word is ignored and gives null.
     */
    private static String devTeam(String[] a) {
        for (String arg : a) if (arg.equalsIgnoreCase("red") || arg.equalsIgnoreCase("blue")) return arg.toLowerCase(Locale.ROOT);
        return null;
    }

    /** {@code body echo [playing|frozen|dead] [team]} -- the look the appearance
     *  service derives for a dev echo with that status and team. */
    private void echoLook(CommandSender sender, String[] a) {
        // Status and team come from the same arguments, so `echo frozen red` sets both.
        EchoStatus status = devStatus(a);
        String team = devTeam(a);
        for (DevBody db : bodies) {
            // The look from the appearance service is applied to the body and then printed. A null
            // description prints as `(none)`.
            EchoLook look = plugin.appearance().lookFor(new DevEcho(db, status, team));
            db.body().look(look);
            DevCommands.out(sender, "echo", db.number(), "status", status,
                    "name", PLAIN.serialize(look.name()),
                    "description", look.description() == null ? "(none)" : PLAIN.serialize(look.description()),
                    "color", look.color().asHexString(),
                    "glow", look.glow(), "frozen", look.frozen());
        }
    }

    /**
     * The effect name also picks the echo status: `paradox` uses `FROZEN`, `killed` uses `DEAD`,
     * and anything else uses `PLAYING`. Unknown names play the spawn effect.
     */
    private void play(CommandSender sender, String[] a) {
        String fx = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "spawn";
        for (DevBody db : bodies) {
            DevEcho echo = new DevEcho(db,
                    fx.equals("paradox") ? EchoStatus.FROZEN : fx.equals("killed") ? EchoStatus.DEAD : EchoStatus.PLAYING,
                    devTeam(a));
            switch (fx) {
                case "fade" -> plugin.appearance().playFade(echo);
                case "paradox" -> plugin.appearance().playParadox(echo, com.jaldevik.ecos.replay.ParadoxKind.BLOCKED);
                case "killed" -> plugin.appearance().playParadox(echo, com.jaldevik.ecos.replay.ParadoxKind.KILLED);
                default -> plugin.appearance().playSpawn(echo);
            }
        }
        DevCommands.out(sender, "play", fx, "bodies", bodies.size());
    }

    /** {@code body glow <player>} -- put every dev body on that player's private
     *  glow team colored like its body, and report the resulting team entry. */
    private void glow(CommandSender sender, String[] a) {
        // Same viewer rule as `route`: the named player, or the sender when no name is given.
        Player viewer = a.length > 1 ? Bukkit.getPlayerExact(a[1])
                : (sender instanceof Player p ? p : null);
        if (viewer == null || !(plugin.appearance() instanceof EchoAppearanceImpl impl)) {
            DevCommands.out(sender, "error", "needs a player and EchoAppearanceImpl");
            return;
        }
        for (DevBody db : bodies) {
            Entity e = db.body().entity();
            if (e == null) continue;
            // Glow entries are keyed by entity id, so bodies without an entity are skipped above.
            impl.glowTeams().set(viewer, e.getUniqueId(), EchoPalette.glowColor(db.color()));
            // Reads the entry back from the viewer's own scoreboard, using the id string, to show
            // which team and color the entry ended up with.
            Team team = viewer.getScoreboard().getEntryTeam(e.getUniqueId().toString());
            DevCommands.out(sender, "glow", db.number(), "viewer", viewer.getName(),
                    "team", team == null ? "none" : team.getName(),
                    "color", team == null || plugin.platform().color(team) == null
                            ? "none" : plugin.platform().color(team).toString());
        }
    }

    /** {@code body omen|trail <player>} -- raw {@link EchoFx} omen ring or trail
     *  particles for each dev body, shown to that player. */
    private void particles(CommandSender sender, String mode, String[] a) {
        // Same viewer rule as `route` and `glow`.
        Player viewer = a.length > 1 ? Bukkit.getPlayerExact(a[1])
                : (sender instanceof Player p ? p : null);
        if (viewer == null || bodies.isEmpty()) {
            DevCommands.out(sender, "error", "needs a player and a dev body");
            return;
        }
        int count = 0;
        for (DevBody db : bodies) {
            Entity e = db.body().entity();
            if (e == null) continue;
            if (mode.equals("trail")) {
                // The reported count adds 2 per body, matching the count passed to the trail call.
                com.jaldevik.ecos.body.EchoFx.trail(viewer, e.getLocation(), db.color(), 0.7f, 2);
                count += 2;
            } else {
                java.util.List<Location> cue = new java.util.ArrayList<>();
                // Twelve points on a 2-block circle around the body's spawn spot, raised 0.15
                // above it. The ring follows the spawn spot, not the body's current position.
                for (int i = 1; i <= 12; i++) {
                    double angle = i * 0.39269908169872414;
                    cue.add(db.origin().clone().add(Math.cos(angle) * 2.0, 0.15, Math.sin(angle) * 2.0));
                }
                com.jaldevik.ecos.body.EchoFx.omen(viewer, cue, db.color(), 0.5f);
                count += cue.size();
            }
        }
        DevCommands.out(sender, mode, viewer.getName(), "particles", count);
    }

    /**
     * Removes every dev body and returns how many of them had been spawned.
     */
    private int removeAll() {
        if (walkTask != null) { walkTask.cancel(); walkTask = null; }
        int removed = 0;
        for (DevBody db : bodies) {
            // Only spawned bodies are counted, but `remove` is called on every body, including
            // those still waiting in the spawn queue.
            if (db.body().isSpawned()) removed++;
            db.body().remove();
        }
        bodies.clear();
        // Releases the chunk tickets that `spawn` added, so those chunks can unload again.
        for (Chunk chunk : tickets) chunk.removePluginChunkTicket(plugin);
        tickets.clear();
        return removed;
    }

    /** An explicit {@code @player} argument, the sender when they are a player,
     *  or any online player (console runs). */
    private static Player skinPlayer(CommandSender sender, String[] a) {
        // A bare `@`, or a name that is not online, is passed over, and the search continues with
        // later arguments.
        for (String arg : a) {
            if (arg.startsWith("@") && arg.length() > 1) {
                Player named = Bukkit.getPlayerExact(arg.substring(1));
                if (named != null) return named;
            }
        }
        if (sender instanceof Player p) return p;
        // On console runs, this picks whichever online player the collection returns first.
        return Bukkit.getOnlinePlayers().isEmpty() ? null : Bukkit.getOnlinePlayers().iterator().next();
    }

    /** Where dev bodies spawn from: the camera position (player location, else the
     *  spawn of the first world). Bodies come out in front of the camera, facing back at it. */
    private static Location origin(CommandSender sender, String[] a) {
        // Uses the same player choice as `skinPlayer`, so bodies spawn at the skin player's
        // location.
        Player who = skinPlayer(sender, a);
        if (who != null) return who.getLocation();
        org.bukkit.World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        // Null only when no world is loaded; `spawn` then reports an error.
        return world == null ? null : world.getSpawnLocation();
    }

    /**
     * Uppercases the input before the lookup, and falls back on unknown names instead of throwing.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String input, E fallback) {
        try { return Enum.valueOf(type, input.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * Returns the fallback instead of throwing on text that is not a number.
     */
    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Always two decimals with a dot, whatever the server locale.
     */
    private static String round(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Completes only the first two argument positions; deeper positions get no suggestions.
     */
    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return List.of("info", "list", "spawn", "walk", "pose", "swing", "hurt", "equip", "look",
                    "hide", "show", "fx", "omen", "trail", "remove", "selftest", "echo", "play", "glow", "route", "prefs");
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "pose" -> List.of("standing", "sneaking", "swimming", "gliding");
                case "swing" -> List.of("main", "off");
                case "equip" -> List.of("hand", "offhand", "head", "chest", "legs", "feet");
                case "look" -> List.of("glow", "frozen", "name", "description");
                case "fx" -> List.of("appear", "dissolve", "paradox", "shatter", "frozen", "swing");
                // Both `spawn` and `selftest` accept the same two body kinds.
                case "spawn", "selftest" -> List.of("mannequin", "armor-stand");
                case "echo" -> List.of("playing", "frozen", "dead", "red", "blue");
                case "play" -> List.of("spawn", "fade", "paradox", "killed");
                default -> List.of();
            };
        }
        return List.of();
    }
}
