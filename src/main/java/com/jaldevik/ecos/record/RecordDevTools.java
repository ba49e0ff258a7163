/*
 * Debugging helpers for recordings: text renderings of flags and actions, and a field-by-field
 * comparison of two Recording objects. compare walks the shared frame prefix, the action lists and
 * the item palettes, using paletteSize and sameAction, and sums the findings into a Diff whose
 * equal() gives a single verdict. paletteSize and setLast reach into RecordingImpl and
 * RecordingServiceImpl only when handed those types; otherwise they fall back or do nothing.
 */
package com.jaldevik.ecos.record;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Narzędzia deweloperskie nagrywarki.
 *
 * <p>{@link #describe} i {@link #flagNames} opisują nagranie tekstowo.
 * {@link #compare} zestawia dwa nagrania klatka po klatce i akcja po akcji.
 */
public final class RecordDevTools {

    private RecordDevTools() {
    }

    /** Nazwy ustawionych flag, np. {@code SNEAK+SPRINT} dla 0x03; {@code -} gdy brak. */
    public static String flagNames(final int flags) {
        final StringBuilder sb = new StringBuilder();
        // Index i names bit 1<<i in FrameFlags order; for example, 0xA1 sets bits 0, 5 and 7 and
        // gives SNEAK+SWING+HURT. Bits above 7 are ignored.
        final String[] names = {
                "SNEAK", "SPRINT", "GROUND", "SWIM",
                "GLIDE", "SWING", "SWING_OFF", "HURT"};
        for (int i = 0; i < names.length; i++) {
            if ((flags & (1 << i)) != 0) {
                if (!sb.isEmpty()) {
                    sb.append('+');
                }
                sb.append(names[i]);
            }
        }
        return sb.isEmpty() ? "-" : sb.toString();
    }

    /** Opis jednej akcji w jednej linii. */
    public static String describe(final RecordedAction action) {
        // The switch has no default and relies on RecordedAction being sealed, so any new
        // permitted record must get a case here or this code stops compiling.
        return switch (action) {
            case RecordedAction.InputUse a -> "t" + a.tick() + ":InputUse("
                    + a.inputId() + "," + a.newState() + ")";
            case RecordedAction.Openable a -> "t" + a.tick() + ":Openable("
                    + a.x() + "," + a.y() + "," + a.z() + "," + a.open() + ")";
            case RecordedAction.BlockBreak a -> "t" + a.tick() + ":BlockBreak("
                    + a.x() + "," + a.y() + "," + a.z() + "," + block(a.expected()) + ")";
            case RecordedAction.BlockPlace a -> "t" + a.tick() + ":BlockPlace("
                    + a.x() + "," + a.y() + "," + a.z() + "," + block(a.placed())
                    + ",was:" + block(a.previous()) + ")";
            // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is.
            case RecordedAction.Attack a -> String.format(Locale.ROOT,
                    "t%d:Attack(yaw=%.1f,pitch=%.1f,dmg=%.2f,crit=%s)",
                    a.tick(), a.yaw(), a.pitch(), a.damage(), a.critical());
            case RecordedAction.Shoot a -> String.format(Locale.ROOT,
                    "t%d:Shoot(%s,%.2f,%.2f,%.2f)", a.tick(), a.kind(), a.vx(), a.vy(), a.vz());
            case RecordedAction.Equip a -> "t" + a.tick() + ":Equip(" + a.slot()
                    + "," + a.paletteIndex() + ")";
            case RecordedAction.KeyPickup a -> "t" + a.tick() + ":KeyPickup("
                    + a.inputId() + ")";
            case RecordedAction.LootPickup a -> "t" + a.tick() + ":LootPickup("
                    + a.lootId() + ")";
            case RecordedAction.Death a -> "t" + a.tick() + ":Death(" + a.cause() + ")";
            case RecordedAction.End a -> "t" + a.tick() + ":End(" + a.cause() + ")";
        };
    }

    /** Stan bloku jako tekst bez spacji; {@code null} dla braku bloku. */
    private static String block(final org.bukkit.block.data.BlockData data) {
        // Replacing spaces keeps the block state as one token with no whitespace.
        return data == null ? "null" : data.getAsString().replace(' ', '_');
    }

    /** Rozmiar palety; bez dostępu do palety największy indeks przedmiotu z klatek. */
    public static int paletteSize(final Recording recording) {
        if (recording instanceof RecordingImpl impl) {
            return impl.paletteSize();
        }
        // For other recordings, the highest held index seen in any frame stands in for the size; a
        // SimpleRecording, whose frames all hold 0, gives 0.
        int max = 0;
        for (int i = 0; i < recording.length(); i++) {
            max = Math.max(max, recording.frame(i).heldItem());
        }
        return max;
    }

    /** Zapisuje ostatnie nagranie w {@link RecordingServiceImpl}; dla innych obiektów nic nie robi. */
    public static void setLast(final Object service, final Recording recording) {
        if (service instanceof RecordingServiceImpl impl) {
            impl.setLastRecording(recording);
        }
    }

    /* ---------- porównanie round-tripu ---------- */

    /**
     * Różnice między dwoma nagraniami. Błąd pozycji jest jedną liczbą
     * (maksimum), pozostałe pola liczą różniące się elementy.
     */
    public record Diff(boolean sameHeader, double maxPositionError,
                       int angleDiffs, int flagDiffs, int heldDiffs,
                       int actionDiffs, int itemDiffs) {

        public boolean equal() {
            // Position must agree within this fixed tolerance, while every counter must be exactly
            // zero; the header flag also covers a difference in length.
            return this.sameHeader && this.maxPositionError <= 0.0002220703125
                    && this.angleDiffs == 0 && this.flagDiffs == 0 && this.heldDiffs == 0
                    && this.actionDiffs == 0 && this.itemDiffs == 0;
        }
    }

    public static Diff compare(final Recording a, final Recording b) {
        // Only the first n frames are compared, and extra frames in the longer recording show up
        // only through sameHeader.
        final int n = Math.min(a.length(), b.length());
        double maxErr = 0;
        int angles = 0;
        int flags = 0;
        int held = 0;
        for (int i = 0; i < n; i++) {
            final Frame fa = a.frame(i);
            final Frame fb = b.frame(i);
            // The error is the largest absolute difference on any one axis, not a distance; frames
            // offset by 0.1 on x and 0.2 on z give 0.2.
            maxErr = Math.max(maxErr, Math.abs(fa.x() - fb.x()));
            maxErr = Math.max(maxErr, Math.abs(fa.y() - fb.y()));
            maxErr = Math.max(maxErr, Math.abs(fa.z() - fb.z()));
            // Kąty różniące się o najwyżej 0,01° uznajemy za równe.
            if (Math.abs(fa.yaw() - fb.yaw()) > 0.01F
                    || Math.abs(fa.pitch() - fb.pitch()) > 0.01F) {
                // A frame counts once even if both its yaw and its pitch differ.
                angles++;
            }
            if (fa.flags() != fb.flags()) {
                flags++;
            }
            if (fa.heldItem() != fb.heldItem()) {
                held++;
            }
        }
        final List<RecordedAction> ja = a.actions();
        final List<RecordedAction> jb = b.actions();
        // Actions are paired by position: 5 actions against 3, with one mismatched pair among the
        // first 3, give 2 + 1 = 3.
        int acts = Math.abs(ja.size() - jb.size());
        for (int i = 0; i < Math.min(ja.size(), jb.size()); i++) {
            if (!sameAction(ja.get(i), jb.get(i))) {
                acts++;
            }
        }
        // Palette entries start at index 1, as in ItemPalette, and are compared with isSimilar.
        int items = Math.abs(paletteSize(a) - paletteSize(b));
        for (int i = 1; i <= Math.min(paletteSize(a), paletteSize(b)); i++) {
            if (!a.item(i).isSimilar(b.item(i))) {
                items++;
            }
        }
        // The recording id and the skin are not part of the header check.
        final boolean header = a.length() == b.length()
                && Objects.equals(a.owner(), b.owner())
                && Objects.equals(a.ownerName(), b.ownerName())
                && a.round() == b.round();
        return new Diff(header, maxErr, angles, flags, held, acts, items);
    }

    /** Akcje blokowe porównuje po tekście stanu bloku, pozostałe przez {@code equals}. */
    public static boolean sameAction(final RecordedAction a, final RecordedAction b) {
        // Block actions compare their block data through block(), so two null states match and
        // equal state text counts as equal.
        if (a instanceof RecordedAction.BlockBreak ba
                && b instanceof RecordedAction.BlockBreak bb) {
            return ba.tick() == bb.tick() && ba.x() == bb.x() && ba.y() == bb.y()
                    && ba.z() == bb.z()
                    && block(ba.expected()).equals(block(bb.expected()));
        }
        if (a instanceof RecordedAction.BlockPlace pa
                && b instanceof RecordedAction.BlockPlace pb) {
            return pa.tick() == pb.tick() && pa.x() == pb.x() && pa.y() == pb.y()
                    && pa.z() == pb.z()
                    && block(pa.placed()).equals(block(pb.placed()))
                    && block(pa.previous()).equals(block(pb.previous()));
        }
        // All other actions fall back to record equality.
        return Objects.equals(a, b);
    }
}
