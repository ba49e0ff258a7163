package com.jaldevik.ecos.body;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

/** What the body should show: nametag, description, color, glow and frozen state. */
public record EchoLook(Component name, Component description,
                       TextColor color, boolean glow, boolean frozen) {
}
