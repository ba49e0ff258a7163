/*
 * Builds the core /ecos subcommands: three records that report version details, report telemetry
 * settings and reload the plugin, returned together with a DevCommands instance. Each record reads
 * the plugin's services when it runs and replies through msg() keys. They cope with an update
 * checker or telemetry service that is null.
 */
package com.jaldevik.ecos.command;

import com.jaldevik.ecos.EcosPlugin;
import com.jaldevik.ecos.command.dev.DevCommands;
import com.jaldevik.ecos.telemetry.TelemetryService;

import java.util.List;

import org.bukkit.command.CommandSender;

/** Core commands under {@code /ecos}: version, telemetry status and reload. */
public final class CoreCommands {

    private CoreCommands() {
    }

    public static List<SubCommand> list(EcosPlugin plugin) {
        return List.of(new Version(plugin), new Telemetry(plugin), new Reload(plugin),
                new DevCommands(plugin));
    }

    private record Version(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "version";
        }

        @Override
        public String permission() {
            return "ecos.admin";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // latest is null when there is no update checker, and the update line further down is
            // only sent for a non-null value. Whether a newer version exists is left to the
            // checker.
            String latest = plugin.updates() == null ? null : plugin.updates().latest();
            // The dev flag is shown as localized on/off text resolved for this sender, not as a
            // raw boolean.
            plugin.msg().sendRaw(sender, "version.info",
                    "version", plugin.platform().pluginVersion(),
                    "software", plugin.platform().name(),
                    "minecraft", plugin.platform().minecraftVersion(),
                    "body", plugin.bodies().activeFactory(),
                    "storage", plugin.stats().storageType(),
                    "language", plugin.msg().language(),
                    "dev", plugin.devCommandsEnabled()
                            ? plugin.msg().raw(sender, "version.on")
                            : plugin.msg().raw(sender, "version.off"));
            if (latest != null) {
                plugin.msg().sendRaw(sender, "version.newer",
                        "latest", latest, "url", plugin.updates().latestUrl());
            }
        }
    }

    private record Telemetry(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "telemetry";
        }

        @Override
        public String permission() {
            return "ecos.admin";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // With no telemetry service the report shows it as off, an interval of 30, a built-in
            // endpoint and "-" for the id.
            TelemetryService telemetry = plugin.telemetry();
            boolean on = telemetry != null && telemetry.enabled();
            String id = telemetry == null ? null : telemetry.knownServerId();
            plugin.msg().sendRaw(sender, "telemetry.status",
                    "state", plugin.msg().raw(sender, on ? "telemetry.on" : "telemetry.off"),
                    "interval", telemetry == null ? 30 : telemetry.intervalMinutes(),
                    "endpoint", telemetry == null ? "https://stats.example/collect.php" : telemetry.endpoint(),
                    "id", id == null ? "-" : id);
            // Three fixed lines always follow the status. The last one says how to disable or how
            // to enable, depending on the current state.
            plugin.msg().sendRaw(sender, "telemetry.sent");
            plugin.msg().sendRaw(sender, "telemetry.never");
            plugin.msg().sendRaw(sender, on ? "telemetry.how-to-disable" : "telemetry.how-to-enable");
        }
    }

    private record Reload(EcosPlugin plugin) implements SubCommand {

        @Override
        public String name() {
            return "reload";
        }

        @Override
        public String permission() {
            return "ecos.admin.reload";
        }

        @Override
        public void execute(CommandSender sender, String label, String[] args) {
            // reloadAll's boolean picks the done or failed reply. After a successful reload, an
            // extra deferred notice goes out while any game is running.
            if (plugin.reloadAll(sender)) {
                plugin.msg().send(sender, "reload.done");
                if (!plugin.games().games().isEmpty()) {
                    plugin.msg().send(sender, "reload.deferred");
                }
            } else {
                plugin.msg().send(sender, "reload.failed");
            }
        }
    }
}
