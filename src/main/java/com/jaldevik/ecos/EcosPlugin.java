package com.jaldevik.ecos;

import com.jaldevik.ecos.api.EcosApi;
import com.jaldevik.ecos.arena.ArenaModule;
import com.jaldevik.ecos.arena.ArenaPorter;
import com.jaldevik.ecos.arena.ArenaRegistry;
import com.jaldevik.ecos.arena.ExampleInstaller;
import com.jaldevik.ecos.arena.SnapshotService;
import com.jaldevik.ecos.body.BodyModule;
import com.jaldevik.ecos.body.EchoAppearance;
import com.jaldevik.ecos.body.EchoBodies;
import com.jaldevik.ecos.command.EcosCommand;
import com.jaldevik.ecos.editor.ArenaValidator;
import com.jaldevik.ecos.editor.EditorModule;
import com.jaldevik.ecos.editor.EditorService;
import com.jaldevik.ecos.game.EcosTicker;
import com.jaldevik.ecos.game.GameManager;
import com.jaldevik.ecos.game.GameModule;
import com.jaldevik.ecos.integration.IntegrationModule;
import com.jaldevik.ecos.mechanism.MechanismEngineFactory;
import com.jaldevik.ecos.mechanism.MechanismModule;
import com.jaldevik.ecos.mode.ModeModule;
import com.jaldevik.ecos.mode.ModeRegistry;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.platform.PlatformFactory;
import com.jaldevik.ecos.platform.PlatformHolder;
import com.jaldevik.ecos.platform.ServerCheck;
import com.jaldevik.ecos.record.RecordModule;
import com.jaldevik.ecos.record.RecordingService;
import com.jaldevik.ecos.region.ArenaRuntimes;
import com.jaldevik.ecos.region.RegionModule;
import com.jaldevik.ecos.replay.EchoControllerFactory;
import com.jaldevik.ecos.replay.ReplayModule;
import com.jaldevik.ecos.stats.SettingsStore;
import com.jaldevik.ecos.stats.StatsModule;
import com.jaldevik.ecos.stats.StatsService;
import com.jaldevik.ecos.telemetry.TelemetryService;
import com.jaldevik.ecos.ui.UiModule;
import com.jaldevik.ecos.update.UpdateChecker;
import com.jaldevik.ecos.util.ConfigUpdater;
import com.jaldevik.ecos.util.Msg;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * EchoLoop's entry point and composition root.
 *
 * <p>Builds and starts the modules in {@link #onEnable}, stops them in
 * {@link #onDisable}, and exposes them through getters.
 */
public final class EcosPlugin extends JavaPlugin {

    /**
     * Whether the plugin configuration loaded without error. If it did not, the
     * plugin runs on the built-in defaults and never rewrites the broken file.
     */
    private volatile boolean configLoadedOk = true;

    /**
     * Null whenever the last reloadConfig() found the file valid; otherwise holds the validation
     * error shown in logs and messages.
     */
    private volatile String configError;

    /** Set once {@link #onEnable()} passed the server check — guards {@link #onDisable()}. */
    private boolean started;

    // --- services (built in onEnable) ---
    private Platform platform;
    private Msg msg;
    private StatsService stats;
    private SettingsStore settings;
    private ArenaRegistry arenas;
    private SnapshotService snapshots;
    private ArenaPorter porter;
    private ExampleInstaller examples;
    private ArenaRuntimes runtimes;
    private MechanismEngineFactory mechanismEngines;
    private EcosService mechanismListeners;
    private EchoBodies bodies;
    private EchoAppearance appearance;
    private RecordingService recording;
    private EchoControllerFactory echoControllers;
    private EcosService replayListeners;
    private ModeRegistry modes;
    private EditorService editor;
    private ArenaValidator validator;
    private GameManager games;
    private EcosTicker ticker;
    private EcosService ui;
    private EcosService integrations;
    private EcosCommand command;
    private EcosApi api;
    private TelemetryService telemetry;
    private UpdateChecker updates;

    @Override
    public void onEnable() {
        // Refuse to run on an unsupported server: a clear message and a
        // clean disable.
        String problem = ServerCheck.problem();
        if (problem != null) {
            getLogger().severe("==================================================================");
            getLogger().severe(problem);
            getLogger().severe("EchoLoop is now disabled. Nothing was changed on this server.");
            getLogger().severe("==================================================================");
            // Bukkit calls onDisable() from here while started is still false, so no teardown runs
            // against modules that were never built.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Committed to starting: from this point onDisable() must run the
        // module teardown, even if a module throws during startup.
        started = true;

        // Adapt to Paper vs Spigot before anything touches version-specific
        // API.
        platform = PlatformFactory.create(this, ServerCheck.isPaper());
        PlatformHolder.set(platform);

        // Writes the bundled config.yml only when no file exists yet; an existing file is left for
        // ConfigUpdater.
        saveDefaultConfig();
        // Bring an existing config.yml up to date with the bundled one.
        ConfigUpdater.update(this, "config.yml");

        // Loads the config and records whether it is valid; a broken file is
        // never rewritten.
        reloadConfig();

        // Only the reloadConfig() override below sets this flag; without that call it would still
        // hold its initial true.
        if (!configLoadedOk) {
            // Loud on purpose so a broken config is not missed in the console.
            getLogger().severe("==================================================================");
            getLogger().severe("config.yml could not be loaded (" + configError + ").");
            getLogger().severe("EchoLoop runs with the DEFAULT values until you fix it and use /ecos reload.");
            getLogger().severe("==================================================================");
        }

        // Build every module; they are started below.
        msg = new Msg(this, getFile());
        // Msg is not an EcosService and is never passed to start(), so its files are loaded here;
        // reloadAll() sends messages through it.
        msg.reload();
        stats = StatsModule.stats(this);
        settings = StatsModule.settings(this);
        arenas = ArenaModule.registry(this);
        snapshots = ArenaModule.snapshots(this);
        porter = ArenaModule.porter(this);
        examples = ArenaModule.examples(this);
        runtimes = RegionModule.runtimes(this);
        mechanismEngines = MechanismModule.engines(this);
        mechanismListeners = MechanismModule.listeners(this);
        bodies = BodyModule.bodies(this);
        appearance = BodyModule.appearance(this);
        recording = RecordModule.recordingService(this);
        echoControllers = ReplayModule.controllers(this);
        replayListeners = ReplayModule.listeners(this);
        modes = ModeModule.modes(this);
        editor = EditorModule.editor(this);
        validator = EditorModule.validator(this);
        games = GameModule.games(this);
        ticker = new EcosTicker(this);
        ui = UiModule.ui(this);
        integrations = IntegrationModule.integrations(this);
        telemetry = new TelemetryService(this);
        updates = new UpdateChecker(this);

        // Every module field is assigned before the first start() runs. A start() may therefore
        // reach any getter, but that module may not have started yet.
        start("stats", stats);
        start("arenas", arenas);
        start("snapshots", snapshots);
        start("region", runtimes);
        start("bodies", bodies);
        // Self-test of the echo bodies; a failure aborts startup here.
        startStep("bodies self-test", () -> bodies.selfTest());
        start("appearance", appearance);
        start("recording", recording);
        start("replay", replayListeners);
        start("mechanisms", mechanismListeners);
        start("modes", modes);
        start("editor", editor);
        start("games", games);
        start("ticker", ticker);
        start("ui", ui);

        // Register the /ecos command.
        command = new EcosCommand(this);
        // Bukkit returns null for a command missing from plugin.yml; this fails with that message
        // instead of a bare NullPointerException on setExecutor.
        PluginCommand cmd = Objects.requireNonNull(getCommand("ecos"), "command 'ecos' is missing from plugin.yml");
        cmd.setExecutor(command);
        cmd.setTabCompleter(command);

        // Integrations start only after /ecos has its executor and tab completer.
        start("integrations", integrations);

        // Public API once the modules above have started.
        api = new EcosApiImpl(this);
        // Unregistered in the "api" teardown step, before stats stop.
        Bukkit.getServicesManager().register(EcosApi.class, api, this, ServicePriority.Normal);

        start("telemetry", telemetry);
        start("update checker", updates);

        // Run join handling for players who are already online (e.g. after a
        // reload).
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player is handled on their own, so one failed restore is logged and the rest
            // are still processed.
            try {
                games.handleJoin(player);
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Could not restore " + player.getName(), e);
            }
        }

        getLogger().info("EchoLoop " + platform.pluginVersion() + " ready on " + platform.name()
                + " " + platform.minecraftVersion()
                + " | echoes: " + bodies.activeFactory()
                + " | arenas: " + arenas.all().size()
                + (devCommandsEnabled() ? " | dev commands ON" : ""));
    }

    /** Starts a module, failing closed: a module that cannot start aborts
     * startup with the module's name. */
    private void start(String module, EcosService service) {
        // Same order as the calls in onEnable(); the first module that throws stops every later
        // start.
        startStep(module, service::start);
    }

    /** Runs a startup action with the same fail-closed guarantee -- used for
     * checks and other one-shot steps that are not {@link EcosService}s. */
    private void startStep(String module, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            // Thrown out of onEnable(); since started is already true, onDisable() still runs the
            // teardown.
            throw new IllegalStateException(
                    "EchoLoop could not start its module '" + module + "'", e);
        }
    }

    @Override
    public void onDisable() {
        // Nothing was built when the server check failed, so there is nothing to stop.
        if (!started) return;
        try {
            // Each step is isolated so one failure does not skip the others;
            // stats always stop last.
            step("games: shutdown flag", () -> {
                // Runs before any module is stopped, so the games manager has the flag while the
                // rest shuts down.
                if (games != null) games.beginShutdown();
            });
            step("ticker", () -> stop(ticker));
            step("telemetry", () -> stop(telemetry));
            step("update checker", () -> stop(updates));
            step("editor", () -> stop(editor));
            step("games", () -> stop(games));
            step("replay", () -> stop(replayListeners));
            step("mechanisms", () -> stop(mechanismListeners));
            step("region", () -> stop(runtimes));
            step("recording", () -> stop(recording));
            step("appearance", () -> stop(appearance));
            step("bodies", () -> stop(bodies));
            step("ui", () -> stop(ui));
            step("integrations", () -> stop(integrations));
            step("modes", () -> stop(modes));
            step("snapshots", () -> stop(snapshots));
            step("arenas", () -> stop(arenas));
            step("api", () -> {
                // api is still null if startup stopped before the API was registered.
                if (api != null) Bukkit.getServicesManager().unregister(EcosApi.class, api);
            });
        } finally {
            // Stats stop after every other step, including the API unregistration.
            step("stats", () -> stop(stats));
        }
    }

    private static void stop(EcosService service) {
        // A module is null when startup aborted before building it; skipping it keeps the other
        // teardown steps running.
        if (service != null) service.shutdown();
    }

    /** Runs one teardown step, logging (not rethrowing) any failure. */
    private void step(String name, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Error while disabling (" + name + ")", t);
        }
    }

    /**
     * Reloads every module, reporting each step individually. A failing module
     * does not block the ones after it, and the admin sees exactly which part
     * of the reload went wrong.
     *
     * @return {@code true} if every step succeeded
     */
    public boolean reloadAll(CommandSender sender) {
        // A broken config.yml cancels the whole reload and says so, instead
        // of reloading every module on the defaults.
        String configProblem = ConfigUpdater.validate(configFile());
        // Checked before any step runs: a YAML error returns false with no module touched.
        if (configProblem != null) {
            getLogger().severe("/ecos reload cancelled: config.yml has a YAML error ("
                    + configProblem + "). Nothing was reloaded.");
            // With no sender, the problem is only logged.
            if (sender != null) {
                msg.send(sender, "reload.config-invalid", "file", "config.yml", "error", safe(configProblem));
            }
            return false;
        }

        // `&=` does not short-circuit, so every step runs even after an earlier one failed. The
        // result is false if any failed.
        boolean ok = true;
        // config.yml is reloaded first so the later modules read the new values.
        ok &= reloadStep(sender, "config.yml", this::reloadConfig);
        ok &= reloadStep(sender, "lang", msg::reload);
        ok &= reloadStep(sender, "stats", stats::reload);
        ok &= reloadStep(sender, "arenas", arenas::reload);
        ok &= reloadStep(sender, "region", runtimes::reload);
        ok &= reloadStep(sender, "bodies", bodies::reload);
        ok &= reloadStep(sender, "appearance", appearance::reload);
        ok &= reloadStep(sender, "recording", recording::reload);
        ok &= reloadStep(sender, "replay", replayListeners::reload);
        ok &= reloadStep(sender, "mechanisms", mechanismListeners::reload);
        ok &= reloadStep(sender, "modes", modes::reload);
        ok &= reloadStep(sender, "editor", editor::reload);
        ok &= reloadStep(sender, "games", games::reload);
        ok &= reloadStep(sender, "ui", ui::reload);
        ok &= reloadStep(sender, "integrations", integrations::reload);
        ok &= reloadStep(sender, "telemetry", telemetry::reload);
        ok &= reloadStep(sender, "update checker", updates::reload);
        return ok;
    }

    /** Runs one reload step, reporting success or a precise failure. */
    private boolean reloadStep(CommandSender sender, String part, Runnable action) {
        try {
            action.run();
            return true;
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "/ecos reload: could not reload " + part, t);
            // With no sender, or before msg exists, the failure goes to the log only.
            if (sender != null && msg != null) {
                // Fall back to the exception class when there is no message.
                String text = t.getMessage();
                if (text == null) text = t.getClass().getSimpleName();
                // text is never null here, which safe() needs. A 250-character message becomes its
                // first 200 characters plus "...", and "<" and ">" turn into "(" and ")".
                msg.send(sender, "reload.step-failed", "part", part, "error", safe(text));
            }
            return false;
        }
    }

    /** Makes an exception message safe to drop into a message line. */
    private static String safe(String detail) {
        // Exception text is arbitrary input (file names, values); never
        // let it re-enter the tag parser.
        String cleaned = detail.replace('<', '(').replace('>', ')').replace('&', '+');
        // Keep chat/console lines readable: cap at 200 characters.
        return cleaned.length() > 200 ? cleaned.substring(0, 200) + "..." : cleaned;
    }

    /** The real config.yml file, for validation. */
    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    @Override
    public void reloadConfig() {
        // Re-validate from disk on every real load so a fixed file is picked up.
        String error = ConfigUpdater.validate(configFile());
        // The validation result is read before super.reloadConfig(), which loads the same file.
        super.reloadConfig();
        // configLoadedOk follows ConfigUpdater.validate alone and is set after the load, so it
        // describes the file just read.
        this.configError = error;
        this.configLoadedOk = (error == null);
    }

    @Override
    public void saveConfig() {
        // Save only if the config loaded cleanly and the file still validates;
        // otherwise reuse the recorded error. A broken file is never
        // overwritten.
        String error = configLoadedOk ? ConfigUpdater.validate(configFile()) : configError;
        // After a clean load the file is validated again, since it may have changed on disk. After
        // a failed load the recorded error is reused without reading the disk, so saving stays
        // blocked until a reload succeeds.
        if (configLoadedOk && error == null) {
            super.saveConfig();
            return;
        }
        getLogger().severe("config.yml was NOT saved because it has a YAML error (" + error
                + "). Fix it and use /ecos reload.");
    }

    /** @return true if config.yml loaded cleanly and the plugin is operating on it. */
    public boolean isConfigLoadedOk() {
        // Reflects the last reloadConfig() call, not the current state of the file on disk.
        return configLoadedOk;
    }

    /** Whether the dev/test commands are enabled. Off by default. */
    public boolean devCommandsEnabled() {
        // A missing key counts as disabled.
        return getConfig().getBoolean("debug.dev-commands", false);
    }

    /** The plugin jar on disk. */
    public File jarFile() {
        return getFile();
    }

    // --- module getters ---

    public Platform platform() {
        // Every module getter returns null until onEnable() has built that module, and stays null
        // if the server check failed.
        return platform;
    }

    public Msg msg() {
        return msg;
    }

    public StatsService stats() {
        return stats;
    }

    public SettingsStore settings() {
        return settings;
    }

    public ArenaRegistry arenas() {
        return arenas;
    }

    /**
     * Arena editing.
     */
    public EditorService editor() {
        return editor;
    }

    public ArenaValidator validator() {
        return validator;
    }

    public SnapshotService snapshots() {
        return snapshots;
    }

    public ArenaPorter porter() {
        return porter;
    }

    public ExampleInstaller examples() {
        return examples;
    }

    public ArenaRuntimes runtimes() {
        return runtimes;
    }

    public MechanismEngineFactory mechanismEngines() {
        return mechanismEngines;
    }

    /**
     * The echo body service.
     */
    public EchoBodies bodies() {
        return bodies;
    }

    /**
     * Player-facing echo presentation.
     */
    public EchoAppearance appearance() {
        return appearance;
    }

    /**
     * The recording service.
     */
    public RecordingService recording() {
        return recording;
    }

    /**
     * The echo controller factory.
     */
    public EchoControllerFactory echoControllers() {
        return echoControllers;
    }

    public ModeRegistry modes() {
        return modes;
    }

    public GameManager games() {
        return games;
    }

    public EcosTicker ticker() {
        return ticker;
    }

    public EcosService ui() {
        return ui;
    }

    public EcosCommand command() {
        return command;
    }

    /**
     * Installed public API implementation (see {@link EcosApi}).
     */
    public EcosApi api() {
        return api;
    }

    /**
     * The telemetry service.
     */
    public TelemetryService telemetry() {
        return telemetry;
    }

    /**
     * The update checker.
     */
    public UpdateChecker updates() {
        return updates;
    }

    /**
     * The services, keyed by name, for inspection.
     *
     * <p>Returned as {@code Object} map so callers can inspect the modules
     * without hard-coding the module list.
     */
    public Map<String, Object> modules() {
        // Insertion order is kept, so callers see the modules in this listed order. Values are
        // null for modules not yet built.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("stats", stats);
        out.put("settings", settings);
        out.put("arenas", arenas);
        out.put("snapshots", snapshots);
        out.put("porter", porter);
        out.put("examples", examples);
        out.put("region", runtimes);
        out.put("mechanism-engines", mechanismEngines);
        out.put("mechanism-listeners", mechanismListeners);
        out.put("bodies", bodies);
        out.put("appearance", appearance);
        out.put("recording", recording);
        out.put("echo-controllers", echoControllers);
        out.put("replay-listeners", replayListeners);
        out.put("modes", modes);
        out.put("editor", editor);
        out.put("validator", validator);
        out.put("games", games);
        out.put("ui", ui);
        out.put("integrations", integrations);
        return out;
    }
}
