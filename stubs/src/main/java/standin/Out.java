// Stand-in host: the console output, not the host's own code.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Every line the host shows: log lines, console messages and what players receive. Lines go to
 * System.out (unless quiet) and, while capturing, to a list that tests drain.
 */
public final class Out {
    private static final List<String> captured = new ArrayList<>();
    private static boolean capture;
    private static volatile boolean quiet;

    private Out() {}

    public static void print(String line) {
        synchronized (captured) {
            if (capture) captured.add(line);
            if (!quiet) System.out.println(line);
        }
    }

    public static void capture(boolean on) {
        synchronized (captured) { capture = on; captured.clear(); }
    }

    public static void quiet(boolean on) { quiet = on; }

    /** The lines printed since the last drain. */
    public static List<String> drain() {
        synchronized (captured) {
            List<String> lines = new ArrayList<>(captured);
            captured.clear();
            return lines;
        }
    }

    /** Sends java.util.logging output here as {@code [LEVEL] [logger name] message} plus the stack trace. */
    static void installLogging() {
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "Server" : r.getLoggerName();
                print("[" + r.getLevel().getName() + "] [" + name + "] " + format.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) print(line);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
}
