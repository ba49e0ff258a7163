/*
 * Renders one list of validation issues for a viewer, either as chat lines or as a written book,
 * using the plugin's message keys. Both renderings list errors before warnings and keep the
 * original order within each group. text builds an issue's sentence and translates identifier
 * arguments. sendChat prints a header, the region size, point counts, each issue with an optional
 * button, and a result line. openBook builds an overview page from Assistant.status for every
 * step, then pages of issues, and opens the book through Platform.
 */
package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.arena.Arena;
import com.jaldevik.ecos.arena.BlockBox;
import com.jaldevik.ecos.platform.Platform;
import com.jaldevik.ecos.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Two renderings of the same finding list: inline chat and a book. */
public final class CheckOutput {
    private CheckOutput() {}

    /** Renders one finding in the viewer's language, translating known identifier arguments. */
    public static String text(EcosPlugin plugin, CommandSender viewer, ValidationIssue issue) {
        // Arguments are passed as alternating name and value entries, so the array is twice the
        // argument count; for example mode heist becomes "mode" followed by the translated mode
        // name.
        Object[] named = new Object[issue.args().size() * 2];
        int i = 0;
        for (var e : issue.args().entrySet()) {
            Object value = e.getValue();
            // Identifiers turned into language keys by the renderer; free text falls through.
            String translationKey = switch (e.getKey()) {
                case "element" -> "editor.element-name." + value;
                case "mode" -> "editor.mode-name." + value;
                case "team" -> "editor.team." + value;
                default -> null;
            };
            // When no translation exists for the identifier, its raw value is shown.
            if (translationKey != null && plugin.msg().has(translationKey)) {
                value = plugin.msg().raw(viewer, translationKey);
            }
            named[i++] = e.getKey();
            named[i++] = value;
        }
        // The message key is "check." followed by the issue code, with the argument names
        // available as placeholders.
        return plugin.msg().raw(viewer, "check." + issue.code(), named);
    }

    public static void sendChat(EcosPlugin plugin, CommandSender viewer, Arena arena,
                                List<ValidationIssue> issues, boolean canView) {
        plugin.msg().sendRaw(viewer, "check.header", "arena", arena.id());

        // The region size line is shown only when the region is not missing.
        BlockBox r = ArenaDraft.isMissing(arena.region()) ? null : arena.region();
        if (r != null) {
            plugin.msg().sendRaw(viewer, "check.ok-region",
                    "x", r.sizeX(), "y", r.sizeY(), "z", r.sizeZ(), "blocks", r.volume());
        }
        plugin.msg().sendRaw(viewer, "check.ok-points",
                "spawns", arena.spawns().size(), "inputs", arena.inputs().size(),
                "doors", arena.doors().size(), "zones", arena.zones().size(),
                "loot", arena.loot().size());

        // Errors first, then warnings
        List<ValidationIssue> ordered = new ArrayList<>();
        // Two passes keep errors first while each group stays in its original order; openBook
        // orders issues the same way.
        for (ValidationIssue is : issues) if (is.error()) ordered.add(is);
        for (ValidationIssue is : issues) if (!is.error()) ordered.add(is);

        for (ValidationIssue issue : ordered) {
            Object ref = issue.args().get("ref");
            String button = "";
            // A view button needs both the caller's permission flag and a ref argument; otherwise
            // the two test-related codes get a test button, and all other issues get no button.
            if (canView && ref != null) {
                button = plugin.msg().raw(viewer, "check.view-button", "ref", ref);
            } else if (issue.code().equals("never-tested") || issue.code().equals("test-outdated")) {
                button = plugin.msg().raw(viewer, "check.test-button", "arena", arena.id());
            }
            plugin.msg().sendRaw(viewer,
                    issue.error() ? "check.line-error" : "check.line-warning",
                    "text", text(plugin, viewer, issue), "button", button);
        }

        int errors = ArenaChecks.count(issues, true);
        int warnings = ArenaChecks.count(issues, false);
        // With no errors the result line reports only the warning count.
        if (errors == 0) {
            plugin.msg().sendRaw(viewer, "check.result-ok", "warnings", warnings);
        } else {
            plugin.msg().sendRaw(viewer, "check.result-errors", "errors", errors, "warnings", warnings);
        }
    }

    public static void openBook(EcosPlugin plugin, EditorServiceImpl service, Player player,
                                EditorSession session, Arena arena,
                                List<ValidationIssue> issues) {
        // The service's context supplies the data each step's status is computed from.
        ValidationContext ctx = service.context();

        // One page of scenario overview, then at most three issues per page
        List<Component> pages = new ArrayList<>();
        StringBuilder intro = new StringBuilder(plugin.msg().raw(player, "check.book.title",
                "arena", arena.id()));
        for (Assistant.Step step : Assistant.Step.values()) {
            Assistant.Status st = Assistant.status(step, arena, ctx,
                    session == null ? Set.of() : session.skipped);
            intro.append('\n').append(plugin.msg().raw(player,
                    "check.book.step-" + st.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                    "n", step.number(),
                    "name", plugin.msg().raw(player, "editor.step." + step.key() + ".name")));
        }
        int errors = ArenaChecks.count(issues, true);
        int warnings = ArenaChecks.count(issues, false);
        intro.append("\n\n").append(plugin.msg().raw(player,
                errors == 0 ? "check.book.ok" : "check.book.errors",
                "errors", errors, "warnings", warnings));
        pages.add(Msg.color(intro.toString()));

        StringBuilder page = new StringBuilder();
        int onPage = 0;
        List<ValidationIssue> ordered = new ArrayList<>();
        for (ValidationIssue is : issues) if (is.error()) ordered.add(is);
        for (ValidationIssue is : issues) if (!is.error()) ordered.add(is);
        for (ValidationIssue issue : ordered) {
            // A page is closed only when a fourth issue arrives; seven issues give pages of 3, 3
            // and 1 after the overview page.
            if (onPage == 3) {
                pages.add(Msg.color(page.toString()));
                page = new StringBuilder();
                onPage = 0;
            }
            Object ref = issue.args().get("ref");
            // In the book, the view button depends on a session being present, not on a permission
            // flag.
            String button = (ref != null && session != null)
                    ? plugin.msg().raw(player, "check.book.view", "ref", ref) : "";
            // Issues on the same page are separated by a blank line.
            if (onPage > 0) page.append("\n\n");
            page.append(plugin.msg().raw(player,
                    issue.error() ? "check.book.error" : "check.book.warning",
                    "text", text(plugin, player, issue), "button", button));
            onPage++;
        }
        // Flushes the last partial page; with no issues the book holds only the overview page.
        if (onPage > 0) pages.add(Msg.color(page.toString()));

        // The book title comes from a message key, and the author is fixed text.
        Platform.get().openBook(player,
                Book.book(
                        plugin.msg().component(player, "check.book.name"),
                        Component.text("EchoLoop"),
                        pages));
    }
}
