/*
 * Finds the device's first non-loopback IPv4 address by walking network interfaces and their
 * addresses in enumeration order; returns null if none is found or listing interfaces throws a
 * SocketException, which is logged.
 */
package mc.android.voip;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class VoipUtil {
  private static final String TAG = "VOIP";

  /**
   * Gets local IP address
   * @return local IPv4 address
   */
  public static String getLocalIPAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          // Loopback and IPv6 addresses are skipped; the first match ends both loops.
          if (!inetAddress.isLoopbackAddress()) {
            if (inetAddress instanceof Inet4Address) { 
              return inetAddress.getHostAddress().toString();
            }
          }
        }
      }
    } catch (SocketException ex) {
      Log.e(TAG, ex.toString());
    }
    return null;
  }
}
