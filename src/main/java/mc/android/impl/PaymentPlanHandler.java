/*
 * Parses a plans XML document into PaymentPlan objects through SAX callbacks. A plans element
 * opens the list, each plan element starts a new PaymentPlan that child elements fill from their
 * text, and the closing plan element appends it to the list when one exists.
 */
package mc.android.impl;

import java.util.ArrayList;

import mc.android.accounts.PaymentPlan;
import mc.android.accounts.Recurrence;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaymentPlanHandler extends XMLHandler {

	public ArrayList<PaymentPlan> plans;
	public PaymentPlan plan;
	
	@Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {

		super.startElement(namespaceURI, localName, qName, atts);
		
		if(qName == null) return;

		switch(qName) {
			case "plan":
				plan = new PaymentPlan();
				break;
			case "plans":
				plans = new ArrayList<PaymentPlan>();
				break;
			default:
				// Clears the text buffer at each other element so endElement sees only that
				// element's text.
				textInProgress = "";
				break;
		}
            
    }
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		// Numeric fields use Integer.parseInt and Float.parseFloat directly, so malformed text
		// surfaces as NumberFormatException rather than SAXException.
		switch(qName) {
		case "id" :
			plan.id = textInProgress;		
			break;
		case "name" :
			plan.name = textInProgress;
			break;
		case "appKey" :
			plan.appKey = textInProgress;
			break;
		case "description" :
			plan.description = textInProgress;
			break;
		case "userLimit" :
			plan.userLimit = Integer.parseInt(textInProgress);
			break;
		case "deviceLimit" :
			plan.deviceLimit = Integer.parseInt(textInProgress);
			break;
		case "amount" :
			plan.amount = Float.parseFloat(textInProgress);
			break;
		case "storageGB" :
			plan.storageGB = Float.parseFloat(textInProgress);
			break;
		case "selfService" :
			plan.selfService = Boolean.parseBoolean(textInProgress);
			break;
		case "recurrence" :
			plan.recurrence = Recurrence.fromString(textInProgress);
			break;
		case "plan" :
			// Without an enclosing plans element the plan is not collected and remains only in the
			// plan field.
			if(plans != null) {
				plans.add(plan);
			}
			break;
		}
	}

}
