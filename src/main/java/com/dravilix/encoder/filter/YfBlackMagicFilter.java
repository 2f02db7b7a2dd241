package com.dravilix.encoder.filter;

/**
 * The edge ("black magic") filter: both shaders come from the native library and no uniforms are
 * set here.
 */
public class YfBlackMagicFilter extends BaseFilter {

    protected YfBlackMagicFilter() {
        super(YfShaders.getEdgeVertexShader(), YfShaders.getEdgeFragmentShader());
    }
}
