/*
 * Tells whether an asset's content type marks it a sketchbook, ignoring case.
 */
package mc.android.cache;

import mc.android.assets.Asset;

public class Assets {

	public static boolean isSketchbook(Asset asset) {		
		return ("vnd.android.cursor.dir/vnd.mm.asset".equalsIgnoreCase(asset.contentType));	
	}
}
