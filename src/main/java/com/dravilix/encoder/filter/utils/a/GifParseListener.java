package com.dravilix.encoder.filter.utils.a;

/**
 * Told by GifDecoder of each decoded frame (true, its index) and of a failed decode (false, -1).
 */
public interface GifParseListener {
    void parseOk(boolean status, int frameIndex);
}
