package com.jaldevik.ecos.record;

import java.io.IOException;

/**
 * Converts a {@link Recording} to and from its byte form. Failures surface
 * as {@link IOException}.
 */
public interface RecordingCodec {

    byte[] encode(Recording recording) throws IOException;

    Recording decode(byte[] bytes) throws IOException;
}
