package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosService;

import org.bukkit.entity.Player;

/** The arena editor. */
public interface EditorService extends EcosService {

    /** True while {@code player} has an open editor session. */
    boolean isEditing(Player player);

    /** True while some player is editing {@code arenaId}. */
    boolean isBeingEdited(String arenaId);
}
