/*
 * Holds a SIP user name, domain and password fixed at construction and returns them unchanged to
 * the NIST SIP stack's digest authentication helper through the UserCredentials interface.
 */
package mc.android.voip.ua;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The SIP account's credentials for one realm, answered to a digest challenge.
 */
public class UserCredentialsImpl implements UserCredentials {

    private final String userName;
    private final String sipDomain;
    private final String password;

    /**
     * Values are stored as given; none is checked for null.
     */
    public UserCredentialsImpl(String userName, String sipDomain, String password) {
        this.userName = userName;
        this.sipDomain = sipDomain;
        this.password = password;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getSipDomain() {
        return sipDomain;
    }
}
