/*
 * A data holder for one rendition of an asset: its type, content URL and type, size, page number
 * and modification date. The constructor sets none of these fields.
 */
package mc.android.assets;

import java.util.Date;

public class Rendition {
	public String id;
	public String assetid; 
	public RenditionType type; 
	public String contentType;
	public String contentUrl;
	public int width;
	public int height;
	public int pageNo;
	public Date dateModified;
	public long contentLength;

	public Rendition() {}
}
