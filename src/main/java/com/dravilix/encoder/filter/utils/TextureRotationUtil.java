package com.dravilix.encoder.filter.utils;

/**
 * Vertex and texture coordinates of the full-screen quad (4 vertices, GL_TRIANGLE_STRIP,
 * counter-clockwise).
 */
public class TextureRotationUtil {

    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates that fill the output with the centre of the input at its own aspect:
     * the sides of a wider input, or top and bottom of a taller one, are cut off.
     */
    public static float[] updateTextureCords(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        // > 1: the input is wider than the output
        float ratio = (float) inputWidth * outputHeight / ((float) inputHeight * outputWidth);
        float cropX = ratio > 1 ? (1 - 1 / ratio) / 2 : 0;
        float cropY = ratio < 1 ? (1 - ratio) / 2 : 0;
        float[] coords = new float[TEXTURE_NO_ROTATION.length];
        for (int i = 0; i < coords.length; i++) {
            float crop = i % 2 == 0 ? cropX : cropY;
            coords[i] = TEXTURE_NO_ROTATION[i] == 0 ? crop : 1 - crop;
        }
        return coords;
    }
}
