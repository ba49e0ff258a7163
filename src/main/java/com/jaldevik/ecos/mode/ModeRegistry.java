package com.jaldevik.ecos.mode;

import com.jaldevik.ecos.EcosService;

import java.util.Collection;

/** Looks up game modes by id. */
public interface ModeRegistry extends EcosService {
    /** The mode with this id, or {@code null} if unknown or disabled. */
    GameModeRules get(String modeId);

    /** Every enabled mode. */
    Collection<GameModeRules> all();
}
