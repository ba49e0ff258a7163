package com.jaldevik.ecos.platform;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The component serializations the whole plugin shares, so the format rules sit
 * in exactly one place.
 *
 * <p>LEGACY is the section sign serializer with hex colors written in the
 * repeated {@code §x§r§r§g§g§b§b} form.
 */
public final class TextCodec {

    /**
     * This is one shared instance, so legacy text written here reads back through fromLegacy under
     * the same rules.
     */
    public static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    /** The legacy reset code. */
    public static final String RESET = "§r";

    private TextCodec() {
    }

    /** Serialize to Adventure JSON; {@code null} serializes as an empty component. */
    public static String json(Component component) {
        // Null becomes an empty component, so the result is always JSON, never null.
        return GsonComponentSerializer.gson().serialize(
                component == null ? Component.empty() : component);
    }

    /**
     * Serialize to §-legacy. Null in, null out.
     */
    public static String legacy(Component component) {
        return component == null ? null : LEGACY.serialize(component);
    }

    /**
     * Like {@link #legacy}, but when the component has italic explicitly set to
     * false it is prefixed with {@link #RESET}.
     */
    public static String itemLegacy(Component component) {
        if (component == null) {
            return null;
        }
        String legacy = LEGACY.serialize(component);
        // Only an explicit FALSE gets the reset; unset or TRUE does not. Item names and lore show
        // italic by default, and legacy codes can only switch decorations on, so the leading reset
        // is what keeps the text upright.
        return component.decoration(TextDecoration.ITALIC) == TextDecoration.State.FALSE
                ? RESET + legacy : legacy;
    }

    /**
     * Read §-legacy back as a component. Null in, null out.
     */
    public static Component fromLegacy(String legacy) {
        return legacy == null ? null : LEGACY.deserialize(legacy);
    }

    /** The plain text the component carries, decorations dropped; empty for null. */
    public static String plain(Component component) {
        // This returns an empty string rather than null, so callers can use the result without a
        // null check.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
