/*
 * Draws the editor's feedback for one builder from the session's draft: text-display labels that
 * are spawned hidden and shown only to that player, dust particle outlines sent to that player
 * alone, and a boss bar for the assistant's current step. Labels are entities that stay until
 * removed, so they are rebuilt only when the session marks them dirty or one has gone. Particles
 * fade on their own, so outlines are sent again on every call. The session holds the label
 * entities, the bar and the step last announced, and these methods read and update that state.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.body.EchoFx;
import com.jaldevik.ecos.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

/**
 * What the editor shows its builder: floating labels on the elements, particle outlines of the
 * region, doors, zones and the wand selection, and the assistant's boss bar.
 */
final class EditorVisuals {

    /**
     * One dust colour per kind of outline, so the region, doors, zones and the wand selection can
     * be told apart.
     */
    private static final Particle.DustOptions REGION = EchoFx.dust(NamedTextColor.AQUA, 1f);
    private static final Particle.DustOptions DOOR = EchoFx.dust(NamedTextColor.GOLD, 1f);
    private static final Particle.DustOptions ZONE = EchoFx.dust(NamedTextColor.GREEN, 1f);
    private static final Particle.DustOptions SELECTION = EchoFx.dust(NamedTextColor.LIGHT_PURPLE, 1f);

    private final EcosPlugin plugin;
    /** Marks every label entity, so a crash's leftovers can be found on the next start. */
    private final NamespacedKey labelKey;

    EditorVisuals(EcosPlugin plugin) {
        this.plugin = plugin;
        this.labelKey = new NamespacedKey(plugin, "editor_label");
    }

    NamespacedKey labelKey() {
        return labelKey;
    }

    // ---- labels ------------------------------------------------------------------

    /**
     * Redraws the labels after a change, and every 20th pass when one has gone (its chunk
     * unloaded). Labels are only spawned in loaded chunks.
     */
    void refreshLabels(Player player, EditorSession s) {
        // Returns early unless the labels are dirty, or this is a pass where the session tick
        // count is a multiple of 20 and some label is no longer valid. For example, at tick 40
        // with all labels valid nothing happens, and at tick 41 nothing happens even with a dead
        // label. An empty list passes allMatch, so with no labels only a change triggers a redraw.
        if (!s.labelsDirty && (s.ticks % 20 != 0 || s.labels.stream().allMatch(Entity::isValid))) return;
        // Old labels go first so a redraw never leaves duplicates. The flag is reset before the
        // world check, so a missing world does not force a rebuild on every pass.
        clearLabels(s);
        s.labelsDirty = false;
        ArenaDraft d = s.draft;
        // With no world name, or a world that is not loaded, no labels are drawn and the list
        // stays empty until the next change.
        World world = d.world == null ? null : Bukkit.getWorld(d.world);
        if (world == null) return;
        for (int i = 0; i < d.spawns.size(); i++) {
            SpawnDef sp = d.spawns.get(i);
            // Spawns are numbered from 1 in list order. A spawn without a team gets an empty team
            // text.
            label(player, s, world, sp.pos(), 2.2, "editor.label.spawn", "n", i + 1, "team", sp.team() == null ? ""
                    : plugin.msg().raw(player, "editor.label.team", "team", teamName(player, sp.team())));
        }
        for (InputDef in : d.inputs) {
            // Input and key labels sit at the centre of their block (+0.5 on x and z). The kind's
            // message key is the lowercased enum name.
            label(player, s, world, new Pos(in.x() + 0.5, in.y(), in.z() + 0.5, 0, 0), 1.2, "editor.label.input",
                    "n", in.id(), "kind", plugin.msg().raw(player, "editor.kind." + in.kind().name().toLowerCase(Locale.ROOT)));
            if (in.key() != null) {
                // An input with a key block gets a second label there, with the same id.
                label(player, s, world, new Pos(in.key().x() + 0.5, in.key().y(), in.key().z() + 0.5, 0, 0), 1.2,
                        "editor.label.key", "n", in.id());
            }
        }
        for (DoorDef door : d.doors) {
            // Door and zone labels sit on the middle of the box's top face. The door label lists
            // the ids of its linked inputs.
            label(player, s, world, top(door.box()), 0.5, "editor.label.door", "n", door.id(), "inputs", links(door));
        }
        for (int i = 0; i < d.zones.size(); i++) {
            label(player, s, world, top(d.zones.get(i).box()), 0.9, "editor.label.zone",
                    "n", i + 1, "role", roleName(player, d.zones.get(i)));
        }
        for (int i = 0; i < d.loot.size(); i++) {
            LootDef l = d.loot.get(i);
            label(player, s, world, new Pos(l.x() + 0.5, l.y(), l.z() + 0.5, 0, 0), 1.2, "editor.label.loot", "n", i + 1);
        }
        // The waiting and spectator points are used as stored, without the +0.5 block centring.
        if (d.waiting != null) label(player, s, world, d.waiting, 2.2, "editor.label.waiting");
        if (d.spectator != null) label(player, s, world, d.spectator, 2.2, "editor.label.spectator");
    }

