/*
 * Represents a resource reference as a scheme and an id, written out as "scheme:id" and parsed
 * back from that form.
 */
package mc.android;

import java.io.Serializable;

public class ResourceUri implements Serializable {
	
	private String scheme;
	private String id; 
	
	public ResourceUri(String scheme, String id) {
		this.scheme = scheme;
		this.id = id;
	}

	public String getScheme() {
		return scheme;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Splits on every colon, so the input must hold exactly one. "asset:42" gives scheme asset and
	 * id 42. "a:b:c", "abc", "asset:" (split drops the trailing empty part) and null all give
	 * null.
	 */
	public static ResourceUri parse(String value) {
		ResourceUri uri = null;
		if (value != null) {
			String[] arr = value.split(":");
			if (arr.length == 2) {
				uri = new ResourceUri(arr[0], arr[1]);
			}
		}
		return uri;
	}

	@Override
	public String toString() {
		return String.format("%s:%s", scheme, id);
	}

	/**
	 * Both parts are compared ignoring case, so "Asset:AB" equals "asset:ab".
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof ResourceUri) {
			ResourceUri uri = (ResourceUri) obj;
			result = scheme.equalsIgnoreCase(uri.scheme) && id.equalsIgnoreCase(uri.id);
		}
		return result;
	}
	
	
}
