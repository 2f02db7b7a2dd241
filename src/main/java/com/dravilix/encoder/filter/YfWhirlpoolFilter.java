/*
 * Whirlpool effect built from the Java-side ShaderSource.WHIRLPOOL_FRAGMENT source rather than a
 * native YfShaders getter. onInit adds nothing beyond the parent's setup.
 */
package com.dravilix.encoder.filter;

import com.dravilix.encoder.filter.c.ShaderSource;

public class YfWhirlpoolFilter extends BaseFilter {

    protected YfWhirlpoolFilter() {
        super(NO_FILTER_VERTEX_SHADER, ShaderSource.WHIRLPOOL_FRAGMENT);
    }

    private int mMotionLoc = 0;
    private boolean mAutoMotion = false;

    @Override
    protected void onInit() {
        super.onInit();
    }
}