    /** The middle of the box's top face. */
    private static Pos top(BlockBox b) {
        // Adds 1 to max so the box spans whole blocks. Example: minX 0 and maxX 3 give (0+3+1)/2 =
        // 2.0, the middle of the span from 0 to 4, and y is maxY+1, the top face.
        return new Pos((b.minX() + b.maxX() + 1) / 2.0, b.maxY() + 1, (b.minZ() + b.maxZ() + 1) / 2.0, 0, 0);
    }

    /** A label {@code lift} blocks above the point, shown only to the builder. */
    private void label(Player player, EditorSession s, World world, Pos at, double lift, String key, Object... kv) {
        // The chunk coordinate is the floored block coordinate shifted right by 4. For x = -0.5
        // this gives floor -1 and chunk -1. A skipped label is never added to the list, so the
        // every-20th-pass check cannot bring it back; only the next change does.
        if (!world.isChunkLoaded((int) Math.floor(at.x()) >> 4, (int) Math.floor(at.z()) >> 4)) return;
        Component text = plugin.msg().component(player, key, kv);
        // The consumer runs before the entity enters the world. It is therefore already hidden,
        // non-persistent (not saved with the chunk) and tagged with labelKey when any client could
        // see it.
        TextDisplay display = world.spawn(new Location(world, at.x(), at.y() + lift, at.z()), TextDisplay.class, td -> {
            td.setPersistent(false);
            td.setVisibleByDefault(false);
            td.setBillboard(Display.Billboard.CENTER);
            td.getPersistentDataContainer().set(labelKey, PersistentDataType.BYTE, (byte) 1);
            Platform.get().text(td, text);
        });
        // Makes the hidden label visible to the builder alone.
        player.showEntity(plugin, display);
        s.labels.add(display);
    }

    /** Removes the session's labels; works while the builder is offline. */
    void clearLabels(EditorSession s) {
        // Entities that are no longer valid are skipped. The list is cleared in every case, so it
        // never keeps dead references.
        for (Entity e : s.labels) {
            if (e.isValid()) e.remove();
        }
        s.labels.clear();
    }

    // ---- outlines ----------------------------------------------------------------

    /** The region, door and zone outlines, and the wand selection while the wand is held. */
    void drawParticles(Player player, EditorSession s, EditorServiceImpl.Selection sel, boolean wand) {
        ArenaDraft d = s.draft;
        // Draft outlines appear only while the player is in the draft's world. The selection is
        // checked against its own world in drawSelection.
        if (player.getWorld().getName().equals(d.world)) {
            if (d.region != null) outline(player, d.region, REGION);
            for (DoorDef door : d.doors) outline(player, door.box(), DOOR);
            for (ZoneDef z : d.zones) outline(player, z.box(), ZONE);
        }
        if (wand && sel != null) drawSelection(player, sel);
    }

    /** The wand selection; a single corner is marked as one block. */
    void drawSelection(Player player, EditorServiceImpl.Selection sel) {
        if (!player.getWorld().getName().equals(sel.world())) return;
        // pos1 is used first and pos2 only when pos1 is unset. With neither set and the selection
        // incomplete, nothing is drawn.
        int[] c = sel.pos1() != null ? sel.pos1() : sel.pos2();
        if (sel.complete()) outline(player, sel.box(), SELECTION);
        else if (c != null) outline(player, new BlockBox(c[0], c[1], c[2], c[0], c[1], c[2]), SELECTION);
    }

    /** The 12 edges of the box, for this player only; long edges get at most 33 points. */
    private static void outline(Player player, BlockBox b, Particle.DustOptions dust) {
        // hi is max+1 so the outline wraps the outer faces of the blocks. A one-block box 0..0
        // spans 0 to 1.
        double[] lo = {b.minX(), b.minY(), b.minZ()};
        double[] hi = {b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1};
        for (int axis = 0; axis < 3; axis++) {
            double length = hi[axis] - lo[axis];
            // The step is at least half a block. A 64-long edge gets step 2 and points at t = 0,
            // 2, …, 64, which is 33 points. A 3-long edge gets step 0.5 and 7 points. The 1e-6
            // slack keeps the far end despite rounding in t.
            double step = Math.max(0.5, length / 32);
            // u and v are the other two axes in cyclic order: for axis 0 (x) they are y and z.
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            // The four edges along this axis, one per corner of the other two.
            for (int corner = 0; corner < 4; corner++) {
                double[] p = new double[3];
                // Bit 0 of corner picks lo or hi on u, and bit 1 does the same on v. Corners 0 to
                // 3 give (lo,lo), (hi,lo), (lo,hi), (hi,hi).
                p[u] = (corner & 1) == 0 ? lo[u] : hi[u];
                p[v] = (corner & 2) == 0 ? lo[v] : hi[v];
                for (double t = 0; t <= length + 1e-6; t += step) {
                    p[axis] = lo[axis] + t;
                    // Sent through the player, so only this player sees it: one particle, no
                    // spread, extra 0.
                    player.spawnParticle(Particle.DUST, p[0], p[1], p[2], 1, 0, 0, 0, 0, dust);
                }
            }
        }
    }

