package com.dravilix.encoder.filter.c;

/**
 * Shader sources kept in Java. They use BaseFilter's varying and sampler names.
 */
public class ShaderSource {

    /** Swirls the picture around its centre, strongest in the middle; needs no uniforms. */
    public static final String WHIRLPOOL_FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "const vec2 center = vec2(0.5, 0.5);\n"
            + "const float radius = 0.5;\n"
            + "const float angle = 3.0;\n"
            + "void main() {\n"
            + "    vec2 offset = textureCoordinate - center;\n"
            + "    float dist = length(offset);\n"
            + "    if (dist < radius) {\n"
            + "        float strength = (radius - dist) / radius;\n"
            + "        float theta = strength * strength * angle;\n"
            + "        float s = sin(theta);\n"
            + "        float c = cos(theta);\n"
            + "        offset = vec2(offset.x * c - offset.y * s, offset.x * s + offset.y * c);\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, center + offset);\n"
            + "}\n";
}
