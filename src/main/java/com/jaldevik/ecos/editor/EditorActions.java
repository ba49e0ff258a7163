/*
 * Applies a player's editor commands and menu choices to the arena draft held in an EditorSession.
 * Each change method checks its input, reports problems through the plugin's localized messages,
 * edits s.draft and then calls s.markChanged(). Adds and updates also play the editor sound
 * through added(). Elements are addressed by "type:n" references parsed by Ref. Inputs and doors
 * are looked up by their stored id, while zones, loot and spawns are looked up by their 1-based
 * list position. Listing and teleporting read the built arena from s.arena(), and sameWorld ties
 * the draft's world to the player until a region exists.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.arena.DoorDef;
import com.jaldevik.ecos.arena.InputDef;
import com.jaldevik.ecos.arena.InputKind;
import com.jaldevik.ecos.arena.LootDef;
import com.jaldevik.ecos.arena.Pos;
import com.jaldevik.ecos.arena.SpawnDef;
import com.jaldevik.ecos.arena.ZoneDef;
import com.jaldevik.ecos.arena.ZoneRole;
import com.jaldevik.ecos.util.Compat;
import com.jaldevik.ecos.util.Locs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Editor operations: commands and menus apply their changes to the draft here.
 */
public final class EditorActions {

  /**
   * The order matters: addInput gives a new lock the first color in this list that no input uses
   * yet. The key-color property only accepts values from this list, and listing shows a color
   * through the "editor.key-color." message key plus the color.
   */
  public static final List<String> KEY_COLORS = List.of("red", "blue", "yellow", "green");
  /**
   * Shown to the player when a role name is not recognized. The lookup itself goes through role(),
   * which upper-cases the name and turns '-' into '_' before calling ZoneRole.valueOf.
   */
  public static final List<String> ZONE_ROLES = List.of("vault", "exit", "death", "no-echo", "crown",
      "base", "hint", "finish", "checkpoint");
  public static final List<String> INPUT_KINDS = List.of("plate", "button", "lever", "target", "lock",
      "clock");

  private final EcosPlugin plugin;
  private final EditorServiceImpl editor;

  /**
   * Package-private, so only code in the editor package can build this class; all state lives in
   * the session passed to each call.
   */
  EditorActions(EcosPlugin plugin, EditorServiceImpl editor) {
    this.plugin = plugin;
    this.editor = editor;
  }

  /* ---- region and positions ------------------------------------------------ */

  public void setRegion(Player p, EditorSession s) {
    // The player's current selection comes from the editor service, and nothing is changed unless
    // it is complete.
    EditorServiceImpl.Selection sel = editor.selection(p);
    if (!sel.complete()) {
      plugin.msg().send(p, "editor.selection.incomplete");
      return;
    }
    BlockBox b = sel.box();
    // A limit of zero or below turns the size check off. With the default of 400000, a 100 x 50 x
    // 100 selection (500000 blocks) is refused.
    long max = plugin.getConfig().getLong("arenas.max-region-blocks", 400_000);
    if (max > 0 && b.volume() > max) {
      plugin.msg().send(p, "editor.region.too-big", "blocks", b.volume(), "max", max);
      return;
    }
    // Setting the region also fixes the draft's world; from then on sameWorld refuses edits made
    // from any other world.
    s.draft.world = sel.world();
    s.draft.region = b;
    s.markChanged();
    plugin.msg().send(p, "editor.region.set", "x", b.sizeX(), "y", b.sizeY(), "z", b.sizeZ(), "blocks",
        b.volume());
    added(p);
  }

  public void setWaiting(Player p, EditorSession s) {
    // Stores the player's full location, yaw and pitch included, after rounding in pos().
    s.draft.waiting = pos(p.getLocation());
    s.markChanged();
    plugin.msg().send(p, "editor.waiting.set", "pos", Locs.pretty(p.getLocation()));
    added(p);
  }

  public void setSpectator(Player p, EditorSession s) {
    s.draft.spectator = pos(p.getLocation());
    s.markChanged();
    plugin.msg().send(p, "editor.spectator.set", "pos", Locs.pretty(p.getLocation()));
    added(p);
  }

  public void addSpawn(Player p, EditorSession s, String team) {
    if (!sameWorld(p, s)) return;
    List<String> teams = teams();
    // Without a team, a war arena assigns the team that has the fewest spawns so far.
    if (team == null && s.draft.modes.contains("war")) {
      // Every configured team starts at zero, so a team with no spawns yet can be chosen. Spawns
      // with a team outside the list are counted but never compared.
      Map<String, Integer> count = new HashMap<>();
      for (String t : teams) count.put(t, 0);
      for (SpawnDef sp : s.draft.spawns)
        if (sp.team() != null) count.merge(sp.team(), 1, Integer::sum);
      // The comparison is strict, so on a tie the team listed earlier in the config wins. For
      // example, red 2 and blue 1 gives blue, while red 1 and blue 1 gives red.
      for (String t : teams)
        if (team == null || count.get(t) < count.get(team)) team = t;
    }
    // The team, whether given or chosen above, is lower-cased and must be configured. A null team,
    // as in a non-war arena with no team given, adds a spawn without a team.
    if (team != null) {
      team = team.toLowerCase(Locale.ROOT);
      if (!teams.contains(team)) {
        plugin.msg().send(p, "editor.unknown-team", "team", team, "teams", String.join(", ", teams));
        return;
      }
    }
    s.draft.spawns.add(new SpawnDef(pos(p.getLocation()), team));
    s.markChanged();
    // The number reported is the new spawn's 1-based position, which is the list size after the
    // add.
    plugin.msg().send(p, "editor.spawn.added", "n", s.draft.spawns.size(), "team",
        team == null ? "" : plugin.msg().raw(p, "editor.label.team", "team", editor.visuals().teamName(p, team)));
    added(p);
  }

