/*
 * A data holder for an application's key, name and secret; all three stay null after construction.
 */
package mc.android.apps;

public class Application {
	public String key;
	public String name;
	public String secret;
	
	public Application() {
	}
}
