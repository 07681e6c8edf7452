/*
 * SAX handler that reads either a single application element or an applications list. For each
 * application it fills key, secret and name from the text of the child elements.
 */
package mc.android.impl;

import java.util.ArrayList;
import java.util.Collection;

import mc.android.apps.Application;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationHandler extends XMLHandler {
	
	// fields
	
	public Application app;
	public Collection<Application> apps;

	// construction
	
	public ApplicationHandler() {
		super();
	}

	// methods

	@Override
	public void startElement(
		String nsURI, String name, String qname, Attributes atts) throws SAXException {
		
		super.startElement(nsURI, name, qname, atts);

		if (qname != null) {
			switch (qname) {
			
			// The list is created only when the root is applications, so for a single-application
			// reply apps stays null and only app is set.
			case "applications":
				this.apps = new ArrayList<Application>();
				break;
			case "application":
				this.app = new Application();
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
		
		if (qname != null) {
			switch (qname) {
			
			case "key":
				this.app.key = this.textInProgress;
				break;
			case "secret":
				this.app.secret = this.textInProgress;
				break;
			case "name":
				this.app.name = this.textInProgress;
				break;
			case "application":
				// Adds the finished application when a list exists; with two application elements
				// the list ends up holding both, while app refers to the second.
				if (this.apps != null) this.apps.add(this.app);
				break;
			}
		}
	}
}
