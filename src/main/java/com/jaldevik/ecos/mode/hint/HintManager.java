package com.jaldevik.ecos.mode.hint;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.stats.SettingsStore;
import com.jaldevik.ecos.ui.ActionPriority;
import com.jaldevik.ecos.ui.UiService;
import com.jaldevik.ecos.util.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The hint service: short texts shown in the action bar.
 *
 * <p>{@link #once} shows a hint only to players who have not switched hints
 * off, and at most once per player; the seen keys are persisted in the
 * settings store. When a {@link UiService} is available the hint is handed to
 * it with {@link ActionPriority#HINT}; otherwise this class keeps the bar
 * refreshed itself until the hint expires.</p>
 *
 * <p>The driver is {@link #tick()}. {@link #tickOncePerServerTick()} lets
 * several callers within the same server tick call it without refreshing
 * the bar more than once.</p>
 */
public final class HintManager {

    /** Settings key: switching a player's hints on and off. */
    public static final String SETTING_KEY = "hints";

    /** Settings key: the CSV of hints a player has already seen. */
    public static final String SEEN_KEY = "hints-seen";

    private final EcosPlugin plugin;

    /** Active hint per player; {@code nextSend} = server tick of the next refresh. */
    private final Map<UUID, Active> active = new HashMap<>();

    private record Active(Component text, long until, long nextSend) { }

    public HintManager(EcosPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("hints.enabled", true);
    }

    /** Whether this player gets hints at all: module on, hints not turned off. */
    public boolean wants(Player player) {
        if (!enabled() || player == null) {
            return false;
        }
        SettingsStore store = plugin.settings();
        // With no settings store, hints default to on for everyone.
        return store == null || store.flag(player.getUniqueId(), SETTING_KEY, true);
    }

    /** Whether a player has already been shown this hint key. */
    public boolean seen(UUID player, String hintKey) {
        SettingsStore store = plugin.settings();
        return store != null && HintSeen.parse(store.get(player, SEEN_KEY, "")).contains(hintKey);
    }

    /**
     * Shows the hint - but ONLY once per player and key. Returns
     * true exactly when it was actually shown; false when hints are off,
     * the player already knows it, or no settings store is available. The text
     * comes from the msg block {@code hint.<key>}.
     */
    public boolean once(Player player, String hintKey, Object... placeholders) {
        if (!wants(player)) {
            return false;
        }
        UUID id = player.getUniqueId();
        SettingsStore store = plugin.settings();
        // wants() lets a player through when there is no store, but without a store the seen list
        // cannot be saved, so the hint is not shown.
        if (store == null) {
            return false;
        }
        String value = store.get(id, SEEN_KEY, "");
        if (HintSeen.parse(value).contains(hintKey)) {
            return false;
        }
        // The key is marked as seen before the text is shown. If showing fails or shows nothing,
        // the hint still counts as delivered.
        store.set(id, SEEN_KEY, HintSeen.add(value, hintKey));
        show(player, "hint." + hintKey, placeholders);
        return true;
    }

    /** Forgets the "already seen" list of a player - all hints again. */
    public void resetSeen(UUID player) {
        SettingsStore store = plugin.settings();
        if (store != null) {
            store.set(player, SEEN_KEY, "");
        }
    }

    /**
     * Shows a hint from the msg block under the given key. Does nothing
     * when the hint module is disabled.
     */
    public void show(Player player, String key, Object... placeholders) {
        if (player == null || !enabled()) {
            return;
        }
        showText(player, plugin.msg().component(player, key, placeholders));
    }

    /**
     * Shows a finished text as a hint; the component is sent as it is,
     * without running it through a message parser again.
     */
    public void showText(Player player, Component text) {
        // An empty component is dropped here, before the sound plays, so an unset message stays
        // silent too.
        if (player == null || text == null || text.equals(Component.empty())) {
            return;
        }
        long now = now();
        // The configured seconds are clamped to at least 1, then turned into server ticks at 20
        // per second. For example, 5 gives 100 ticks, and 0 or a negative value gives 20.
        long until = now + Math.max(1, plugin.getConfig().getInt("hints.seconds", 5)) * 20L;
        if (plugin.ui() instanceof UiService ui) {
            // The UI service gets the remaining duration in ticks (until - now), not an absolute
            // tick.
            ui.actionBar(player, ActionPriority.HINT, text, (int) (until - now));
        } else {
            // The bar is sent right away below, so the first refresh is due one second (20 ticks)
            // later. tick() then resends it every second until it expires.
            active.put(player.getUniqueId(), new Active(text, until, now + 20L));
            Platform.get().sendActionBar(player, text);
        }
        plugin.msg().playSound(player, "hint", "block.note_block.chime 0.6 1.4");
    }

    /**
     * The zone hint in this player's language: a map
     * {@code language code -> text} drives it (fallback to the short language
     * code, then en, then any language provided). Null if no
     * usable text exists.
     */
    public Component zoneText(Player player, ZoneDef zone) {
        Map<String, String> texts = zone.texts();
        if (texts == null || texts.isEmpty()) {
            return null;
        }
        String language = plugin.msg().languageOf(player);
        String value = texts.get(language);
        // A regional code falls back to its base language, for example "de_DE" becomes "de".
        if (value == null && language.contains("_")) {
            value = texts.get(language.substring(0, language.indexOf('_')));
        }
        if (value == null) {
            value = texts.get("en");
        }
        if (value == null) {
            // The map is non-empty here (checked above), so next() cannot fail. Which language
            // comes first depends on the map's iteration order.
            value = texts.values().iterator().next();
        }
        // A blank text counts as no text, so the caller gets null.
        return value == null || value.isBlank() ? null : Msg.color(value);
    }


    /** Refreshes the action bar of active hints once a second and drops expired ones. */
    public void tick() {
        if (active.isEmpty()) {
            return;
        }
        long now = now();
        Iterator<Map.Entry<UUID, Active>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Active> entry = it.next();
            Active a = entry.getValue();
            // Expiry is checked before the refresh, so an expired hint is removed without one last
            // send.
            if (now >= a.until()) {
                it.remove();
                continue;
            }
            if (now < a.nextSend()) {
                continue;
            }
            Player player = Bukkit.getPlayer(entry.getKey());
            // The player went offline, so the entry is dropped instead of waiting for expiry.
            if (player == null) {
                it.remove();
                continue;
            }
            Platform.get().sendActionBar(player, a.text());
            // setValue replaces the entry in place, which is allowed while iterating because it
            // changes no structure.
            entry.setValue(new Active(a.text(), a.until(), now + 20L));
        }
    }

    /** Whether a hint is currently (still) shown for this player. */
    public boolean showing(UUID player) {
        Active a = active.get(player);
        // This compares against until directly, so an expired entry that tick() has not removed
        // yet already reports false.
        return a != null && now() < a.until();
    }

    public void clear(UUID player) {
        active.remove(player);
    }

    public void clearAll() {
        active.clear();
    }

    /**
     * Server tick of the last {@link #tickOncePerServerTick()} call; repeated
     * calls within the same server tick are ignored.
     */
    private long lastTickCall = -1L;

    public void tickOncePerServerTick() {
        long now = now();
        // With no ticker, now() is always 0. Only the first call then reaches tick(), and every
        // later call is skipped.
        if (now == lastTickCall) {
            return;
        }
        lastTickCall = now;
        tick();
    }

    private long now() {
        // Without a ticker all timing collapses to tick 0.
        return plugin.ticker() == null ? 0L : plugin.ticker().ticks();
    }
}
