package com.jaldevik.ecos.editor;

import com.jaldevik.ecos.arena.Arena;

import java.util.List;

/**
 * Checks an arena and returns every issue found, errors and warnings alike.
 */
public interface ArenaValidator {
    /**
     * Callers separate errors from warnings with ValidationIssue.error().
     */
    List<ValidationIssue> validate(Arena arena);
}
