/*
 * Registry that holds DummyMode instances under the ids heist and war. It filters on the same
 * modes.<id>.enabled flag as ModeRegistryImpl, but looks ids up exactly as given, so get("Heist")
 * returns null.
 */
package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dummy heist and war modes; each can be disabled via {@code modes.<id>.enabled}. */
public final class SimpleModeRegistry implements ModeRegistry {
    private final EcosPlugin plugin;
    private final Map<String, GameModeRules> modes = new LinkedHashMap<>();

    public SimpleModeRegistry(EcosPlugin plugin) {
        this.plugin = plugin;
        modes.put("heist", new DummyMode("heist"));
        modes.put("war", new DummyMode("war"));
    }

    @Override
    public GameModeRules get(String modeId) {
        GameModeRules mode = modeId == null ? null : modes.get(modeId);
        // The flag key is built from the requested id, and a missing flag counts as enabled.
        return mode != null && plugin.getConfig().getBoolean("modes." + modeId + ".enabled", true)
                ? mode : null;
    }

    @Override
    public Collection<GameModeRules> all() {
        List<GameModeRules> out = new ArrayList<>();
        for (GameModeRules m : modes.values()) {
            // Going through get applies the enabled filter.
            if (get(m.id()) != null) {
                out.add(m);
            }
        }
        return out;
    }
}
