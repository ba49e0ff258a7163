package com.jaldevik.ecos.arena.example;

import java.util.ArrayList;
import java.util.List;

/** All example builders in the plugin, in menu order. */
public final class ExampleBuilders {

    /**
     * This order sets both the menu order and the slots from cell(), so reordering it moves
     * existing slots.
     */
    private static final List<ExampleArenaBuilder> EXAMPLES = List.of(
            new TutorialBuilder(),
            new BankBuilder(),
            new PitBuilder());

    /** Dev tools, not listed among the examples. */
    private static final List<ExampleArenaBuilder> DEV =
            List.of(new FlatTestArenaBuilder());

    private ExampleBuilders() {}

    public static List<ExampleArenaBuilder> all() {
        return EXAMPLES;
    }

    /** Every buildable structure: examples plus dev tools. */
    public static List<ExampleArenaBuilder> everything() {
        // Each call returns a fresh mutable list, with the dev builders after the examples.
        var all = new ArrayList<>(EXAMPLES);
        all.addAll(DEV);
        return all;
    }

    public static ExampleArenaBuilder find(String id) {
        for (var builder : everything()) {
            if (builder.id().equalsIgnoreCase(id)) {
                return builder;
            }
        }
        // Also returned for a null id, since equalsIgnoreCase(null) is false.
        return null;
    }

    /** Placement slot of an example, by menu order (tutorial 0, bank 1, …). */
    public static int cell(String id) {
        var all = everything();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equalsIgnoreCase(id)) {
                return i;
            }
        }
        // An unknown id gets the slot one past the last builder, which no listed builder uses.
        return all.size();
    }
}
