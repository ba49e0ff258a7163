/*
 * Dresses replayed echo bodies: it repaints their names and descriptions, colors their glow
 * outlines for each viewer, and draws trails, omen paths and intro route maps, plus the one-off
 * spawn, fade and paradox effects. Each tick and intro tick runs every echo of a game through a
 * per-echo EchoState, keyed by echo id, which records the mode, round tick, last status, last
 * shown second, last sighting and entity id. That state decides when lookFor is called and when
 * GlowTeams is recolored. Palette and Settings come from readConfig, so start must run before any
 * ticks. Pruning and the two end-event handlers remove state entries and forget their glow
 * entries.
 */
package com.jaldevik.ecos.body;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.api.event.EcosEchoEndEvent;
import com.jaldevik.ecos.api.event.EcosGameEndEvent;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.game.Participant;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.record.Recording;
import com.jaldevik.ecos.region.ArenaRuntime;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.replay.ParadoxKind;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Per-tick dressing for replay bodies: names and descriptions, glow colors,
 * trails, omens and route maps, plus the spawn, fade and paradox effects.
 *
 * <p>Lifecycle: {@link #tick} walks the game's echoes each round tick;
 * {@link #tickIntro} does the same before the round starts and draws the
 * route map; {@link #playSpawn}, {@link #playFade} and {@link #playParadox}
 * fire the one-off effects.
 */
public final class EchoAppearanceImpl implements EchoAppearance, Listener {

    /** Ticks between omen points; also the smallest step of the route map. */
    static final int OMEN_STEP_TICKS = 5;
    /** Omen redraw cadence. */
    private static final int OMEN_REDRAW_TICKS = 10;
    /**
     * Glow is re-applied when the tick counter is a multiple of this, which is once a second at 20
     * ticks per second.
     */
    private static final int GLOW_REFRESH_TICKS = 20;
    /**
     * Frozen echoes puff only on round ticks that are multiples of this, and draw no trail or
     * omen.
     */
    private static final int FROZEN_PUFF_TICKS = 20;
    /** Prune cadence and idle eviction window. */
    private static final int PRUNE_AFTER_TICKS = 200;

    /**
     * Particle size for omen points; route-map points use the larger ROUTE_SIZE.
     */
    private static final float OMEN_SIZE = 0.5f;
    /** Expected trail particles before age decay. */
    private static final double TRAIL_BASE = 2.0;

    /**
     * Source of the config, messages, settings, body service and game list used throughout.
     */
    private final EcosPlugin plugin;
    /**
     * Per-viewer glow colors, keyed by entity id; every path that drops an echo also calls forget
     * on it.
     */
    private final GlowTeams glow = new GlowTeams();
    /**
     * Entries are created lazily by computeIfAbsent in tick, tickIntro and playSpawn, and removed
     * by prune, onEchoEnd and onGameEnd.
     */
    private final Map<UUID, EchoState> states = new HashMap<>();

    /**
     * Both fields are replaced whole by readConfig, so a reload swaps them in one step.
     */
    private EchoPalette palette = EchoPalette.defaults();
    private Settings settings = Settings.defaults();
    /**
     * Server tick of the last prune; it starts at 0, so the first prune runs once the server tick
     * reaches PRUNE_AFTER_TICKS.
     */
    private long lastPrune;

    /** Total route-map points per viewer, shared among the echoes drawn. */
    static final int ROUTE_BUDGET = 200;
    /**
     * Floor on each echo's share, so the total can exceed the budget: 40 echoes give 200/40 = 5,
     * raised to 8 each, which is 320 points.
     */
    static final int ROUTE_MIN_PER_ECHO = 8;
    private static final int ROUTE_REDRAW_TICKS = 10;
    private static final float ROUTE_SIZE = 0.6f;

    /**
     * Mutable bookkeeping for one echo, touched only by this class's tick, spawn and event
     * methods.
     */
    private static final class EchoState {
        /**
         * Game mode id copied on each tick; lookFor uses it to pick the modes.<id>.echo-glow key
         * and falls back to a guess while it is null.
         */
        String mode;
        /** Round tick at the last update. */
        int roundTick;
        /**
         * Compared each tick so a status change triggers a repaint and an immediate glow update.
         */
        EchoStatus lastStatus;
        /** Last painted seconds-left shown in the description; -1 = never painted. */
        int lastSecond = -1;
        /** Server tick at last sight; used for pruning. */
        long seen;
        /** Remembered for glow forget once the entity is gone. */
        UUID entityId;
    }

    /**
     * Does no work; start must be called to load the config and register the event handlers.
     */
    public EchoAppearanceImpl(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // The config is read first so the palette and settings exist before any event can reach
        // this listener.
        readConfig();
        GlowTeams.cleanMainScoreboard();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void reload() {
        // Only the config is re-read; existing states and glow entries stay, and new colors show
        // at the next repaint or glow refresh.
        readConfig();
    }

    @Override
    public void shutdown() {
        // Unregisters the handlers before clearing, so no end event can touch the emptied maps.
        HandlerList.unregisterAll(this);
        glow.clear();
        states.clear();
    }

    private void readConfig() {
        FileConfiguration config = plugin.getConfig();
        // Normal and colorblind palettes come from two string lists; viewers pick between them
        // through their colorBlind preference.
        palette = EchoPalette.parse(config.getStringList("echoes.colors"),
                config.getStringList("echoes.colorblind-colors"));
        // Normalizes the description mode, for example " Round " becomes "round"; any value other
        // than round or none falls back to time.
        String description = config.getString("echoes.description", "time")
                .trim().toLowerCase(Locale.ROOT);
        if (!description.equals("round") && !description.equals("none")) description = "time";
        // Clamps keep values usable: the trail interval is at least 1, so the modulo in tick never
        // divides by zero, and omen seconds stay within 0 to 10.
        settings = new Settings(
                description,
                config.getBoolean("echoes.trail.enabled", true),
                Math.max(1, config.getInt("echoes.trail.interval-ticks", 4)),
                (float) clamp(config.getDouble("echoes.trail.size", 0.7), 0.1, 4.0),
                clamp(config.getDouble("echoes.trail.fade-per-age", 0.8), 0.1, 1.0),
                Math.max(1.0, config.getDouble("echoes.trail.view-distance", 32.0)),
                (int) clamp(config.getInt("echoes.omen-seconds", 3), 0, 10),
                config.getBoolean("echoes.mirror-sound", true),
                config.getBoolean("echoes.spawn-effect", true),
                config.getBoolean("echoes.end-effect", true),
                config.getBoolean("paradox.flicker", true));
    }

    private static double clamp(double value, double min, double max) {
        // Bounds value to [min, max]; for example clamp(5.0, 0.1, 4.0) gives 4.0.
        return Math.max(min, Math.min(max, value));
    }

    public EchoPalette palette() {
        return palette;
    }

    public GlowTeams glowTeams() {
        return glow;
    }

    private EchoBodiesImpl bodies() {
        // Returns null when the body service is another implementation; callers then skip flicker
        // or build a fresh EchoFx.
        return plugin.bodies() instanceof EchoBodiesImpl impl ? impl : null;
    }

    private EchoFx fx() {
        EchoBodiesImpl impl = bodies();
        // The fallback creates a new EchoFx on every call instead of caching one.
        return impl == null ? new EchoFx(plugin) : impl.fx();
    }

    /**
     * A participant who is online, with resolved preferences and team; team is null outside team
     * play.
     */
    private record Viewer(Player player, ViewerPrefs prefs, String team) {}

    /** Online participants with their resolved prefs. */
    private List<Viewer> viewers(Game game) {
        // Skips participants with no player object or who are offline, so glow and omens never
        // target absent players.
        List<Viewer> viewers = new ArrayList<>();
        for (Participant participant : game.participants()) {
            Player player = participant.player();
            if (player != null && player.isOnline())
                viewers.add(new Viewer(player, ViewerPrefs.of(plugin.settings(), player),
                        participant.team()));
        }
        return viewers;
    }

    private static Location feet(Game game, Echo echo, Entity entity) {
        // Prefers the live entity's position; otherwise it maps the echo's current recorded frame
        // through the arena runtime, and returns null if neither is available.
        if (entity != null && entity.isValid()) return entity.getLocation();
        com.jaldevik.ecos.record.Frame frame = echo.currentFrame();
        ArenaRuntime runtime = game.runtime();
        return frame == null || runtime == null ? null
                : runtime.toWorld(frame.x(), frame.y(), frame.z(), frame.yaw(), frame.pitch());
    }

    @Override
    public EchoLook lookFor(Echo echo) {
        // Builds one look that all viewers share, so it uses the non-colorblind palette;
        // per-viewer colors come from glowColorFor and colorFor.
        EchoState state = states.get(echo.id());
        EchoStatus status = echo.status();
        boolean pvp = echo.team() != null;
        // Before the first tick fills state.mode, it guesses "war" for team echoes and "heist"
        // otherwise.
        String modeId = state != null && state.mode != null
                ? state.mode : (pvp ? "war" : "heist");

        boolean suppressed = status == EchoStatus.FROZEN;
        boolean ended = status == EchoStatus.FINISHED || status == EchoStatus.DEAD;
        // Ended echoes never glow; otherwise the mode's config key decides, defaulting to on only
        // for echoes without a team.
        boolean glowing = !ended && plugin.getConfig().getBoolean(
                "modes." + modeId + ".echo-glow", !pvp);

        TextColor team = pvp ? EchoPalette.teamColor(echo.team()) : null;
        // Color precedence is frozen over team color over the palette entry for the echo's index.
        TextColor color = suppressed ? EchoPalette.FROZEN
                : team != null ? team : palette.color(echo.index(), false);
        String roman = EchoPalette.roman(echo.index());
        String player = echo.ownerName() == null ? "" : echo.ownerName();
        String nameKey = suppressed ? "echo.name-frozen"
                : team != null ? "echo.name-team" : "echo.name";
        Msg msg = plugin.msg();
        Component name = Msg.color(msg.raw(nameKey,
                "color", EchoPalette.legacyCode(color), "roman", roman,
                "index", echo.index(), "player", player));

        // Stays null when the description mode is none and the echo is not frozen.
        Component description = null;
        if (suppressed) {
            description = Msg.color(msg.raw("echo.description-frozen",
                    "roman", roman, "round", echo.index()));
        } else if (!settings.description().equals("none")) {
            // With state missing, timeLeft counts from round tick 0, so the full recording length
            // is shown.
            int left = timeLeft(echo, state);
            description = Msg.color(msg.raw(
                    settings.description().equals("round") ? "echo.description-round"
                            : "echo.description-time",
                    "round", echo.index(), "roman", roman, "time", EchoPalette.clock(left)));
        }
        return new EchoLook(name, description, color, glowing, suppressed);
    }

    /**
     * Ticks remaining are the recording length minus the last seen round tick, floored at 0; for
     * example 600 - 130 = 470, and no recording gives 0.
     */
    private static int timeLeft(Echo echo, EchoState state) {
        Recording recording = echo.recording();
        if (recording == null) return 0;
        int roundTick = state == null ? 0 : state.roundTick;
        return Math.max(0, recording.length() - roundTick);
    }

    @Override
    public void tickIntro(com.jaldevik.ecos.game.Game game) {
        // Runs before the round starts, so round tick is pinned to 0 and nothing is drawn except
        // glow and route maps.
        Collection<Echo> echoes = game.echoes().echoes();
        if (echoes.isEmpty()) return;
        long now = Platform.get().currentTick();
        List<Viewer> viewers = viewers(game);
        // During the intro the glow cadence follows the server tick, because no round tick exists
        // yet.
        boolean refresh = now % GLOW_REFRESH_TICKS == 0;

        for (Echo echo : echoes) {
            EchoState state = states.computeIfAbsent(echo.id(), ignored -> new EchoState());
            state.mode = game.modeId();
            state.roundTick = 0;
            state.seen = now;
            EchoBody body = echo.body();
            Entity entity = body == null ? null : body.entity();
            if (entity != null) state.entityId = entity.getUniqueId();
            EchoStatus status = echo.status();
            // Repaint on first sight or a status change; glow refreshes once a second.
            boolean statusChanged = status != state.lastStatus || state.lastSecond < 0;
            if (body != null && statusChanged) body.look(lookFor(echo));
            state.lastStatus = status;
            // Seeds lastSecond with the full-length seconds, so tick's first comparison at round
            // tick 0 does not repaint unless the status changed.
            if (state.lastSecond < 0) state.lastSecond = settings.description().equals("time")
                    ? (timeLeft(echo, state) + 19) / 20 : 0;
            if (entity != null && (refresh || statusChanged)) applyGlow(viewers, echo, entity);
        }
        // Route map of each viewer's own echoes during the intro.
        if (now % OMEN_REDRAW_TICKS == 0 && routeMapOn(game)) {
            ArenaRuntime runtime = game.runtime();
            if (runtime == null) return;
            // Route points carry no facing, so yaw and pitch are fixed at 0.
            RouteMapper local = (x, y, z) -> runtime.toWorld(x, y, z, 0f, 0f);
            for (Viewer viewer : viewers) {
                List<Echo> owned = new ArrayList<>();
                for (Echo echo : echoes)
                    if (viewer.player().getUniqueId().equals(echo.owner())) owned.add(echo);
                drawRouteMap(viewer.player(), viewer.prefs(), owned, local);
            }
        }
    }

    /** The route map shows in heist mode only, unless turned off in the config. */
    private boolean routeMapOn(Game game) {
        return "heist".equals(game.modeId())
                && plugin.getConfig().getBoolean("echoes.route-map", true);
    }

    /**
     * Paint one viewer's route map from every given echo that is still going.
     * Each echo draws its share of {@link #ROUTE_BUDGET}. Returns the number
     * of points drawn.
     */
    public int drawRouteMap(Player viewer, ViewerPrefs prefs, List<? extends Echo> echoes,
            RouteMapper mapper) {
        // The share is divided by every echo passed in, including ones skipped below; 3 echoes
        // give 66 points each, whether or not one of them is dead.
        if (viewer == null || echoes.isEmpty() || !prefs.seesOmen()) return 0;
        int each = Math.max(ROUTE_MIN_PER_ECHO, ROUTE_BUDGET / echoes.size());
        int total = 0;
        for (Echo echo : echoes) {
            Recording recording = echo.recording();
            if (recording == null || recording.length() <= 0) continue;
            if (echo.status() == EchoStatus.DEAD || echo.status() == EchoStatus.FINISHED)
                continue; // the echo's run is over
            List<Location> path = new ArrayList<>();
            for (int tick : routeTicks(recording.length(), each)) {
                com.jaldevik.ecos.record.Frame frame = recording.frame(tick);
                if (frame == null) continue;
                // Points are lifted 0.15 above the recorded feet height; locations that map to
                // null are dropped.
                Location at = mapper.toWorld(frame.x(), frame.y() + 0.15f, frame.z());
                if (at != null) path.add(at);
            }
            EchoFx.omen(viewer, path,
                    colorFor(viewer, echo, prefs), ROUTE_SIZE);
            total += path.size();
        }
        return total;
    }

    /**
     * Which frame ticks a route map draws: one point at least every
     * {@link #OMEN_STEP_TICKS} ticks, capped by the budget — long runs stretch
     * the step rather than overdraw, and the last frame is always the last
     * point. Pure.
     */
    static int[] routeTicks(int frames, int budget) {
        // Example: frames 100, budget 66 gives step max(5, 165/66 = 2) = 5, twenty regular ticks 0
        // to 95, and the terminal 99. Frames 1000, budget 8 gives step 125 and seven regular ticks
        // 0 to 750 (cut from eight to leave room), plus 999.
        if (frames <= 0 || budget <= 0) return new int[0];
        int step = Math.max(OMEN_STEP_TICKS, (frames + budget - 1) / budget);
        int lastRegular = (frames - 1) / step + 1;
        boolean needLast = (frames - 1) % step != 0;
        // Gives up the last regular slot so the terminal frame still fits within the budget.
        if (needLast && lastRegular >= budget) lastRegular = budget - 1; // make room for the terminal
        int count = Math.min(budget, lastRegular + (needLast ? 1 : 0));
        int[] ticks = new int[count];
        for (int i = 0; i < lastRegular && i < ticks.length; i++) ticks[i] = i * step;
        if (needLast) ticks[ticks.length - 1] = frames - 1;
        return ticks;
    }

    @Override
    public void tick(Game game, int roundTick) {
        Collection<Echo> echoes = game.echoes().echoes();
        if (echoes.isEmpty()) return;
        long now = Platform.get().currentTick();
        List<Viewer> viewers = viewers(game);
        boolean refresh = roundTick % GLOW_REFRESH_TICKS == 0;
        // Trails draw only on round ticks that are multiples of the configured interval, which
        // readConfig keeps at 1 or more.
        boolean trail = settings.trail() && roundTick % settings.trailInterval() == 0;
        boolean omen = settings.omenSeconds() > 0 && roundTick % OMEN_REDRAW_TICKS == 0;

        for (Echo echo : echoes) {
            EchoState state = states.computeIfAbsent(echo.id(), ignored -> new EchoState());
            state.mode = game.modeId();
            state.roundTick = roundTick;
            state.seen = now;
            EchoBody body = echo.body();
            Entity entity = body == null ? null : body.entity();
            if (entity != null) state.entityId = entity.getUniqueId();
            EchoStatus status = echo.status();

            // Repaint the name and description when the status or the shown second changes.
            int secondsLeft = settings.description().equals("time")
                    ? (timeLeft(echo, state) + 19) / 20 : 0;
            boolean statusChanged = status != state.lastStatus;
            if (body != null && (statusChanged || secondsLeft != state.lastSecond))
                body.look(lookFor(echo));
            state.lastStatus = status;
            state.lastSecond = secondsLeft;

            // Ended echoes lose their glow entry only on the tick their status changes, since
            // lastStatus is already updated; later ticks just skip them.
            if (status == EchoStatus.FINISHED || status == EchoStatus.DEAD) {
                if (statusChanged && state.entityId != null) glow.forget(state.entityId);
                continue;
            }
            Location feet = feet(game, echo, entity);
            // Without a position, the glow, puff, trail and omen are all skipped for this tick.
            if (feet == null) continue;

            if (refresh || statusChanged) {
                // Glow refreshes once a second, and at once on a status change.
                if (entity != null) applyGlow(viewers, echo, entity);
            }

            if (status == EchoStatus.FROZEN) {
                if (roundTick % FROZEN_PUFF_TICKS == 0) fx().frozenPuff(feet);
                continue;
            }
            // Only playing echoes reach the trail and omen code; other statuses stop here.
            if (status != EchoStatus.PLAYING) continue;

            // No trail on jump moves.
            if (trail && !(body instanceof AbstractEchoBody replay && replay.lastMoveWasJump()))
                drawTrail(game, echo, feet);
            if (omen) drawOmen(game, echo, roundTick, viewers);
        }

        // Drop bookkeeping for echoes that have not been seen for a while.
        if (now - lastPrune >= PRUNE_AFTER_TICKS) {
            lastPrune = now;
            prune(now);
        }
    }

    /**
     * Frozen overrides everything; other viewers see a team echo in its team color, and the owner
     * or non-team echoes use the palette with the viewer's colorblind setting.
     */
    NamedTextColor glowColorFor(Viewer viewer, Echo echo) {
        if (echo.status() == EchoStatus.FROZEN) return EchoPalette.glowColor(EchoPalette.FROZEN);
        boolean own = viewer.player().getUniqueId().equals(echo.owner());
        TextColor team = EchoPalette.teamColor(echo.team());
        // Other players' team echoes glow in the team color; the owner sees the palette color.
        if (team != null && !own) return EchoPalette.glowColor(team);
        return EchoPalette.glowColor(palette.color(echo.index(), viewer.prefs().colorBlind()));
    }

    private void applyGlow(List<Viewer> viewers, Echo echo, Entity entity) {
        // Only entities whose glowing flag is already on get per-viewer colors.
        if (!entity.isGlowing()) return; // no outline to color
        for (Viewer viewer : viewers)
            glow.set(viewer.player(), entity.getUniqueId(), glowColorFor(viewer, echo));
    }

    private void drawTrail(Game game, Echo echo, Location feet) {
        World world = feet.getWorld();
        if (world == null) return;
        // Rounds since the echo's own: round 5 with index 3 gives age 1, and a negative result
        // becomes 0.
        int age = Math.max(0, game.round() - echo.index() - 1);
        // Compares squared distances to avoid a square root for each player.
        double distanceSq = settings.trailDistance() * settings.trailDistance();
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(feet) > distanceSq) continue;
            ViewerPrefs prefs = ViewerPrefs.of(plugin.settings(), player);
            // Each nearby player gets an independent dither roll, so counts can differ between
            // players on the same tick.
            int count = trailCount(TRAIL_BASE, settings.trailFade(), age,
                    prefs.reduceParticles(), ThreadLocalRandom.current().nextDouble());
            EchoFx.trail(player, feet, colorFor(player, echo, prefs), settings.trailSize(), count);
        }
    }

    /**
     * Same team-versus-owner rule as glowColorFor, but it returns a TextColor and has no frozen
     * case.
     */
    private TextColor colorFor(Player player, Echo echo, ViewerPrefs prefs) {
        TextColor team = EchoPalette.teamColor(echo.team());
        if (team != null && !player.getUniqueId().equals(echo.owner())) return team;
        return palette.color(echo.index(), prefs.colorBlind());
    }

    /** Pure: expected particle density with age decay, reduce-particles cut, dither. */
    static int trailCount(double base, double fade, int age, boolean reduced, double dither) {
        // Example: base 2, fade 0.8, age 2 gives 1.28, which is 1 particle plus 1 more when dither
        // < 0.28; reduced particles make 0.4267, so 0 or 1, matching the expected value on
        // average.
        double expected = base * Math.pow(Math.max(0, Math.min(1, fade)), Math.max(0, age));
        if (reduced) expected /= 3.0;
        int whole = (int) Math.floor(expected);
        return whole + (dither < (expected - whole) ? 1 : 0);
    }

    /** Pure: future frame ticks for the omen path, stepped by
     *  {@link #OMEN_STEP_TICKS}, at most futureTicks ahead and {@code < length}. */
    static int[] omenTicks(int roundTick, int length, int futureTicks) {
        // Example: roundTick 100, length 160, futureTicks 60 sizes the array for 12 and yields 105
        // to 155, which is 11 ticks, because 160 is not below length; futureTicks under 5 gives an
        // empty array.
        int[] scratch = new int[Math.max(0, futureTicks / OMEN_STEP_TICKS)];
        int count = 0;
        for (int step = OMEN_STEP_TICKS; step <= futureTicks && roundTick + step < length
                        && count < scratch.length; step += OMEN_STEP_TICKS)
            scratch[count++] = roundTick + step;
        return java.util.Arrays.copyOf(scratch, count);
    }

    private void drawOmen(Game game, Echo echo, int roundTick, List<Viewer> viewers) {
        Recording recording = echo.recording();
        ArenaRuntime runtime = game.runtime();
        if (recording == null || runtime == null) return;
        // Enemy omens apply only to team echoes, controlled by the war mode key.
        boolean enemyOmen = echo.team() != null
                && plugin.getConfig().getBoolean("modes.war.enemy-omen", true);

        List<Viewer> audience = new ArrayList<>();
        for (Viewer viewer : viewers) {
            if (!viewer.prefs().seesOmen()) continue;
            boolean own = viewer.player().getUniqueId().equals(echo.owner());
            // The owner always qualifies; other viewers qualify only with a team that differs from
            // the echo's, so viewers without a team never see enemy omens.
            boolean enemy = enemyOmen && viewer.team() != null
                    && !viewer.team().equals(echo.team());
            if (own || enemy) audience.add(viewer);
        }
        if (audience.isEmpty()) return;

        // Omen seconds are converted to ticks at 20 per second.
        int[] offsets = omenTicks(roundTick, recording.length(),
                settings.omenSeconds() * 20);
        if (offsets.length == 0) return;
        List<Location> points = new ArrayList<>(offsets.length);
        for (int offset : offsets) {
            com.jaldevik.ecos.record.Frame frame = recording.frame(offset);
            if (frame != null)
                points.add(runtime.toWorld(frame.x(), frame.y() + 0.15f, frame.z(), 0f, 0f));
        }
        for (Viewer viewer : audience)
            EchoFx.omen(viewer.player(), points,
                    colorFor(viewer.player(), echo, viewer.prefs()), OMEN_SIZE);
    }

    /**
     * The tick methods refresh seen for every echo of a ticked game, so only echoes absent for
     * PRUNE_AFTER_TICKS lose their state and glow entry.
     */
    private void prune(long now) {
        var iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            EchoState state = iterator.next().getValue();
            if (now - state.seen < PRUNE_AFTER_TICKS) continue;
            if (state.entityId != null) glow.forget(state.entityId);
            iterator.remove();
        }
    }

    @Override
    public void playSpawn(Echo echo) {
        // The look is painted even when the body has no entity yet.
        EchoBody body = echo.body();
        if (body != null) body.look(lookFor(echo));
        Entity entity = body == null ? null : body.entity();
        if (entity == null) return;
        // The entity id is remembered before the effects, so playFade and the end events can
        // forget its glow after the entity is gone.
        states.computeIfAbsent(echo.id(), ignored -> new EchoState()).entityId = entity.getUniqueId();
        if (settings.spawnEffect()) fx().appear(entity.getLocation(), settings.mirrorSound());
        // Glow needs the game's viewers, so look the game up.
        Game game = gameOf(echo);
        if (game != null) {
            // This entry is never null here, because computeIfAbsent above created it.
            EchoState state = states.get(echo.id());
            state.mode = game.modeId();
            state.seen = Platform.get().currentTick();
            applyGlow(viewers(game), echo, entity);
        }
    }

    @Override
    public void playFade(Echo echo) {
        EchoBody body = echo.body();
        Entity entity = body == null ? null : body.entity();
        EchoState state = states.get(echo.id());
        // Falls back to the id remembered at spawn or tick when the body no longer has an entity.
        UUID entityId = entity != null ? entity.getUniqueId()
                : state == null ? null : state.entityId;
        if (entityId != null) glow.forget(entityId); // drops the outline now
        // The dissolve needs a live entity location and is skipped when the end effect is off.
        if (entity != null && settings.endEffect()
                && echo.status() != EchoStatus.DEAD) // dead echoes skip the dissolve
            fx().dissolve(entity.getLocation(), settings.mirrorSound());
    }

    @Override
    public void playParadox(Echo echo, ParadoxKind kind) {
        EchoBody body = echo.body();
        Entity entity = body == null ? null : body.entity();
        if (entity == null) return;
        Location location = entity.getLocation();
        if (kind == ParadoxKind.KILLED) {
            // Killed: shatter and drop the glow bookkeeping.
            fx().shatter(location);
            glow.forget(entity.getUniqueId());
            return;
        }
        fx().paradox(location);
        body.look(lookFor(echo));
        if (settings.flicker()) flicker(body, entity);
    }

    /** Hides the body from nearby viewers three times, 3 ticks each. */
    private void flicker(EchoBody body, Entity entity) {
        EchoBodiesImpl impl = bodies();
        if (impl == null) return;
        // Nearby viewers who see the body and allow flashing.
        List<Player> audience = new ArrayList<>();
        // The audience is fixed at the start: players within 48 blocks who can see the entity and
        // do not reduce flashing.
        for (Player player : entity.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(entity.getLocation()) > 48.0 * 48.0) continue;
            if (!player.canSee(entity)) continue; // already hidden from this viewer
            if (ViewerPrefs.of(plugin.settings(), player).reduceFlashing()) continue;
            audience.add(player);
        }
        if (audience.isEmpty()) return;
        for (int offset : new int[] {0, 7, 14}) {
            Runnable hide = () -> {
                if (!body.isSpawned()) return;
                for (Player player : audience)
                    if (player.isOnline()) body.setVisibleTo(player, false);
            };
            Runnable show = () -> {
                if (!body.isSpawned()) return; // despawned during the flicker
                for (Player player : audience)
                    if (player.isOnline()) body.setVisibleTo(player, true);
            };
            // Offset 0 hides at once instead of scheduling, so the first flash starts on the
            // paradox tick.
            if (offset == 0) hide.run(); else impl.clock().later(offset, hide);
            impl.clock().later(offset + 3, show);
        }
    }

    /**
     * Linear scan over all games, matching by identity or id; a RuntimeException from the game
     * service is treated as no game, so playSpawn then skips the glow.
     */
    private Game gameOf(Echo echo) {
        try {
            for (Game game : plugin.games().games())
                for (Echo candidate : game.echoes().echoes())
                    if (candidate == echo || candidate.id().equals(echo.id())) return game;
        } catch (RuntimeException ignored) {
            // treated as no game
        }
        return null;
    }

    /** Drops the ended echo's state and glow. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEchoEnd(EcosEchoEndEvent event) {
        Echo echo = event.getEcho();
        if (echo == null) return;
        EchoState state = states.remove(echo.id());
        Entity entity = echo.entity();
        if (entity != null) {
            glow.forget(entity.getUniqueId());
        } else if (state != null && state.entityId != null) {
            glow.forget(state.entityId);
        }
    }

    /** Drops state and glow for every echo of the ended game. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGameEnd(EcosGameEndEvent event) {
        // Removes every echo of the game at once, so nothing waits for pruning.
        Game game = event.getGame();
        if (game == null) return;
        for (Echo echo : game.echoes().echoes()) {
            EchoState state = states.remove(echo.id());
            if (state != null && state.entityId != null) glow.forget(state.entityId);
        }
    }

    /** Number of tracked echo-state entries. */
    public int trackedEchoes() {
        // Counts entries in the states map, including ones waiting to be pruned.
        return states.size();
    }

    /** Replay-presentation knobs, re-read on reload. */
    record Settings(String description, boolean trail, int trailInterval, float trailSize,
                    double trailFade, double trailDistance, int omenSeconds,
                    boolean mirrorSound, boolean spawnEffect, boolean endEffect,
                    boolean flicker) {
        /**
         * Matches the fallback values readConfig uses when keys are missing.
         */
        static Settings defaults() {
            return new Settings("time", true, 4, 0.7f, 0.8, 32.0, 3,
                    true, true, true, true);
        }
    }

    /** Maps recorded arena coordinates to a world location. */
    @FunctionalInterface
    public interface RouteMapper {
        /**
         * Used by drawRouteMap so callers decide how arena coordinates become a world location; a
         * null result drops that point.
         */
        Location toWorld(float x, float y, float z);
    }

}
