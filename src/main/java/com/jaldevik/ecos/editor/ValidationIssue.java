/*
 * Holds one check result as a message code, an error flag and placeholder arguments that cannot be
 * changed afterwards.
 */
package com.jaldevik.ecos.editor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One finding of an arena check. An error keeps the arena from being enabled; anything else is a
 * warning. The text is the message {@code check.<code>} with {@code args} as its placeholders.
 */
public record ValidationIssue(String code, boolean error, Map<String, Object> args) {

    /**
     * Null arguments become an empty map.
     */
    public ValidationIssue {
        // A copy that keeps the insertion order, so the arguments print in the order given.
        args = args == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(args));
    }
}
