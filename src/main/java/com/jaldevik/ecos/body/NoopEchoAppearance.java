package com.jaldevik.ecos.body;

import com.jaldevik.ecos.game.Game;
import com.jaldevik.ecos.replay.Echo;
import com.jaldevik.ecos.replay.EchoStatus;
import com.jaldevik.ecos.replay.ParadoxKind;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * An appearance that plays no effects. Its {@link EchoLook} is derived from the
 * {@link Echo}'s own fields only.
 *
 * Stateless.
 */
public final class NoopEchoAppearance implements EchoAppearance {

    public NoopEchoAppearance() { /* stateless */ }

    /**
     * Builds the look for an echo: its index and owner name as the name, aqua as the color, and
     * the frozen status.
     */
    @Override
    public EchoLook lookFor(final Echo echo) {
        // An echo without a recording gets "?" as its owner name; index 3 with owner "A" gives "#3
        // A".
        final String owner = echo.recording() == null ? "?" : echo.recording().ownerName();
        final Component name = Component.text("#" + echo.index() + " " + owner);
        // No description line and no glow; the last flag is true only for a FROZEN echo.
        return new EchoLook(name, null, NamedTextColor.AQUA, false,
                echo.status() == EchoStatus.FROZEN);
    }

    /** No-op. */
    @Override
    public void tick(final Game game, final int roundTick) {
    }

    /** No-op. */
    @Override
    public void playSpawn(final Echo echo) {
    }

    /** No-op. */
    @Override
    public void playFade(final Echo echo) {
    }

    /** No-op. */
    @Override
    public void playParadox(final Echo echo, final ParadoxKind kind) {
    }
}
