/*
 * Registers a second device for a newly signed-up user, then lists, fetches and deregisters it
 * through the device manager, reading each result through an Await.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;

import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.devices.Device;
import mc.android.devices.DeviceManager;
import mc.android.devices.PlatformType;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;

/** A user's devices against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Rule
    public final OnServer on = new OnServer();

    @Test
    public void devicesAreListedFetchedAndDeregistered() {
        DeviceManager devices = Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password").getDeviceManager();
        Device tablet = new Device();
        tablet.id = "tablet-2";
        tablet.platformType = PlatformType.ANDROID;
        tablet.platformVersion = "14";
        tablet.model = "Tab";
        Await<Device> registered = new Await<>();
        devices.registerDevice(tablet, registered.ok(), registered.fail());
        // The registered device itself is not checked; reading the value makes the test depend on
        // registration having succeeded before the listing.
        registered.value();

        Await<Collection<Device>> listed = new Await<>();
        devices.getDevices(listed.ok(), listed.fail());
        assertEquals(2, listed.value().size());     // the one signed in on and the tablet

        Await<Device> one = new Await<>();
        devices.getDeviceById("tablet-2", one.ok(), one.fail());
        // Fetching by the id the test chose checks that the model and platform type were stored as
        // sent.
        assertEquals("Tab", one.value().model);
        assertEquals(PlatformType.ANDROID, one.value().platformType);

        Await<Integer> gone = new Await<>();
        devices.deregisterDevice("tablet-2", gone.ok(), gone.fail());
        // Deregistration reports an HTTP status as its result, here 200.
        assertEquals(200, (int) gone.value());
        Await<Collection<Device>> after = new Await<>();
        devices.getDevices(after.ok(), after.fail());
        // After deregistration, the only device left must be the one the service signed in with.
        assertEquals(on.service.getDevice().id, after.value().iterator().next().id);
        assertEquals(1, after.value().size());
    }
}
