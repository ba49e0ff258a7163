package com.jaldevik.ecos.record;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Zdarzenie zapisane w nagraniu wraz z tikiem, w którym nastąpiło.
 */
public sealed interface RecordedAction
        permits RecordedAction.InputUse,
                RecordedAction.Openable,
                RecordedAction.BlockBreak,
                RecordedAction.BlockPlace,
                RecordedAction.Attack,
                RecordedAction.Shoot,
                RecordedAction.Equip,
                RecordedAction.KeyPickup,
                RecordedAction.LootPickup,
                RecordedAction.Death,
                RecordedAction.End {

    /**
     * The recording tick at which the action happened. SimpleRecording.actionsAt matches it
     * exactly. The interface is sealed, so adding a record here forces exhaustive switches such as
     * RecordDevTools.describe to handle it.
     */
    int tick();

    /** Użycie wejścia {@code inputId} i jego nowy stan. */
    record InputUse(int tick, int inputId, boolean newState) implements RecordedAction {
    }

    /** Otwarcie lub zamknięcie bloku otwieralnego. */
    record Openable(int tick, int x, int y, int z, boolean open) implements RecordedAction {
    }

    /**
     * Zniszczenie bloku.
     *
     * @param expected stan bloku przed zniszczeniem.
     */
    record BlockBreak(int tick, int x, int y, int z, BlockData expected) implements RecordedAction {
    }

    /**
     * Postawienie bloku.
     *
     * @param previous stan bloku przed postawieniem.
     */
    record BlockPlace(int tick, int x, int y, int z, BlockData placed, BlockData previous)
            implements RecordedAction {
    }

    /** Atak z kierunkiem patrzenia, obrażeniami i informacją o trafieniu krytycznym. */
    record Attack(int tick, float yaw, float pitch, double damage, boolean critical)
            implements RecordedAction {
    }

    /** Wystrzał pocisku z prędkością początkową. */
    record Shoot(int tick, ProjectileKind kind, double vx, double vy, double vz)
            implements RecordedAction {
    }

    /**
     * Zmiana przedmiotu w slocie.
     *
     * @param paletteIndex 0 dla pustej ręki lub indeks {@code ItemPalette}.
     */
    record Equip(int tick, EquipmentSlot slot, int paletteIndex) implements RecordedAction {
    }

    /** Podniesienie klucza do wejścia {@code inputId}. */
    record KeyPickup(int tick, int inputId) implements RecordedAction {
    }

    /** Podniesienie łupu {@code lootId}. */
    record LootPickup(int tick, int lootId) implements RecordedAction {
    }

    /** Śmierć nagrywanego gracza. */
    record Death(int tick, DeathCause cause) implements RecordedAction {
    }

    /** Koniec nagrania. */
    record End(int tick, EndCause cause) implements RecordedAction {
    }

    /**
     * Shoot stores the kind, and describe prints it by its enum name.
     */
    enum ProjectileKind { ARROW, SPECTRAL_ARROW }

    enum DeathCause { PLAYER, ECHO, ZONE, FALL, OTHER }

    enum EndCause { CUT, QUIT, LEFT, KICKED, DEATH_ZONE, MODE }
}
