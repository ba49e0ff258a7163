package com.jaldevik.ecos.body;

import java.util.Locale;

/**
 * Body-level views of an echo for tests and administrators.
 */
public final class BodyInspect {

    private BodyInspect() {
    }

    /**
     * The look an echo body is currently showing.
     *
     * @return null for a body that is not one of this module's
     */
    public static EchoLook look(EchoBody body) {
        return body instanceof AbstractEchoBody echo ? echo.currentLook() : null;
    }

    /** A one-line reading of a body, style first: {@code mannequin/standing/jump}. */
    public static String describe(EchoBody body) {
        if (body instanceof AbstractEchoBody echo) {
            // For example, an armour-stand body that is sneaking and last jumped reads
            // "armor-stand/sneaking/jump".
            StringBuilder line = new StringBuilder(echo.kind())
                    .append('/').append(echo.currentPose().name().toLowerCase(Locale.ROOT));
            if (echo.lastMoveWasJump()) {
                line.append("/jump");
            }
            return line.toString();
        }
        // Bodies from outside this module report only their class name.
        return body == null ? "null" : body.getClass().getSimpleName();
    }
}
