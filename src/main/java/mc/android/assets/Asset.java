/*
 * A data holder for an asset's descriptive metadata, content location and size, sharing and
 * caching flags, import details and state. The constructor sets every string to an empty value,
 * numbers to zero, state to ANY, currentPageNo to 1 and type to "File", so strings start non-null;
 * both dates stay null.
 */
package mc.android.assets;

import java.util.Date;

import mc.android.LifecycleState;
import mc.android.util.Util;

import org.json.JSONObject;

public class Asset {
    
	public String id;
	public String title;
	public String tags;
	public String notes;
	public String contentType;
	public long contentLength;
	public String filename;
	public Date dateCreated;
	public Date dateModified;
	public LifecycleState state;
	public String thumbnailUrl;
	public String contentUrl;
	public String contentPath;
	public int contentWidth;
	public int contentHeight;
	public String previewUrl;
	public String ownerid;
	public Boolean shared;
	public Boolean cached;
	public String type;
	public String importUrl;
	public String importToken;
	public int currentPageNo;
	public String recordid;
	public JSONObject metaData; 

	public Asset() {
		id = "";
		title = "";
		tags = "";
		notes = "";
		// Defaults to a generic binary type, so isVideo() stays false until a real type is set.
		contentType = "application/octet-stream";
		contentLength = 0;
		filename = "";
		dateCreated = null;
		dateModified = null;
		state = LifecycleState.ANY;
		thumbnailUrl = "";
		contentUrl = "";
		contentPath = "";
		contentWidth = 0;
		contentHeight = 0;
		previewUrl = "";
		ownerid = "";
		shared = false;
		cached = false;
		type = "File";
		importUrl = "";
		importToken = "";
		currentPageNo = 1;
		recordid = "";
		// Starts with an empty JSON object rather than null, so that metadata keys can be added at
		// once.
		metaData = new JSONObject();
	}

	/**
	 * Checks Util.isEmpty before startsWith. It is true only for types that begin with "video/":
	 * for example, "video/mp4" gives true and "application/octet-stream" gives false.
	 */
	public boolean isVideo() {
		return !Util.isEmpty(contentType) && contentType.startsWith("video/");
	}
}
