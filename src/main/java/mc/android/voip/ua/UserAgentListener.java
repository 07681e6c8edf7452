/*
 * Receives call progress from the user agent: ringing, pickup, hangups, errors.
 */
package mc.android.voip.ua;

/**
 * SIP状态监听接口
 * 
 */
public interface UserAgentListener {
    void ringing();

    void calleePickup();

    void hangup();

    void remoteHangup();

    void error(String msg);
}
