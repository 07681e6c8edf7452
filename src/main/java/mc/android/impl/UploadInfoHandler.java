/*
 * Fills an UploadInfo from XML: an uploadInfo element creates it, and each param or header element
 * adds a new NameValue to the matching list before its children are read, so later name and value
 * elements update that last-added entry; uploadUrl and callbackUrl are set directly on the
 * UploadInfo.
 */
package mc.android.impl;

import mc.android.NameValue;
import mc.android.assets.UploadInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UploadInfoHandler extends XMLHandler {

    public UploadInfo info;

    /**
     * The entry currently being filled, shared between params and headers.
     */
    private NameValue nv;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName != null) {
            switch (qName) {
                case "uploadInfo":
                    info = new UploadInfo();
                    break;
                // The entry is added to the list while still empty; param and header must be
                // nested in uploadInfo so info is already set.
                case "param":
                    nv = new NameValue();
                    info.params.add(nv);
                    break;
                case "header":
                    nv = new NameValue();
                    info.headers.add(nv);
                    break;
                default:
                    textInProgress = "";    // reset
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // A name or value lands on whichever param or header was opened last.
        switch (qName) {
            case "name":
                nv.name = textInProgress;
                break;
            case "value":
                nv.value = textInProgress;
                break;
            case "uploadUrl":
                info.uploadUrl = textInProgress;
                break;
            case "callbackUrl":
                info.callbackUrl = textInProgress;
                break;
            default:
                break;
        }
    }
}