  public void deleteSpawn(Player p, EditorSession s, Integer n) {
    List<SpawnDef> spawns = s.draft.spawns;
    if (spawns.isEmpty()) {
      plugin.msg().send(p, "editor.spawn.none");
      return;
    }
    int index;
    if (n != null) {
      // Spawn numbers given by the player are 1-based; "spawn:1" removes the first list entry.
      index = n - 1;
      if (index < 0 || index >= spawns.size()) {
        plugin.msg().send(p, "editor.element.unknown", "ref", "spawn:" + n);
        return;
      }
    } else {
      // without a number, the nearest one to where the player stands
      index = 0;
      // Compares squared distances, which is enough for picking the minimum and avoids a square
      // root. On equal distances the earlier spawn is kept. For example, spawns at distance
      // squared 9 and 4 pick the second one.
      double best = Double.MAX_VALUE;
      Location loc = p.getLocation();
      for (int i = 0; i < spawns.size(); i++) {
        Pos sp = spawns.get(i).pos();
        double d = (sp.x() - loc.getX()) * (sp.x() - loc.getX())
            + (sp.y() - loc.getY()) * (sp.y() - loc.getY())
            + (sp.z() - loc.getZ()) * (sp.z() - loc.getZ());
        if (d < best) {
          best = d;
          index = i;
        }
      }
    }
    // Later spawns move down by one position, so their numbers in later commands change.
    spawns.remove(index);
    s.markChanged();
    plugin.msg().send(p, "editor.spawn.removed", "n", index + 1, "left", spawns.size());
  }

  /* ---- inputs --------------------------------------------------------------- */

  /**
   * Detects an input kind from a block type; null if it is not an activatable
   * block.
   */
  public static InputKind detectKind(Material m) {
    // Matches on the end of the enum name, so every pressure plate and button material is
    // recognized without listing them. Any other block gives null, and addInput then opens the
    // kind menu.
    String n = m.name();
    if (n.endsWith("_PRESSURE_PLATE")) return InputKind.PLATE;
    if (n.endsWith("_BUTTON")) return InputKind.BUTTON;
    if (m == Material.LEVER) return InputKind.LEVER;
    if (m == Material.TARGET) return InputKind.TARGET;
    return null;
  }

