package com.jaldevik.ecos.body;

/**
 * Which hand an echo swings.
 */
public enum Hand { MAIN, OFF }
