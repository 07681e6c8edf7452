package mc.android.voip.ua;

/**
 * A glue class to provide JNI bridge to ORTP STUN client support.
 *
 */
public class STUNClient {

  static {
    // Loads the native library once when the class is first used.
    System.loadLibrary("ortp");
  }

  public native static int mapAddr(UserAgent userAgent);

}