  public void addInput(Player p, EditorSession s, Block b, InputKind kind) {
    // A missing block, or the wrong world, ends the call with no change to the draft.
    if (!sameWorld(p, s) || b == null) return;
    if (kind == null) kind = detectKind(b.getType());
    // Neither the caller nor the block type gave a kind, so the player picks one from a menu
    // instead of getting an error.
    if (kind == null) {
      editor.menus().openKindMenu(p, s, b);
      return;
    }
    // Only non-clock inputs are held to one per block; a clock is added even where an input
    // already exists.
    if (kind != InputKind.CLOCK) {
      InputDef existing = s.draft.inputAt(b.getX(), b.getY(), b.getZ());
      if (existing != null) {
        plugin.msg().send(p, "editor.element.exists", "ref", "input:" + existing.id());
        return;
      }
    }

    // Inputs get an id from the draft instead of a list position, so door links keep pointing at
    // the right input after other inputs are removed.
    int id = s.draft.nextInputId();
    InputDef.KeyDef key = null;
    InputDef.ClockDef clock = null;
    if (kind == InputKind.LOCK) {
      // the first unused key color; the key spawns where the player stands
      String freeColor = KEY_COLORS.get(0);
      // When all four colors are in use the loop finds none free, and freeColor stays at the first
      // color, so colors then repeat.
      for (String c : KEY_COLORS) {
        boolean used = false;
        for (InputDef in : s.draft.inputs)
          if (in.key() != null && c.equals(in.key().color())) used = true;
        if (!used) {
          freeColor = c;
          break;
        }
      }
      Location l = p.getLocation();
      // The key position is the player's block coordinates, not the input block itself.
      key = new InputDef.KeyDef(freeColor, l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }
    if (kind == InputKind.CLOCK) {
      // active from 0 to 240 ticks by default, not inverted
      clock = new InputDef.ClockDef(0, 240, false);
    }

    // A new input starts with weight 1, duration 0 and no minimum player count. These are the
    // values that inputDetails leaves out of the listing.
    s.draft.inputs.add(new InputDef(id, kind, b.getX(), b.getY(), b.getZ(), 1, 0, 0, key, clock));
    s.markChanged();
    plugin.msg().send(p, "editor.input.added", "n", id, "kind", kindName(p, kind), "pos", Locs.blockKey(b));
    added(p);
    if (kind == InputKind.LOCK)
      plugin.msg().send(p, "editor.input.lock-hint", "n", id);
    if (kind == InputKind.CLOCK)
      plugin.msg().send(p, "editor.input.clock-hint", "n", id);
    // When doors exist, hint at linking the new input to one.
    if (!s.draft.doors.isEmpty()) plugin.msg().send(p, "editor.input.link-hint", "n", id);
  }

  /* ---- doors ---------------------------------------------------------------- */

  public void addDoor(Player p, EditorSession s) {
    if (!sameWorld(p, s)) return;
    EditorServiceImpl.Selection sel = editor.selection(p);
    if (!sel.complete()) {
      plugin.msg().send(p, "editor.selection.incomplete");
      return;
    }
    int id = s.draft.nextDoorId();
    BlockBox b = sel.box();
    // A new door starts with AIR as open material, no linked inputs, the "all" rule, hold mode
    // (latch false), not inverted and no minimum player count. The argument order matches the
    // DoorDef builds in setProperty.
    s.draft.doors.add(new DoorDef(id, b, Material.AIR, List.of(), true, false, false, 0));
    s.markChanged();
    plugin.msg().send(p, "editor.door.added", "n", id, "blocks", b.volume());
    added(p);
  }

  /* ---- zones ---------------------------------------------------------------- */

  public void addZone(Player p, EditorSession s, String roleName, String team) {
    if (!sameWorld(p, s)) return;
    ZoneRole role = role(roleName);
    if (role == null) {
      plugin.msg().send(p, "editor.zone.unknown-role", "role", roleName, "roles",
          String.join(", ", ZONE_ROLES));
      return;
    }
    EditorServiceImpl.Selection sel = editor.selection(p);
    if (!sel.complete()) {
      plugin.msg().send(p, "editor.selection.incomplete");
      return;
    }
    // Only base zones carry a team; for every other role a team argument is ignored and null is
    // stored.
    String t = null;
    if (role == ZoneRole.BASE) {
      if (team == null) {
        plugin.msg().send(p, "editor.zone.needs-team", "teams", String.join(", ", teams()));
        return;
      }
      t = team.toLowerCase(Locale.ROOT);
      if (!teams().contains(t)) {
        plugin.msg().send(p, "editor.unknown-team", "team", t, "teams", String.join(", ", teams()));
        return;
      }
    }
    // The stored index is the zone's 1-based list position at the time it is added.
    int index = s.draft.zones.size() + 1;
    s.draft.zones.add(new ZoneDef(index, role, sel.box(), t, Map.of(), 0));
    s.markChanged();
    // The zone is read back from the list so roleName gets the same record that was stored.
    ZoneDef z = s.draft.zones.get(s.draft.zones.size() - 1);
    plugin.msg().send(p, "editor.zone.added", "n", s.draft.zones.size(), "role", editor.visuals().roleName(p, z));
    added(p);
    if (role == ZoneRole.HINT)
      plugin.msg().send(p, "editor.zone.hint-hint", "n", s.draft.zones.size());
  }

  /* ---- loot ----------------------------------------------------------------- */

  public void addLoot(Player p, EditorSession s, Block b) {
    if (!sameWorld(p, s) || b == null) return;
    // lootAt counts as a hit only when it returns a positive value, which is the loot number used
    // in the reply.
    int existing = s.draft.lootAt(b.getX(), b.getY(), b.getZ());
    if (existing > 0) {
      plugin.msg().send(p, "editor.element.exists", "ref", "loot:" + existing);
      return;
    }
    // Loot ids are 1-based list positions, the same numbers remove and teleport use for "loot:n".
    s.draft.loot.add(new LootDef(s.draft.loot.size() + 1, b.getX(), b.getY(), b.getZ()));
    s.markChanged();
    plugin.msg().send(p, "editor.loot.added", "n", s.draft.loot.size(), "pos", Locs.blockKey(b));
    added(p);
  }

  /* ---- removal and links ---------------------------------------------------- */

  public void removeAt(Player p, EditorSession s, Block b) {
    // Checks inputs, then loot, then doors, then zones, and the first match wins. So a block
    // inside a door or zone box that also holds an input or loot removes the input or loot, not
    // the box.
    ArenaDraft d = s.draft;
    InputDef in = d.inputAt(b.getX(), b.getY(), b.getZ());
    if (in != null) {
      remove(p, s, "input:" + in.id());
      return;
    }
    int loot = d.lootAt(b.getX(), b.getY(), b.getZ());
    if (loot > 0) {
      remove(p, s, "loot:" + loot);
      return;
    }
    DoorDef door = d.doorAt(b.getX(), b.getY(), b.getZ());
    if (door != null) {
      remove(p, s, "door:" + door.id());
      return;
    }
    int zoneIndex = d.zoneAt(b.getX(), b.getY(), b.getZ());
    if (zoneIndex > 0) {
      remove(p, s, "zone:" + zoneIndex);
      return;
    }
    plugin.msg().send(p, "editor.element.none-here");
  }

  /**
   * Inputs and doors are removed by id through the draft's own methods. Zones, loot and spawns are
   * removed by 1-based list position. A reference that does not parse, has an unknown type or
   * finds nothing all lead to the same unknown-element reply.
   */
  public void remove(Player p, EditorSession s, String ref) {
    Ref r = Ref.parse(ref);
    ArenaDraft d = s.draft;
    boolean removed = false;
    if (r != null) {
      switch (r.type) {
        case "input" -> removed = d.removeInput(r.n);
        case "door" -> removed = d.removeDoor(r.n);
        case "zone" -> {
          // Removing by position moves every later element down by one, so its "zone:n" reference
          // changes.
          if (r.n >= 1 && r.n <= d.zones.size()) {
            d.zones.remove(r.n - 1);
            removed = true;
          }
        }
        case "loot" -> {
          if (r.n >= 1 && r.n <= d.loot.size()) {
            d.loot.remove(r.n - 1);
            removed = true;
          }
        }
        case "spawn" -> {
          if (r.n >= 1 && r.n <= d.spawns.size()) {
            d.spawns.remove(r.n - 1);
            removed = true;
          }
        }
        default -> {
        }
      }
    }
    if (!removed) {
      plugin.msg().send(p, "editor.element.unknown", "ref", ref);
      return;
    }
    s.markChanged();
    // r cannot be null here, because removed only becomes true inside the r != null branch.
    plugin.msg().send(p, "editor.element.removed", "ref", r.type + ":" + r.n);
  }

  public void link(Player p, EditorSession s, int doorId, List<Integer> inputIds, Boolean all, Boolean latch) {
    ArenaDraft d = s.draft;
    // The door and every input id are checked before linking, so one bad id leaves the draft
    // unchanged.
    if (d.door(doorId) == null) {
      plugin.msg().send(p, "editor.element.unknown", "ref", "door:" + doorId);
      return;
    }
    for (Integer inputId : inputIds)
      if (d.input(inputId) == null) {
        plugin.msg().send(p, "editor.element.unknown", "ref", "input:" + inputId);
        return;
      }
    // all and latch may be null and are passed through to the draft as they are.
    d.link(doorId, inputIds, all, latch);
    s.markChanged();
    // The door is read again after linking so the reply shows the rule, mode and links actually
    // stored.
    DoorDef door = d.door(doorId);
    plugin.msg().send(p, "editor.link.done", "door", doorId, "inputs", EditorVisuals.links(door), "rule",
        plugin.msg().raw(p, door.all() ? "editor.rule.all" : "editor.rule.any"), "mode",
        plugin.msg().raw(p, door.latch() ? "editor.door-mode.latch" : "editor.door-mode.hold"));
    added(p);
  }

  public void unlink(Player p, EditorSession s, int doorId, Integer inputIdOrNull) {
    if (s.draft.door(doorId) == null) {
      plugin.msg().send(p, "editor.element.unknown", "ref", "door:" + doorId);
      return;
    }
    // The optional input id is passed straight to the draft; only the door's existence is checked
    // here.
    s.draft.unlink(doorId, inputIdOrNull);
    s.markChanged();
    plugin.msg().send(p, "editor.unlink.done", "door", doorId, "inputs",
        EditorVisuals.links(s.draft.door(doorId)));
  }

  /* ---- list and property --------------------------------------------------- */

  public void list(Player p, EditorSession s) {
    // Elements come from the built arena, but the doors each input feeds come from the draft's
    // link data through doorsOf.
    Arena a = s.arena();
    plugin.msg().sendRaw(p, "editor.list.header", "arena", a.id());
    // Spawns are numbered by a running counter, matching the 1-based positions that "spawn:n"
    // uses.
    int index = 0;
    for (SpawnDef sp : a.spawns()) {
      index++;
      plugin.msg().sendRaw(p, "editor.list.spawn", "n", index, "pos", pretty(sp.pos()), "team",
          sp.team() == null ? "" : plugin.msg().raw(p, "editor.label.team", "team", editor.visuals().teamName(p, sp.team())));
    }
    for (InputDef in : a.inputs()) {
      List<Integer> linked = s.draft.doorsOf(in.id());
      plugin.msg().sendRaw(p, "editor.list.input", "n", in.id(), "kind", kindName(p, in.kind()), "pos",
          in.x() + " " + in.y() + " " + in.z(), "doors", linked.isEmpty() ? "-" : linked.toString(),
          "details", inputDetails(p, in));
    }
    for (DoorDef door : a.doors()) {
      plugin.msg().sendRaw(p, "editor.list.door", "n", door.id(), "inputs", EditorVisuals.links(door), "rule",
          plugin.msg().raw(p, door.all() ? "editor.rule.all" : "editor.rule.any"), "mode",
          plugin.msg().raw(p, door.latch() ? "editor.door-mode.latch" : "editor.door-mode.hold"), "blocks",
          door.box().volume(), "details", doorDetails(p, door));
    }
    for (ZoneDef z : a.zones()) {
      plugin.msg().sendRaw(p, "editor.list.zone", "n", z.index(), "role", editor.visuals().roleName(p, z), "blocks",
          z.box().volume());
    }
    for (LootDef l : a.loot()) {
      plugin.msg().sendRaw(p, "editor.list.loot", "n", l.id(), "pos", l.x() + " " + l.y() + " " + l.z());
    }
    // The empty message appears only when all five element lists are empty.
    if (a.spawns().isEmpty() && a.inputs().isEmpty() && a.doors().isEmpty() && a.zones().isEmpty()
        && a.loot().isEmpty())
      plugin.msg().sendRaw(p, "editor.list.empty");
  }

  /**
   * Joins only settings that differ from a new input's defaults. Weight is shown only for plates
   * above 1, and tick values are divided by 20 to give seconds; for example, 30 ticks is shown as
   * 1.5.
   */
  private String inputDetails(Player p, InputDef in) {
    List<String> parts = new ArrayList<>();
    if (in.kind() == InputKind.PLATE && in.weight() > 1)
      parts.add(plugin.msg().raw(p, "editor.label.weight", "weight", in.weight()));
    if (in.durationTicks() > 0)
      parts.add(plugin.msg().raw(p, "editor.list.duration", "seconds", in.durationTicks() / 20.0));
    if (in.minPlayers() > 0)
      parts.add(plugin.msg().raw(p, "editor.list.min-players", "n", in.minPlayers()));
    if (in.key() != null)
      parts.add(plugin.msg().raw(p, "editor.list.key", "color",
          plugin.msg().raw(p, "editor.key-color." + in.key().color()), "pos",
          in.key().x() + " " + in.key().y() + " " + in.key().z()));
    // An inverted clock is marked with "!", and its window is shown in seconds, so 0 to 240 ticks
    // reads as 0.0 to 12.0.
    if (in.clock() != null) parts.add(plugin.msg().raw(p, "editor.list.clock",
        "from", in.clock().fromTicks() / 20.0, "to", in.clock().toTicks() / 20.0,
        "invert", in.clock().invert() ? "!" : ""));
    return String.join(" ", parts);
  }

  /**
   * AIR is the default open material and is left out. Any other material is shown as its
   * lower-case enum name, for example OAK_PLANKS as oak_planks.
   */
  private String doorDetails(Player p, DoorDef door) {
    List<String> parts = new ArrayList<>();
    if (door.inverted()) parts.add(plugin.msg().raw(p, "editor.list.inverted"));
    if (door.minPlayers() > 0)
      parts.add(plugin.msg().raw(p, "editor.list.min-players", "n", door.minPlayers()));
    if (door.openMaterial() != Material.AIR)
      parts.add(door.openMaterial().name().toLowerCase(Locale.ROOT));
    return String.join(" ", parts);
  }

  /**
   * Each key builds a new record with one field changed and swaps it in through the draft. Every
   * bad value ends in an IllegalArgumentException, NumberFormatException and failing valueOf calls
   * included, which the catch below turns into the invalid-usage reply. The value is the first
   * word after the key, or "" when there is none, and "" fails every parser here.
   */
  public void setProperty(Player p, EditorSession s, String ref, String key, String[] rest) {
    Ref r = Ref.parse(ref);
    ArenaDraft d = s.draft;
    String v = rest.length == 0 ? "" : rest[0];
    try {
      // A reference that does not parse counts as bad input, not as an unknown element.
      if (r == null) throw new IllegalArgumentException();
      switch (r.type) {
        case "input" -> {
          InputDef in = d.input(r.n);
          if (in == null) throw new UnknownRef();
          InputDef next = switch (key) {
            case "kind" -> {
              // Switching to LOCK keeps an existing key or makes a red key one block above the
              // input. Switching to CLOCK keeps an existing clock or makes the default 0 to 240
              // tick window. Switching to any other kind drops both.
              InputKind nk = InputKind.valueOf(v.toUpperCase(Locale.ROOT));
              yield new InputDef(in.id(), nk, in.x(), in.y(), in.z(), in.weight(), in.durationTicks(),
                  in.minPlayers(),
                  nk == InputKind.LOCK
                      ? (in.key() != null ? in.key() : new InputDef.KeyDef("red", in.x(), in.y() + 1, in.z()))
                      : null,
                  nk == InputKind.CLOCK
                      ? (in.clock() != null ? in.clock() : new InputDef.ClockDef(0, 240, false))
                      : null);
            }
            // Weight must be a whole number from 1 to 4.
            case "weight" -> new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), range(v, 1, 4),
                in.durationTicks(), in.minPlayers(), in.key(), in.clock());
            // Seconds from 0 to 30 are stored as ticks; for example, "2,5" gives 2.5 seconds,
            // which is 50 ticks.
            case "duration" -> new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), in.weight(),
                (int) Math.round(seconds(v, 0, 30) * 20), in.minPlayers(), in.key(), in.clock());
            case "min-players" -> new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), in.weight(),
                in.durationTicks(), range(v, 0, 16), in.key(), in.clock());
            case "key-color" -> {
              // Only a lock input that already has a key can change its key color or key position.
              if (in.kind() != InputKind.LOCK || in.key() == null) throw new IllegalArgumentException();
              String color = v.toLowerCase(Locale.ROOT);
              if (!KEY_COLORS.contains(color)) throw new IllegalArgumentException();
              yield new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), in.weight(),
                  in.durationTicks(), in.minPlayers(),
                  new InputDef.KeyDef(color, in.key().x(), in.key().y(), in.key().z()), in.clock());
            }
            case "key-spawn" -> {
              if (in.kind() != InputKind.LOCK || in.key() == null) throw new IllegalArgumentException();
              Location l = p.getLocation();
              yield new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), in.weight(),
                  in.durationTicks(), in.minPlayers(),
                  new InputDef.KeyDef(in.key().color(), l.getBlockX(), l.getBlockY(), l.getBlockZ()),
                  in.clock());
            }
            case "clock" -> {
              // Needs a start and an end time in seconds, each from 0 to 600, with the end
              // strictly after the start. For example, "0 12" gives 0 to 240 ticks. An optional
              // third word sets inversion through bool().
              if (in.kind() != InputKind.CLOCK || rest.length < 2) throw new IllegalArgumentException();
              int from = (int) Math.round(seconds(rest[0], 0, 600) * 20);
              int to = (int) Math.round(seconds(rest[1], 0, 600) * 20);
              if (to <= from) throw new IllegalArgumentException();
              boolean inv = rest.length > 2 && bool(rest[2]);
              yield new InputDef(in.id(), in.kind(), in.x(), in.y(), in.z(), in.weight(),
                  in.durationTicks(), in.minPlayers(), in.key(),
                  new InputDef.ClockDef(from, to, inv));
            }
            default -> throw new IllegalArgumentException();
          };
          d.replaceInput(next);
        }
        case "door" -> {
          DoorDef door = d.door(r.n);
          if (door == null) throw new UnknownRef();
          DoorDef next = switch (key) {
            case "open-material" -> {
              // Compat.material is given null as fallback, so an unknown name arrives here as
              // null. The material must also be a block.
              Material m = Compat.material(v, null);
              if (m == null || !m.isBlock()) throw new IllegalArgumentException();
              yield new DoorDef(door.id(), door.box(), m, door.inputs(), door.all(), door.latch(),
                  door.inverted(), door.minPlayers());
            }
            // "all" stores true and "any" stores false; for mode, "latch" stores true and "hold"
            // stores false.
            case "rule" -> new DoorDef(door.id(), door.box(), door.openMaterial(), door.inputs(),
                choice(v, "all", "any"), door.latch(), door.inverted(), door.minPlayers());
            case "mode" -> new DoorDef(door.id(), door.box(), door.openMaterial(), door.inputs(), door.all(),
                choice(v, "latch", "hold"), door.inverted(), door.minPlayers());
            case "inverted" -> new DoorDef(door.id(), door.box(), door.openMaterial(), door.inputs(),
                door.all(), door.latch(), bool(v), door.minPlayers());
            case "min-players" -> new DoorDef(door.id(), door.box(), door.openMaterial(), door.inputs(),
                door.all(), door.latch(), door.inverted(), range(v, 0, 16));
            default -> throw new IllegalArgumentException();
          };
          d.replaceDoor(next);
        }
        case "zone" -> {
          // A zone number outside the list is reported as an unknown element, not as a bad value.
          if (r.n < 1 || r.n > d.zones.size()) throw new UnknownRef();
          ZoneDef z = d.zones.get(r.n - 1);
          ZoneDef next = switch (key) {
            case "team" -> {
              // "none" in any letter case clears the team; any other value must be a configured
              // team.
              String t = v.equalsIgnoreCase("none") ? null : v.toLowerCase(Locale.ROOT);
              if (t != null && !teams().contains(t)) throw new IllegalArgumentException();
              yield new ZoneDef(z.index(), z.role(), z.box(), t, z.texts(), z.round());
            }
            case "round" -> new ZoneDef(z.index(), z.role(), z.box(), z.team(), z.texts(), range(v, 0, 9));
            case "role" -> {
              ZoneRole nr = role(v);
              if (nr == null) throw new IllegalArgumentException();
              yield new ZoneDef(z.index(), nr, z.box(), z.team(), z.texts(), z.round());
            }
            case "text" -> {
              if (rest.length < 2) throw new IllegalArgumentException();
              // Copies into a mutable map, because the stored texts may be immutable. rest[0]
              // becomes the lower-cased map key, and the remaining words joined with spaces become
              // the text. The text "-" removes the entry, and the result is frozen again with
              // Map.copyOf.
              Map<String, String> texts = new HashMap<>(z.texts() == null ? Map.of() : z.texts());
              String text = String.join(" ", Arrays.copyOfRange(rest, 1, rest.length));
              if (text.equals("-")) texts.remove(rest[0].toLowerCase(Locale.ROOT));
              else texts.put(rest[0].toLowerCase(Locale.ROOT), text);
              yield new ZoneDef(z.index(), z.role(), z.box(), z.team(), Map.copyOf(texts), z.round());
            }
            default -> throw new IllegalArgumentException();
          };
          d.zones.set(r.n - 1, next);
        }
        case "spawn" -> {
          // Spawns accept only the team key. An out-of-range spawn number gives the invalid-usage
          // reply here.
          if (r.n < 1 || r.n > d.spawns.size() || !key.equals("team"))
            throw new IllegalArgumentException();
          String t = v.equalsIgnoreCase("none") ? null : v.toLowerCase(Locale.ROOT);
          if (t != null && !teams().contains(t)) throw new IllegalArgumentException();
          d.spawns.set(r.n - 1, new SpawnDef(d.spawns.get(r.n - 1).pos(), t));
        }
        default -> throw new IllegalArgumentException();
      }
    } catch (UnknownRef ignored) {
      plugin.msg().send(p, "editor.element.unknown", "ref", ref);
      return;
    } catch (IllegalArgumentException bad) {
      plugin.msg().send(p, "editor.set-element.invalid", "ref", ref, "key", key, "value", String.join(" ", rest));
      plugin.msg().sendRaw(p, "editor.set-element.usage");
      return;
    }
    // r is non-null at this point, since a null ref threw before any change.
    s.markChanged();
    plugin.msg().send(p, "editor.set-element.done", "ref", r.type + ":" + r.n, "key", key, "value",
        String.join(" ", rest));
    added(p);
  }

  /**
   * Marker type that lets setProperty tell a missing element apart from a bad value through the
   * same exception hierarchy.
   */
  private static final class UnknownRef extends IllegalArgumentException {
  }

  /* ---- teleport, checklist, test, cancel ----------------------------------- */

  public void teleport(Player p, EditorSession s, String ref) {
    Ref r = Ref.parse(ref);
    Arena a = s.arena();
    // The world is looked up from the built arena's world name; if that world is not loaded, every
    // reference ends in the unknown reply.
    World w = p.getServer().getWorld(a.worldName());
    Location target = null;
    if (r != null && w != null) {
      switch (r.type) {
        case "input" -> {
          InputDef in = s.draft.input(r.n);
          // Inputs and loot put the player on top of the block's center, half a block in on x and
          // z and one block up.
          if (in != null) target = new Location(w, in.x() + 0.5, in.y() + 1, in.z() + 0.5);
        }
        case "door" -> {
          DoorDef door = s.draft.door(r.n);
          if (door != null)
            target = new Location(w, door.box().minX() + 0.5, door.box().maxY() + 1,
                door.box().minZ() + 0.5);
        }
        case "zone" -> {
          if (r.n >= 1 && r.n <= a.zones().size()) {
            BlockBox b = a.zones().get(r.n - 1).box();
            // Adding 1 before halving gives the true middle of the block span. For example, minX
            // 10 and maxX 13 cover 10.0 to 14.0, so the target x is 12.0.
            target = new Location(w, (b.minX() + b.maxX() + 1) / 2.0, b.minY(),
                (b.minZ() + b.maxZ() + 1) / 2.0);
          }
        }
        case "loot" -> {
          if (r.n >= 1 && r.n <= a.loot().size()) {
            LootDef l = a.loot().get(r.n - 1);
            target = new Location(w, l.x() + 0.5, l.y() + 1, l.z() + 0.5);
          }
        }
        case "spawn" -> {
          if (r.n >= 1 && r.n <= a.spawns().size())
            target = a.spawns().get(r.n - 1).pos().in(w);
        }
        default -> {
        }
      }
    }
    if (target == null) {
      plugin.msg().send(p, "editor.element.unknown", "ref", ref);
      return;
    }
    // Spawns keep their stored facing; every other target turns the player to their current look
    // direction.
    if (r.type.equals("spawn")) p.teleport(target);
    else p.teleport(target.setDirection(p.getLocation().getDirection()));
  }

  public void checklist(Player p, EditorSession s) {
    Arena arena = s.arena();
    // Validation runs on the built arena, and the results are shown as a book instead of chat
    // lines.
    List<ValidationIssue> problems = plugin.validator().validate(arena);
    CheckOutput.openBook(plugin, editor, p, s, arena, problems);
  }

  public void test(Player p, EditorSession s, String mode, int rounds) {
    Arena a = s.arena();
    // With no mode given, the default mode is used, and the test stops if the arena has none.
    if (mode == null) mode = defaultMode(a);
    if (mode == null) {
      plugin.msg().send(p, "test.no-mode");
      return;
    }
    // A rounds value of zero or below asks ArenaChecks for a count suited to the arena and mode.
    if (rounds <= 0) rounds = ArenaChecks.rounds(a, mode, editor.context());
    editor.test(p, a, mode, rounds);
  }

  /**
   * The mode that best represents the arena: heist if present, war next,
   * otherwise the first one.
   */
  public static String defaultMode(Arena a) {
    // A set with no modes gives null; otherwise the fallback is whichever mode the collection's
    // iterator returns first.
    if (a.modes().contains("heist")) return "heist";
    if (a.modes().contains("war")) return "war";
    return a.modes().isEmpty() ? null : a.modes().iterator().next();
  }

  public void cancel(Player p, EditorSession s) {
    long now = System.currentTimeMillis();
    // A session with no changes cancels at once. Otherwise the first call opens a confirm window,
    // and a second call inside it cancels. The window lasts at least 3 seconds: the default 15
    // gives 15000 ms, and a configured 1 is raised to 3.
    if (s.changed && now > s.cancelConfirmUntil) {
      long sec = Math.max(3, plugin.getConfig().getLong("commands.confirm-seconds", 15));
      s.cancelConfirmUntil = now + sec * 1000L;
      plugin.msg().send(p, "editor.cancel.confirm", "seconds", sec);
      return;
    }
    editor.cancel(p, s);
  }

  /* ---- helpers -------------------------------------------------------------- */

  private void added(Player p) {
    // Played after adds and updates; deleteSpawn, remove and unlink do not call it.
    plugin.msg().playSound(p, "editor-add", "entity.experience_orb.pickup 0.6 1.6");
  }

  private boolean sameWorld(Player p, EditorSession s) {
    // Once a region exists, edits must come from the draft's world.
    if (s.draft.region != null && !p.getWorld().getName().equals(s.draft.world)) {
      plugin.msg().send(p, "editor.wrong-world", "world", s.draft.world);
      return false;
    }
    if (s.draft.region == null && !p.getWorld().getName().equals(s.draft.world)) {
      // Before any region exists, edits are always allowed, and the draft's world is moved to the
      // player's world.
      s.draft.world = p.getWorld().getName(); // until a region is set, the world follows the player
    }
    return true;
  }

  List<String> teams() {
    // Configured team names are lower-cased. An empty or missing list falls back to red and blue,
    // so the result is never empty.
    List<String> configured = plugin.getConfig().getStringList("modes.war.teams");
    return configured.isEmpty() ? List.of("red", "blue")
        : configured.stream().map(t -> t.toLowerCase(Locale.ROOT)).toList();
  }

  public static ZoneRole role(String name) {
    if (name == null) return null;
    try {
      // Accepts names in any case with hyphens, so "No-Echo" becomes "NO_ECHO" before the lookup.
      // A name with no matching constant gives null instead of an exception.
      return ZoneRole.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  String kindName(Player p, InputKind kind) {
    return plugin.msg().raw(p, "editor.kind." + kind.name().toLowerCase(Locale.ROOT));
  }

  static Pos pos(Location l) {
    // Each coordinate and angle goes through Locs.round2 before being stored; the angles are then
    // cast back to float.
    return new Pos(Locs.round2(l.getX()), Locs.round2(l.getY()), Locs.round2(l.getZ()),
        (float) Locs.round2(l.getYaw()), (float) Locs.round2(l.getPitch()));
  }

  static String pretty(Pos p) {
    // Rounds each coordinate to one decimal for display; for example, 12.345 becomes 123.45 after
    // multiplying, rounds to 123 and is shown as 12.3.
    return (Math.round(p.x() * 10) / 10.0) + " " + (Math.round(p.y() * 10) / 10.0) + " "
        + (Math.round(p.z() * 10) / 10.0);
  }

  /** An integer within [min, max]; anything else is an IllegalArgumentException. */
  private static int range(String text, int min, int max) {
    // Surrounding spaces are allowed. A non-number throws NumberFormatException, which is itself
    // an IllegalArgumentException, so callers handle both cases the same way.
    int n = Integer.parseInt(text.trim());
    if (n < min || n > max) throw new IllegalArgumentException();
    return n;
  }

  /** A fractional amount of seconds; a comma is accepted like a point. */
  private static double seconds(String text, double min, double max) {
    // "1,5" and "1.5" both give 1.5; the range check is inclusive at both ends.
    double n = Double.parseDouble(text.trim().replace(',', '.'));
    if (n < min || n > max) throw new IllegalArgumentException();
    return n;
  }

  private static boolean bool(String text) {
    // Case-insensitive; any word outside the two lists throws, so a typo is reported instead of
    // read as false.
    return switch (text.toLowerCase(Locale.ROOT)) {
      case "on", "si", "sí", "yes", "true", "1" -> true;
      case "off", "no", "false", "0" -> false;
      default -> throw new IllegalArgumentException();
    };
  }

  private static boolean choice(String value, String on, String off) {
    // Case-insensitive; the first option gives true, the second gives false, and anything else
    // throws.
    if (value.equalsIgnoreCase(on)) return true;
    if (value.equalsIgnoreCase(off)) return false;
    throw new IllegalArgumentException();
  }

  /** An addressable element: "input:2", "door:1", "zone:3", "loot:1", "spawn:2". */
  public record Ref(String type, int n) {
    /**
     * Returns null instead of throwing for a null text, a missing or leading colon, a type outside
     * the five known ones, or a number that does not parse. The type is lower-cased and spaces
     * around the number are trimmed, so "Door: 2" gives door 2. Negative numbers parse, and range
     * checks are left to callers.
     */
    public static Ref parse(String text) {
      if (text == null) return null;
      int colon = text.indexOf(':');
      if (colon <= 0) return null;
      String type = text.substring(0, colon).toLowerCase(Locale.ROOT);
      if (!List.of("input", "door", "zone", "loot", "spawn").contains(type)) return null;
      try {
        return new Ref(type, Integer.parseInt(text.substring(colon + 1).trim()));
      } catch (NumberFormatException e) {
        return null;
      }
    }
  }
}
