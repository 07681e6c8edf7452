/*
 * Describes a purchase to apply to an account: its platform, a number of days and a receipt.
 */
package mc.android.accounts;

import mc.android.devices.PlatformType;

public class PurchaseInfo {
	public PlatformType platformType;
	public int numberOfDays;
	public String receipt;
	
	/**
	 * Defaults to an Android purchase with zero days and an empty receipt.
	 */
	public PurchaseInfo() {
		platformType = PlatformType.ANDROID;
		numberOfDays = 0;
		receipt = "";
	}
}
