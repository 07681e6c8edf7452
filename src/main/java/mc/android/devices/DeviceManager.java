/*
 * Declares callback-style device operations to register, look up, list and deregister devices,
 * each reporting its outcome by calling either the success or the failure consumer instead of
 * returning a value.
 */
package mc.android.devices;

import java.util.Collection;

import mc.android.Consumer;

public interface DeviceManager {
	
	void deregisterDevice(
		String deviceid,
		Consumer<Integer> success, Consumer<Throwable> failure);

	void getDeviceById(
		String deviceid,
		Consumer<Device> success, Consumer<Throwable> failure);
	
	void getDevices(
		Consumer<Collection<Device>> success, Consumer<Throwable> failure);
	
	void registerDevice(
		Device device,
		Consumer<Device> success, Consumer<Throwable> failure);
}
