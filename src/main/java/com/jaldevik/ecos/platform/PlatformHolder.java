package com.jaldevik.ecos.platform;

/**
 * Holds the one active {@link Platform}, read through {@link Platform#get()}.
 */
public final class PlatformHolder {

    /**
     * This is volatile so a value set on one thread is seen by every reader.
     */
    static volatile Platform current;

    private PlatformHolder() {
    }

    /** Install the active platform. */
    public static void set(Platform platform) {
        current = platform;
    }
}
