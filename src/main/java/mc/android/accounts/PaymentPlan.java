/*
 * A data holder that describes a payment plan's user and device limits, price, storage and
 * recurrence.
 */
package mc.android.accounts;

public class PaymentPlan {
	public String id;
	public String appKey;
	public String name;
	public String description;
	public int userLimit; 
	public int deviceLimit;
	public float amount;
	public float storageGB;
	public Boolean selfService;
	public Recurrence recurrence;
	
	/**
	 * Starts as an empty, zero-priced plan with no recurrence and selfService false; id and appKey
	 * stay null.
	 */
	public PaymentPlan() {
		name = "";
		description = "";
		userLimit = 0;
		deviceLimit =  0;
		amount = 0;
		storageGB = 0;
		selfService = false;
		recurrence = Recurrence.NONE;
	}
}
