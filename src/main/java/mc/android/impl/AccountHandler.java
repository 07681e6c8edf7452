/*
 * SAX handler that builds one Account from an XML reply. It creates the object when the account
 * element opens and, on each known child's closing tag, copies the buffered text into the matching
 * field.
 */
package mc.android.impl;

import mc.android.accounts.Account;
import mc.android.util.DateParser;
import mc.android.util.DateParserException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AccountHandler extends XMLHandler {
	
	// fields
	
	public Account account;
	
	// construction
	
	public AccountHandler() {
	}
	
	// methods

	@Override
	public void startElement(
		String nsURI, String name, String qname, Attributes atts) throws SAXException {
		
		super.startElement(nsURI, name, qname, atts);
		// Only the account element creates the object; any other element clears the buffered text
		// so the value read at its end tag starts empty.
		if ("account".equals(qname)) {
			this.account = new Account();
		}
		else {
			this.textInProgress = "";
		}
	}
	
	@Override
	public void endElement(
		String nsURI, String name, String qname) throws SAXException {
		
		// Child tags must sit inside an account element, since every case writes to the account
		// created there.
		try {
			if (qname != null) {
				switch (qname) {

				case "id":
					this.account.id = this.textInProgress;
					break;
				case "paymentPlanId":
					this.account.paymentPlanId = this.textInProgress;
					break;
				case "card":
					this.account.card = this.textInProgress;
					break;
				case "cardType":
					this.account.cardType = this.textInProgress;
					break;
					
				case "expDate":
					// The three date fields go through DateParser; when it throws
					// DateParserException the catch below leaves that field as it was and the
					// parse carries on.
					this.account.expDate = DateParser.parse(this.textInProgress);
					break;
				case "dateCreated":
					this.account.dateCreated = DateParser.parse(this.textInProgress);
					break;
				case "nextChargeDate":
					this.account.nextChargeDate = DateParser.parse(this.textInProgress);
					break;
					
				case "invoiceAddr":
					this.account.invoiceAddr = this.textInProgress;
					break;
				case "invoiceNotes":
					this.account.invoiceNotes = this.textInProgress;
					break;
					
				case "company":
					this.account.company = this.textInProgress;
					break;
				}
			}
		}
		catch (DateParserException ex) {
		}
	}
}
