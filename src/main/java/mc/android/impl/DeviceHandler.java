/*
 * Builds Device objects from SAX events. An opening "device" element starts a new Device and
 * "devices" starts a list. Any other element resets textInProgress, which endElement copies into
 * the matching field. A closing "device" appends the current device to the list if one exists.
 */
package mc.android.impl;

import java.util.ArrayList;

import mc.android.devices.Device;
import mc.android.devices.PlatformType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeviceHandler extends XMLHandler {

    /**
     * The device being filled, and after parsing the result for a single-device response.
     */
    public Device device;
    /**
     * Null unless the document contains a "devices" element.
     */
    public ArrayList<Device> devices;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (qName != null) {
            switch (qName) {
                case "device":
                    this.device = new Device();
                    break;
                case "devices":
                    this.devices = new ArrayList<>();
                    break;
                default:
                    this.textInProgress = "";
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Field elements write into this.device, so they are expected inside a "device" element.
        if (qName != null) {
            switch (qName) {
                case "id":
                    this.device.id = this.textInProgress;
                    break;
                case "ownerid":
                    this.device.ownerid = this.textInProgress;
                    break;
                case "model":
                    this.device.model = this.textInProgress;
                    break;
                case "platformType":
                    // The platform type text is mapped to the PlatformType enum rather than stored
                    // as a string.
                    this.device.platformType = PlatformType.fromString(this.textInProgress);
                    break;
                case "platformVersion":
                    this.device.platformVersion = this.textInProgress;
                    break;
                case "device":
                    if (this.devices != null)
                        this.devices.add(this.device);
                    break;
            }
        }
    }
}
