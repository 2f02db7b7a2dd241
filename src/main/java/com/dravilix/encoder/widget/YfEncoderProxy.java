package com.dravilix.encoder.widget;

import com.dravilix.encoder.edit.Encoder;
import com.dravilix.encoder.interfaces.OnEncoderCallback;

/**
 * The public face of edit.Encoder for an app's own raw frames, built by YfKitFactory after the
 * authorization check.
 */
public class YfEncoderProxy extends Encoder {

	YfEncoderProxy(OnEncoderCallback callback) {
		super(callback);
	}
}
