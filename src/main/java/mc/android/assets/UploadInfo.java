/*
 * Describes an upload target: its URL, a callback URL, and name-value lists of parameters and
 * headers.
 */
package mc.android.assets;

import java.util.ArrayList;
import java.util.Collection;

import mc.android.NameValue;

public class UploadInfo {
	public String uploadUrl;
	public String callbackUrl;
	public Collection<NameValue> params;
	public Collection<NameValue> headers;
	
	/**
	 * Both lists start empty and both URLs blank, so callers can add entries without checking for
	 * null.
	 */
	public UploadInfo() {
		uploadUrl = "";
		callbackUrl = "";
		params = new ArrayList<NameValue>();
		headers = new ArrayList<NameValue>();
	}
}
