// Stand-in host: the command that starts the server, not the host's own code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * {@code java -jar host-standin-1.0.0-server.jar [--dir <folder>] [--spigot] [--no-papi]}: starts the
 * server in realtime mode and feeds it the console lines of the standard input; at the end of the
 * input (or at {@code stop}) it stops and the process exits.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        File dir = new File("run");
        boolean paper = true, papi = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--spigot" -> paper = false;
                case "--no-papi" -> papi = false;
                default -> {
                    System.err.println("Usage: java -jar host-standin-1.0.0-server.jar [--dir <folder>] [--spigot] [--no-papi]");
                    System.exit(2);
                }
            }
        }
        StandInServer server = StandInServer.start(dir, paper, papi, true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) server.console().submit(line);
            } catch (IOException e) {
                Out.print("[WARNING] [Server] Console input failed: " + e);
            }
            server.console().endOfInput();
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStop();
        System.exit(0);
    }
}
