package com.jaldevik.ecos.arena;

/**
 * What a {@link ZoneDef} is for. In YAML and the editor a role is written in
 * lowercase with '-' for '_' ({@code no-echo}).
 */
public enum ZoneRole {
    /**
     * VAULT and EXIT serve heist, CROWN and BASE war, FINISH and CHECKPOINT trial; HINT shows the
     * zone's texts.
     */
    VAULT, EXIT, DEATH, NO_ECHO, CROWN, BASE, HINT, FINISH, CHECKPOINT
}
