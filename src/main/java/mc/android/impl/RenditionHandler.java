/*
 * Builds Rendition objects from an XML response as a SAX handler. startElement creates a fresh
 * Rendition, or the list for a renditions wrapper, and clears the text buffer for leaf elements.
 * endElement copies the buffered text into the matching Rendition field, converting numbers and
 * dates. A closing rendition element appends the current object to the list only when a renditions
 * element was opened, so callers read rendition for a single result or renditions for many.
 */
package mc.android.impl;

import java.util.ArrayList;
import java.util.Collection;

import mc.android.assets.Rendition;
import mc.android.assets.RenditionType;
import mc.android.util.DateParser;
import mc.android.util.DateParserException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RenditionHandler extends XMLHandler {

    /**
     * Most recently opened rendition; every leaf element writes into it, so leaf elements must sit
     * inside a rendition element or this is still null when they close.
     */
    public Rendition rendition;
    public Collection<Rendition> renditions;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Must run first: the base class marks a new element so the next characters call replaces
        // the buffer instead of appending to it.
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName != null) {
            switch (qName) {
                case "renditions":
                    renditions = new ArrayList<Rendition>();
                    break;
                case "rendition":
                    rendition = new Rendition();
                    break;
                default:
                    // Clearing here means an empty element such as <contentType/> ends with ""
                    // instead of the previous element's text.
                    textInProgress = "";    // reset
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            if (qName != null) {
                switch (qName) {
                    case "id":
                        rendition.id = textInProgress;
                        break;
                    case "assetid":
                        rendition.assetid = textInProgress;
                        break;
                    case "type":
                        rendition.type = RenditionType.fromString(textInProgress);
                        break;
                    case "pageNo":
                        // textInProgress is used exactly as read, so surrounding whitespace or any
                        // non-digit (for example " 3") throws NumberFormatException, which the
                        // catch below converts.
                        rendition.pageNo = Integer.parseInt(textInProgress);
                        break;
                    case "contentType":
                        rendition.contentType = textInProgress;
                        break;
                    case "contentLength":
                        // Parsed as long so lengths above Integer.MAX_VALUE fit.
                        rendition.contentLength = Long.parseLong(textInProgress);
                        break;
                    case "width":
                        rendition.width = Integer.parseInt(textInProgress);
                        break;
                    case "height":
                        rendition.height = Integer.parseInt(textInProgress);
                        break;
                    case "contentUrl":
                        rendition.contentUrl = textInProgress;
                        break;
                    case "dateModified":
                        rendition.dateModified = DateParser.parse(textInProgress);
                        break;
                    case "rendition":
                        // Without an enclosing renditions element the list stays null and the
                        // result is left only in rendition.
                        if (renditions != null) renditions.add(rendition);
                        break;
                    default:
                        break;
                }
            }
        } catch (NumberFormatException | DateParserException ex) {
            // Wrapping lets the error abort the SAX parse; XMLHandler.parse then logs it, and
            // fields set before the error keep their values.
            throw new SAXException(ex);
        }
    }
}
