/*
 * Wraps a native value kept in a long field; every accessor and dispose are native methods, and
 * toString builds a one-line summary from six of them.
 */
package org.webrtc.voiceengine;

public class CodecInst {
	
	private final long nativeCodecInst;

	private CodecInst(long nativeCodecInst) {
		this.nativeCodecInst = nativeCodecInst;
	}

	public native int plType();

	public native int plFrequency();

	public native int channels();

	public native int pacSize();

	public native int rate();

	public native String name();

	public native void dispose();

	public String toString() {
		return name() + " PlType: " + plType() + " PlFreq: " + plFrequency()
				+ " Size: " + pacSize() + " Channels: " + channels() + " Rate: "
				+ rate();
	}
}
