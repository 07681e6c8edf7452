/*
 * A plain data holder for an account's plan, company, dates, invoice and card details; the
 * constructor leaves every field null.
 */
package mc.android.accounts;

import java.util.Date;

public class Account {
	public String id;
	public String paymentPlanId;
	public String company;
	public Date dateCreated;
	public Date expDate;
	public Date nextChargeDate;
	public String invoiceAddr;
	public String invoiceNotes;
	public String card;
	public String cardType;
	
	public Account() {
		
	}
}
