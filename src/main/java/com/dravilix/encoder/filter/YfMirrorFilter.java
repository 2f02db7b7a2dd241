/*
 * Mirror effect: a pass-through vertex shader with the native mirror fragment shader.
 */
package com.dravilix.encoder.filter;

public class YfMirrorFilter extends BaseFilter {

    protected YfMirrorFilter() {
        super(NO_FILTER_VERTEX_SHADER, YfShaders.getMirrorFragmentShader());
    }
}
