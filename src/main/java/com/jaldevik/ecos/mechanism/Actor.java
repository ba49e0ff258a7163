package com.jaldevik.ecos.mechanism;

import java.util.UUID;

import org.bukkit.util.BoundingBox;

/**
 * Une entité "active" du {@code MechanismEngine} : un humain en jeu OU un écho rejoué.
 */
public interface Actor {

    /**
     * Identity of the actor; a posed ghost gets a random one, a session player its own UUID.
     */
    UUID actorId();

    /** Un écho ? Faux pour un humain en jeu. */
    boolean isEcho();

    /** L'acteur est-il encore "actif" ? */
    boolean activeActor();

    /** Boîte d'englobage courante. */
    BoundingBox box();

    /** Identifiant de team, ou null. */
    String team();
}
