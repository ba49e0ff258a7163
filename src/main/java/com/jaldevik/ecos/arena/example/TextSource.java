package com.jaldevik.ecos.arena.example;

import java.util.List;
import java.util.Map;

/**
 * Where a builder's texts come from: message keys resolved by the plugin.
 */
public interface TextSource {
    /**
     * One resolved text. texts() gives the same key per language.
     */
    String text(String key);
    List<String> lines(String key);
    /** The key's text in each language that has one. */
    Map<String, String> texts(String key);
}
