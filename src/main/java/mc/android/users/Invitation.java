/*
 * Mutable invitation record whose public string fields all start empty.
 */
package mc.android.users;

public class Invitation {
	public String id = "";
	public String email = "";
	public String firstName = "";
	public String lastName = "";
	public String message = "";
}
