package com.jaldevik.ecos.platform.spigot;

import com.jaldevik.ecos.platform.TextCodec;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/** Converts Adventure {@link Component}s to BungeeCord {@link BaseComponent}s for Spigot. */
final class SpigotText {

    private SpigotText() {
    }

    static BaseComponent bungee(Component component) {
        if (component == null) {
            // Null gives empty text, never null; a null parse result below does the same.
            return new TextComponent("");
        }
        // Converted through JSON first; if parsing throws, the legacy fallback keeps text and
        // colours but loses anything legacy codes cannot express.
        try {
            BaseComponent parsed = ComponentSerializer.deserialize(TextCodec.json(component));
            return parsed == null ? new TextComponent("") : parsed;
        } catch (RuntimeException ignored) {
            // If the JSON cannot be parsed, fall back to legacy colour codes rather than dropping
            // the whole message.
            return new TextComponent(TextComponent.fromLegacyText(TextCodec.legacy(component)));
        }
    }
}
