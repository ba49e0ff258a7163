// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** The source of some damage: its type and the entities causing it. */
public interface DamageSource {
    DamageType getDamageType();
    Entity getCausingEntity();
    Entity getDirectEntity();

    static Builder builder(DamageType type) {
        // Built in place without a server; Bukkit gets its builder from the server implementation.
        return new Builder() {
            private Entity causing;
            private Entity direct;

            @Override public Builder withCausingEntity(Entity entity) { causing = entity; return this; }
            @Override public Builder withDirectEntity(Entity entity) { direct = entity; return this; }
            @Override public DamageSource build() {
                Entity c = causing, d = direct;
                return new DamageSource() {
                    @Override public DamageType getDamageType() { return type; }
                    @Override public Entity getCausingEntity() { return c; }
                    @Override public Entity getDirectEntity() { return d; }
                };
            }
        };
    }

    /** Builds a {@link DamageSource}. */
    interface Builder {
        Builder withCausingEntity(Entity entity);
        Builder withDirectEntity(Entity entity);
        DamageSource build();
    }
}
