package com.jaldevik.ecos.arena;

import com.jaldevik.ecos.util.Msg;

import java.util.Arrays;

import org.bukkit.command.CommandSender;

/**
 * A package ({@code .ecosarena}) export or import failed with a specific reason.
 * Carries the message key plus the placeholder pairs, so the exception speaks
 * the same language as the messages file.
 */
public final class ArenaPortException extends RuntimeException {

    private final String key;
    private final Object[] pairs;

    public ArenaPortException(String key, Object... pairs) {
        // The key and pairs go into the message so logs show the reason even without the messages
        // file.
        super(key + " " + Arrays.toString(pairs));
        this.key = key;
        // Pairs are copied in and out so nobody can change them after construction.
        this.pairs = pairs.clone();
    }

    public String key() { return key; }
    public Object[] pairs() { return pairs.clone(); }

    public void send(Msg msg, CommandSender sender) {
        msg.send(sender, key, pairs);
    }

    /** Finds the reason in the first eight links of the cause chain; null for unrelated failures. */
    public static ArenaPortException find(Throwable throwable) {
        Throwable t = throwable;
        // The 8-link bound keeps the walk finite even on a cyclic cause chain. Async callers
        // usually see this exception wrapped in a CompletionException.
        for (int i = 0; t != null && i < 8; i++, t = t.getCause())
            if (t instanceof ArenaPortException e) return e;
        return null;
    }

    /**
     * The deepest message of a failure (or its class name when it has none),
     * made chat-safe and capped at 160 characters.
     */
    public static String describe(Throwable throwable) {
        Throwable deepest = throwable;
        while (deepest.getCause() != null && deepest.getCause() != deepest) deepest = deepest.getCause();
        String message = deepest.getMessage() == null ? deepest.getClass().getSimpleName() : deepest.getMessage();
        // Angle brackets and ampersands are swapped out so the text cannot be read as formatting
        // tags or colour codes when sent to chat.
        message = message.replace('<', '(').replace('>', ')').replace('&', '+');
        // Anything longer than 160 characters is cut to 160 and gets "..." added, so at most 163
        // come back.
        return message.length() > 160 ? message.substring(0, 160) + "..." : message;
    }
}
