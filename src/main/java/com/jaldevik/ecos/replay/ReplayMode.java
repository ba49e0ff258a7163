/*
 * Mode passed to EchoController.prepare together with the recordings to play.
 */
package com.jaldevik.ecos.replay;

public enum ReplayMode {
    LIVE,
    SHOWCASE
}
