/*
 * Holds fixed codec parameters as immutable values; the constructor is private, so only
 * ULAW_FORMAT and OPUS_FORMAT exist, each pairing a codec type id with its name, sample rate,
 * sample size, frame size, RTP payload type and channel count.
 */
package mc.android.voip;

/**
 * Represents audio format.
 */
public class AudioFormat {

  /**
   * Codec type ids stored in codecType and returned by getCodecType.
   */
  public static final int ULAW = 0;
  public static final int OPUS = 1;

  private int codecType;
  private String codecName;
  private int sampleRate;
  private int bytesPerSample;
  /**
   * Samples in one frame: 160 at 8000 Hz and 960 at 48000 Hz both come to 20 ms per frame.
   */
  private int samplesPerFrame;
  private int payloadType;
  private int channels;

  /** PCMU (u-law) format. */
  public static final AudioFormat ULAW_FORMAT = new AudioFormat(ULAW, "PCMU", 8000, 2, 160, 0, 1);

  /** OPUS format. */
  public static final AudioFormat OPUS_FORMAT = new AudioFormat(OPUS, "OPUS", 48000, 2, 960, 120, 2);

  private AudioFormat(int codecType, String codecName, int sampleRate, int bytesPerSample, int samplesPerFrame,
      int payloadType, int channels) {
    super();
    this.codecType = codecType;
    this.codecName = codecName;
    this.sampleRate = sampleRate;
    this.bytesPerSample = bytesPerSample;
    this.samplesPerFrame = samplesPerFrame;
    this.payloadType = payloadType;
    this.channels = channels;
  }

  public int getCodecType() {
    return codecType;
  }

  public String getCodecName() {
    return codecName;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public int getBytesPerSample() {
    return bytesPerSample;
  }

  public int getSamplesPerFrame() {
    return samplesPerFrame;
  }

  public int getPayloadType() {
    return payloadType;
  }

  public int getNumberOfChannels() {
    return channels;
  }

}
