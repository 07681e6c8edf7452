/*
 * Mutable user record whose public fields start as empty strings, false, or the FREE account type,
 * so a new instance has no null field until one is assigned.
 */
package mc.android.users;

import mc.android.accounts.AccountType;

public class User {
	
	public String id = "";
	public String email = "";
	public String username = "";
	public String firstName = "";
	public String lastName = "";
	public String displayName = "";
	public String avatarUrl = "";
	public String password = "";
	public String about = "";
	public AccountType accountType = AccountType.FREE;
	public String accountid = "";
	public Boolean admin = false;
	public String accessToken = "";
    
	public User() {}
    
}
