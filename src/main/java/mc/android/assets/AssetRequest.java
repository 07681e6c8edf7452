/*
 * Holds the parameters for a paged asset query.
 */
package mc.android.assets;

import java.util.HashSet;
import java.util.Set;

import mc.android.LifecycleState;

public class AssetRequest {
	
	public String timestamp;
	public int start;
	public int limit;
	public AssetRequestScope scope;
	public Set<String> types;
	public LifecycleState state;
	
	/**
	 * By default, asks for up to 256 assets starting at offset 0, in any state and across all
	 * scopes, with an empty type set and an empty timestamp.
	 */
	public AssetRequest() {
		timestamp = "";
		start = 0;
		limit = 256;
		scope = AssetRequestScope.ALL;
		state = LifecycleState.ANY;
		types = new HashSet<String>();
	}
	
}
