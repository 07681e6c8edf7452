/*
 * Supplies one fixed username and password for SIP authentication challenges, pairing them with
 * whatever realm each challenge names.
 */
package mc.android.voip.ua;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import javax.sip.ClientTransaction;

/**
 * An implementation of gov.nist.javax.sip.clientauthutils.AccountManager for user
 * agent client authentication.
 */
public class AccountManagerImpl implements AccountManager {

  private String username;
  private String password;

  public AccountManagerImpl(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
    // A new credentials object is built per challenge, so the same login answers every realm.
    return new UserCredentialsImpl(username, realm, password);
  }

}
