/*
 * Builds JSON text in a StringBuilder as calls arrive. beginObject pushes a per-object flag, name
 * writes a key and marks the next value as its member, and the field overloads combine name with
 * one value. beforeValue and separator share the flag stack and the named switch to decide where
 * commas go, so calls must follow the JSON structure: a key before each member value, and one
 * endObject for every beginObject. toString returns the text written so far.
 */
package com.jaldevik.ecos.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A small streaming JSON writer: objects, named members and plain values, written in call order.
 *
 * <p>There is deliberately no {@code field(String, Object)}: int and Integer values resolve to the
 * long overload.</p>
 */
public final class Json {

    private final StringBuilder out = new StringBuilder();

    /** One entry per open object, true while it has no member yet. */
    private final Deque<Boolean> first = new ArrayDeque<>();

    /** Set by name(): the member's key is written, so the next value needs no separator. */
    private boolean named;

    public Json beginObject() {
        beforeValue();
        out.append('{');
        // The new object has no member yet, so its first name writes no comma.
        first.push(true);
        return this;
    }

    public Json endObject() {
        // ArrayDeque.pop throws NoSuchElementException when no object is open, so each call must
        // match an earlier beginObject.
        first.pop();
        out.append('}');
        return this;
    }

    /** Writes a member's key; the next value written belongs to it. */
    public Json name(String name) {
        separator();
        string(name);
        out.append(':');
        named = true;
        return this;
    }

    /** A string member; null is written as JSON null. */
    public Json field(String name, String value) {
        name(name);
        // Clears the named flag that name just set, so no comma comes between the key and its
        // value.
        beforeValue();
        if (value == null) out.append("null");
        else string(value);
        return this;
    }

    public Json field(String name, long value) {
        name(name);
        beforeValue();
        out.append(value);
        return this;
    }

    /** A number member; NaN and the infinities have no JSON form and are written as null. */
    public Json field(String name, double value) {
        name(name);
        beforeValue();
        out.append(Double.isNaN(value) || Double.isInfinite(value) ? "null" : Double.toString(value));
        return this;
    }

    @Override
    public String toString() {
        return out.toString();
    }

    private void beforeValue() {
        // A value right after its key takes no comma; any other value inside an object is
        // separated from the one before.
        if (named) named = false;
        else separator();
    }

    private void separator() {
        // Top-level values have no enclosing object and so no separator.
        if (first.isEmpty()) return;
        // The first member finds true and only flips it to false; every later member finds false
        // and writes a comma. For {"a":1,"b":2} the only comma comes before "b".
        if (!first.pop()) out.append(',');
        first.push(false);
    }

    private void string(String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                // Other control characters are written as a 4-digit hex escape, everything else as is.
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }
}
