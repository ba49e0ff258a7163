package com.jaldevik.ecos.arena;

import java.util.ArrayList;
import java.util.List;

/**
 * The four lines on each side of a sign. A missing or empty line is stored
 * as {@link #EMPTY_LINE}.
 */
public record SignText(List<String> front, List<String> back) {

    /** The stored form of an empty sign line. */
    public static final String EMPTY_LINE = "\"\"";

    /**
     * After this constructor, each side always holds exactly four lines and cannot be modified.
     */
    public SignText {
        front = four(front);
        back = four(back);
    }

    private static List<String> four(List<String> lines) {
        List<String> out = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            // A null list, a short list and null entries are padded, and lines past the fourth are
            // dropped.
            String line = lines != null && i < lines.size() ? lines.get(i) : null;
            // Empty lines become EMPTY_LINE, so blank() only needs to compare against it. A
            // whitespace-only line is kept as it is.
            out.add(line == null || line.isEmpty() ? EMPTY_LINE : line);
        }
        return List.copyOf(out);
    }

    /** True when every line on both sides is empty. */
    public boolean blank() {
        for (String line : front) {
            if (!EMPTY_LINE.equals(line)) {
                return false;
            }
        }
        for (String line : back) {
            if (!EMPTY_LINE.equals(line)) {
                return false;
            }
        }
        return true;
    }
}
