package mc.android.voip;

/**
 * Settings of a voice conference: the SIP account, the conference to call and the audio codec.
 */
public class VoipConfig {
    /**
     * Stores values as given, with no checks. Unset fields are null.
     */
    private String username;
    private String password;
    private String domain;
    private String extension;
    private String stunServerAddr;
    private AudioFormat audioFormat;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /** The SIP server as host:port, also used as the outbound proxy. */
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }

    /** The callee: the conference's extension. */
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }

    /** The STUN server; blank means no address mapping. */
    public String getStunServerAddr() { return stunServerAddr; }
    public void setStunServerAddr(String stunServerAddr) { this.stunServerAddr = stunServerAddr; }

    /**
     * Unset means null; nothing here picks a codec.
     */
    public AudioFormat getAudioFormat() { return audioFormat; }
    public void setAudioFormat(AudioFormat audioFormat) { this.audioFormat = audioFormat; }
}
