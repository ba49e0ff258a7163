package com.jaldevik.ecos.body;

/**
 * The backend-agnostic pose of an echo, mapped onto the backend's own pose type by each body.
 */
public enum EchoPose { STANDING, SNEAKING, SWIMMING, GLIDING }
