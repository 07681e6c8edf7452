/*
 * Builds a single Invitation from SAX events. An opening "invitation" element creates it, and
 * every other element resets textInProgress. On each closing field element, endElement copies that
 * text into the matching invitation field. Unknown elements are ignored, and there is no list
 * form.
 */
package mc.android.impl;

import mc.android.users.Invitation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InvitationHandler extends XMLHandler {

    public Invitation inv;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // Unlike the other handlers, a null qName falls into the else branch and also resets the
        // text.
        if ("invitation".equals(qName))
            this.inv = new Invitation();
        else
            this.textInProgress = "";
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Field elements write into this.inv, so they are expected inside an "invitation" element.
        if (qName != null) {
            switch (qName) {
                case "id":
                    this.inv.id = this.textInProgress;
                    break;
                case "firstName":
                    this.inv.firstName = this.textInProgress;
                    break;
                case "lastName":
                    this.inv.lastName = this.textInProgress;
                    break;
                case "email":
                    this.inv.email = this.textInProgress;
                    break;
                case "message":
                    this.inv.message = this.textInProgress;
                    break;
            }
        }
    }
}
