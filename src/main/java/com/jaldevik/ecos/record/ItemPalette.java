package com.jaldevik.ecos.record;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Paleta przedmiotów jednego nagrania.
 *
 * <p>{@code isSimilar} ignoruje ilość, więc ten sam przedmiot w innej ilości
 * nie tworzy nowego wpisu. Wpisy są kopiami z ilością 1.
 *
 * <p>Zwraca 0 dla pustej ręki i 1+ dla indeksów palety; paleta mieści najwyżej
 * {@link #MAX} wpisów, potem zwraca 0 i zapamiętuje przepełnienie.
 */
final class ItemPalette {

    static final int MAX = 255;

    private final List<ItemStack> items = new ArrayList<>();
    private ItemStack lastItem;
    private int lastIndex;
    private boolean overflowed;

    /** Pusty przedmiot to wzorzec 0; wpisy palety zaczynają się od 1. */
    int indexOf(final ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return 0;
        }
        // The last match is cached so an item held for many ticks skips the linear scan. lastIndex
        // is only meaningful while lastItem is non-null.
        if (lastItem != null && lastItem.isSimilar(item)) {
            return lastIndex;
        }
        for (int i = 0; i < items.size(); i++) {
            final ItemStack known = items.get(i);
            if (known.isSimilar(item)) {
                return remember(known, i + 1);
            }
        }
        // Once MAX distinct items are stored, every new item gets 0, the same value as an empty
        // hand, and cannot be told apart from it. Indices 1..255 fit in an unsigned byte.
        if (items.size() >= MAX) {
            overflowed = true;
            return 0;
        }
        final ItemStack copy = item.clone();
        copy.setAmount(1);
        items.add(copy);
        // The index equals the new list size, so the first entry gets 1.
        return remember(copy, items.size());
    }

    private int remember(final ItemStack item, final int index) {
        lastItem = item;
        lastIndex = index;
        return index;
    }

    boolean overflowed() {
        return overflowed;
    }

    List<ItemStack> items() {
        return items;
    }
}
