/*
 * Builds the Heist and War modes, their shared helpers and the sandbox once in the constructor,
 * and hands them out through accessors used by ModeListener and the modes. start registers the
 * listener; a second call does nothing because listener is already set. shutdown stops the
 * sandbox, shuts each mode down, clears hints and the tutorial, and unregisters the listener so
 * start can register a fresh one. Lookups by id are lower-cased and filtered by the
 * modes.<id>.enabled config flag, which defaults to true when absent.
 */
package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.mode.dev.ModeSandbox;
import com.jaldevik.ecos.mode.heist.HeistMode;
import com.jaldevik.ecos.mode.hint.HintManager;
import com.jaldevik.ecos.mode.reward.Rewards;
import com.jaldevik.ecos.mode.tutorial.TutorialDirector;
import com.jaldevik.ecos.mode.war.WarMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;

/**
 * The mode layer: Heist and War. Owns the items, hints, tutorial, rewards, sandbox and the
 * Bukkit listener.
 */
public final class ModeRegistryImpl implements ModeRegistry {
    private final EcosPlugin plugin;
    /**
     * Insertion order keeps Heist before War in all().
     */
    private final Map<String, AbstractMode<?>> modes = new LinkedHashMap<>();
    private final ModeItems items;
    private final HintManager hints;
    private final TutorialDirector tutorial;
    private final Rewards rewards;
    private final HeistMode heist;
    private final WarMode war;
    private final ModeSandbox sandbox;
    /**
     * Non-null only between start and shutdown.
     */
    private ModeListener listener;

    public ModeRegistryImpl(EcosPlugin plugin) {
        this.plugin = plugin;
        this.items = new ModeItems(plugin);
        this.hints = new HintManager(plugin);
        // The helpers are assigned before the modes and the sandbox are built with this registry,
        // so any accessor called during their construction already returns a set field.
        this.tutorial = new TutorialDirector(plugin, hints);
        this.rewards = new Rewards(plugin);
        this.heist = new HeistMode(this);
        this.war = new WarMode(this);
        modes.put(heist.id(), heist);
        modes.put(war.id(), war);
        // The sandbox is built last, after both modes are in the map.
        this.sandbox = new ModeSandbox(this);
    }

    @Override
    public void start() {
        if (listener == null) {
            listener = new ModeListener(this);
            Bukkit.getPluginManager().registerEvents(listener, plugin);
        }
    }

    @Override
    public void shutdown() {
        sandbox.stop("shutdown");
        for (AbstractMode mode : modes.values()) {
            mode.shutdown();
        }
        hints.clearAll();
        tutorial.clear();
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
    }

    @Override
    public GameModeRules get(String modeId) {
        // The query is lower-cased with Locale.ROOT before lookup, so "HEIST" finds a mode stored
        // under "heist".
        AbstractMode mode = modeId == null ? null : modes.get(modeId.toLowerCase(Locale.ROOT));
        // A disabled mode reads as unknown, and a missing flag counts as enabled.
        return mode != null && plugin.getConfig().getBoolean("modes." + mode.id() + ".enabled", true)
                ? mode : null;
    }

    @Override
    public Collection<GameModeRules> all() {
        List<GameModeRules> out = new ArrayList<>();
        for (AbstractMode mode : modes.values()) {
            // Going through get makes all() apply the same enabled filter.
            if (get(mode.id()) != null) {
                out.add(mode);
            }
        }
        return out;
    }

    /** The registered mode a game is playing under, or {@code null}. */
    public AbstractMode<?> modeOf(Game game) {
        if (game == null) {
            return null;
        }
        // Returns null unless the game's mode equals one of this registry's instances per
        // containsValue, so a mode object from elsewhere gives null.
        return game.mode() instanceof AbstractMode m && modes.containsValue(m) ? m : null;
    }

    public EcosPlugin plugin() {
        return plugin;
    }

    public ModeItems items() {
        return items;
    }

    public HintManager hints() {
        return hints;
    }

    public TutorialDirector tutorial() {
        return tutorial;
    }

    public Rewards rewards() {
        return rewards;
    }

    public HeistMode heist() {
        return heist;
    }

    public WarMode war() {
        return war;
    }

    public ModeSandbox sandbox() {
        return sandbox;
    }
}