    // ---- assistant bar -----------------------------------------------------------

    /**
     * Shows the current assistant step and the share of steps done, and announces a new step in
     * chat once. The steps are worked out again on slow passes, or when a step is due to be
     * announced.
     */
    void updateBars(Player player, EditorSession s, ValidationContext ctx, boolean slow) {
        // On fast passes the work is skipped once a bar exists and the step has been announced.
        // The first call always builds the bar.
        if (!slow && s.bossBar != null && s.announcedStep) return;
        Arena arena = s.arena();
        // A null step means every step is done, which gives the green "done" title and the
        // all-done message.
        Assistant.Step step = Assistant.current(arena, ctx, s.skipped);
        String name = step == null ? "" : plugin.msg().raw(player, "editor.step." + step.key() + ".name");
        Component title;
        if (step == null) {
            title = plugin.msg().component(player, "editor.bar.done", "arena", arena.id());
        } else {
            String shown = name;
            // Only the spawns step adds a count, shown as placed against needed.
            if (step == Assistant.Step.SPAWNS) {
                Assistant.Progress p = Assistant.spawnProgress(arena, ctx);
                shown = plugin.msg().raw(player, "editor.bar.spawns", "name", name, "count", p.count(), "needed", p.needed());
            }
            title = plugin.msg().component(player, "editor.bar.step",
                    "n", step.number(), "total", Assistant.Step.values().length, "name", shown);
        }
        // Clamped because an Adventure boss bar accepts progress only from 0 to 1.
        float progress = Math.max(0f, Math.min(1f, Assistant.progress(arena, ctx)));
        BossBar.Color color = step == null ? BossBar.Color.GREEN : BossBar.Color.BLUE;
        // The bar is created once and then changed in place, so the player never sees two bars.
        if (s.bossBar == null) {
            s.bossBar = BossBar.bossBar(title, progress, color, BossBar.Overlay.PROGRESS);
            Platform.get().showBossBar(player, s.bossBar);
        } else {
            s.bossBar.name(title);
            s.bossBar.progress(progress);
            s.bossBar.color(color);
        }
        // Announces when the step differs from the one last shown, null included, or when the
        // announced flag has been cleared. After that it stays quiet until one of these changes.
        if (step != s.shownStep || !s.announcedStep) {
            if (step == null) plugin.msg().send(player, "editor.step.all-done", "arena", arena.id());
            else plugin.msg().send(player, "editor.step.announce", "n", step.number(), "name", name,
                    "hint", plugin.msg().raw(player, "editor.step." + step.key() + ".hint", "arena", arena.id()));
            s.shownStep = step;
            s.announcedStep = true;
        }
    }

    /** Hides the bar; a later update shows a new one. {@code player} may be null (offline). */
    void hideBars(Player player, EditorSession s) {
        // With no bar there is nothing to hide. The field is cleared even for an offline player,
        // so the next update builds and shows a new bar.
        if (s.bossBar == null) return;
        if (player != null) Platform.get().hideBossBar(player, s.bossBar);
        s.bossBar = null;
    }

    // ---- names -------------------------------------------------------------------

    /** The team's translated name, or its id when there is none. */
    String teamName(Player viewer, String team) {
        String key = "editor.team." + team;
        // A team with no message of its own falls back to its raw id.
        return plugin.msg().has(key) ? plugin.msg().raw(viewer, key) : team;
    }

    /** The zone's role, with its team when it has one. */
    String roleName(Player viewer, ZoneDef z) {
        // The key is the enum name lowercased with '_' turned into '-', so a role FOO_BAR reads
        // editor.role.foo-bar.
        String role = plugin.msg().raw(viewer, "editor.role." + z.role().name().toLowerCase(Locale.ROOT).replace('_', '-'));
        return z.team() == null ? role
                : role + " " + plugin.msg().raw(viewer, "editor.label.team", "team", teamName(viewer, z.team()));
    }

    /** The door's inputs as "#1, #2", or "-" without any. */
    static String links(DoorDef door) {
        // Example: inputs [1, 2] give "#1, #2". A null door or one with no inputs gives "-".
        if (door == null || door.inputs().isEmpty()) return "-";
        List<String> ids = new ArrayList<>();
        for (Integer id : door.inputs()) ids.add("#" + id);
        return String.join(", ", ids);
    }
}
