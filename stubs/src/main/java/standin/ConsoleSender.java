// Stand-in host: the console as a command sender, not the host's own code.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

/** The console: prints what it receives as plain text and holds every permission. */
final class ConsoleSender implements ConsoleCommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public void sendMessage(String message) { Out.print(message.replaceAll("(?i)§[0-9a-fk-orx]", "")); }
    @Override public void sendMessage(Component message) { Out.print(PlainTextComponentSerializer.plainText().serialize(message)); }
}
