// Stand-in for the native WebRTC voice engine (out of reach here): keeps its settings and start/stop, moves no audio.
package mc.android.voip.webrtc;

/**
 * Stand-in for the native WebRTC voice engine, which can't be had here: it keeps the settings it
 * is given and whether it was started, stopped and disposed, and moves no audio.
 */
public class MediaEngine {

    private boolean agc;
    private boolean ns;
    private boolean ec;
    private int audioCodec = -1;
    private String remoteIp;
    private int audioTxPort;
    private int audioRxPort;
    private boolean running;
    private boolean disposed;

    public int setAgc(boolean enable) { agc = enable; return 0; }
    public int setNs(boolean enable) { ns = enable; return 0; }
    public int setEc(boolean enable) { ec = enable; return 0; }
    public int setAudioCodec(int codecNumber) { audioCodec = codecNumber; return 0; }
    public int setRemoteIp(String ip) { remoteIp = ip; return 0; }
    public int setAudioTxPort(int port) { audioTxPort = port; return 0; }
    public int setAudioRxPort(int port) { audioRxPort = port; return 0; }

    public int start() {
        if (disposed) {
            return -1;
        }
        running = true;
        return 0;
    }

    public int stop() {
        running = false;
        return 0;
    }

    public void dispose() {
        running = false;
        disposed = true;
    }

    public boolean isRunning() { return running; }
    public String getRemoteIp() { return remoteIp; }
    public int getAudioTxPort() { return audioTxPort; }
}
