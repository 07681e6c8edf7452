/*
 * Base SAX handler that gathers each element's text into textInProgress for subclasses to read in
 * endElement, and runs a whole parse of an XML string with itself as content handler and entity
 * resolver. Subclasses call super.startElement so text gathering restarts at each element.
 */
package mc.android.impl;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

    private static final String TAG = "XMLHandler";
    /**
     * True from an element's start until its first text chunk; decides between replacing and
     * appending.
     */
    private boolean isNewElement;

    /**
     * Holds the most recent element's text and is overwritten as parsing moves on.
     */
    public String textInProgress;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        isNewElement = true;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (isNewElement) {
            // Parsers may split one text node into several characters calls, for example "ab" then
            // "c"; the first chunk replaces the old value and the rest append, giving "abc".
            textInProgress = new String(ch, start, length);
            isNewElement = false;
        } else {
            textInProgress += new String(ch, start, length);
        }
    }

    // external entities are never loaded; they resolve to empty content
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /**
     * Errors are logged and not rethrown, so callers see only the result fields, which keep
     * whatever was set before the error.
     */
    public void parse(String data) {
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xr = parser.getXMLReader();
            xr.setContentHandler(this);
            xr.setEntityResolver(this);
            xr.parse(new InputSource(new StringReader(data)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e(TAG, "XML parser error: ", e);
        }
    }
}
