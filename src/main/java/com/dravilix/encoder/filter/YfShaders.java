/*
 * Supplies the GLSL source strings the filter constructors compile, each returned by a native
 * method of the yf-filters library.
 */
package com.dravilix.encoder.filter;

public class YfShaders {
    static {
        // Runs when the class is first initialized, before any native getter can be called; if the
        // library is missing, initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("yf-filters");
    }

    protected static native String getBaseVertexShader();

    protected static native String getBaseFragmentShader();

    protected static native String getBaseMatrixVertexShader();

    protected static native String getBeautyFragmentShader();

    protected static native String getWaveFragmentShader();

    protected static native String getTartanFragmentShader();

    protected static native String getMirrorFragmentShader();

    protected static native String getShakeFragmentShader();

    protected static native String getEdgeVertexShader();

    protected static native String getEdgeFragmentShader();

    protected static native String getSoulDazzleFragmentShader();
}
