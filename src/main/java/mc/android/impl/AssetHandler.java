/*
 * SAX handler that builds Asset objects from XML, either a single asset or an assets list that
 * also records the list's timestamp attribute. Start tags create the containers or clear the text
 * buffer. End tags convert the buffered text and store it in the current asset. A number or date
 * that fails to parse is rethrown as a SAXException instead of being skipped.
 */
package mc.android.impl;

import mc.android.ItemCollection;
import mc.android.LifecycleState;
import mc.android.assets.Asset;
import mc.android.util.DateParser;
import mc.android.util.DateParserException;
import mc.android.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AssetHandler extends XMLHandler {
	
	// fields
	
	public Asset asset;
	public ItemCollection<Asset> assets;

	// construction
	
	public AssetHandler() {
		super();
	}

	// methods

	@Override
	public void startElement(
		String nsURI, String name, String qname, Attributes atts) throws SAXException {
		
		super.startElement(nsURI, name, qname, atts);

		if (qname != null) {
			switch (qname) {
			
			case "assets":
				this.assets = new ItemCollection<Asset>();
				// Attributes.getValue returns null when the attribute is absent, so timestamp can
				// be null.
				this.assets.timestamp = atts.getValue("timestamp");
				break;
			case "asset":
				this.asset = new Asset();
				break;
			default:
				this.textInProgress = "";
				break;
			}
		}
	}

	@Override
	public void endElement(
		String nsURI, String name, String qname) throws SAXException {
		
		try {
			if (qname != null) {
				switch (qname) {
				
				case "id":
					this.asset.id = this.textInProgress;
					break;
				case "state":
					this.asset.state = LifecycleState.fromString(this.textInProgress);
					break;
					
				case "ownerid":
					this.asset.ownerid = this.textInProgress;
					break;

				case "type":
					this.asset.type = this.textInProgress;
					break;
				case "title":
					this.asset.title = this.textInProgress;
					break;
				case "tags":
					this.asset.tags = this.textInProgress;
					break;
				case "notes":
					this.asset.notes = this.textInProgress;
					break;
					
				case "contentType":
					this.asset.contentType = this.textInProgress;
					break;
				case "contentLength":
					// Long.parseLong accepts only an integer string: "1024" gives 1024, while
					// empty text or "1.5" throws NumberFormatException, which is rethrown below.
					this.asset.contentLength = Long.parseLong(this.textInProgress);
					break;
				case "fileName":
					this.asset.filename = this.textInProgress;
					break;

				case "thumbnailUrl":
					this.asset.thumbnailUrl = this.textInProgress;
					break;
				case "contentUrl":
					this.asset.contentUrl = this.textInProgress;
					break;
				case "contentWidth":
					// Width and height must fit in an int, so "2000000000" parses but "3000000000"
					// overflows and throws NumberFormatException.
					this.asset.contentWidth = Integer.parseInt(this.textInProgress);
					break;
				case "contentHeight":
					this.asset.contentHeight = Integer.parseInt(this.textInProgress);
					break;
				case "previewUrl":
					this.asset.previewUrl = this.textInProgress;
					break;
					
				case "dateCreated":
					this.asset.dateCreated = DateParser.parse(this.textInProgress);
					break;
				case "dateModified":
					this.asset.dateModified = DateParser.parse(this.textInProgress);
					break;
					
				case "metaData":
					this.asset.metaData = Util.getJsonObject(this.textInProgress);
					break;
					
				case "asset":
					// Adds the finished asset only when a list was opened; for a single-asset
					// reply only the asset field holds the result.
					if (this.assets != null) this.assets.items.add(this.asset);
					break;
				}
			}
		}
		catch (NumberFormatException | DateParserException ex) {
			// Both kinds of parse failure are rethrown as a SAXException whose cause is the
			// original exception.
			throw new SAXException(ex);
		}
	}
}
