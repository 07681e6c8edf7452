/*
 * Plain data holder for one device's id, owner, platform type, platform version and model.
 */
package mc.android.devices;

public class Device {
	
	public String id;
	
	public String ownerid;
	
	public PlatformType platformType;

	public String platformVersion;

	public String model;
}
