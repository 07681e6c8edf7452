/*
 * Loads the voiceengine-jni library when the class is first initialised, so both native methods
 * resolve before any call.
 */
package org.webrtc.voiceengine;

import android.content.Context;

public class NativeWebRtcContextRegistry {
	static {
		System.loadLibrary("voiceengine-jni");
	}

	// |context| is a android.content.Context
	public native void register(Context context);

	public native void unRegister();
}
