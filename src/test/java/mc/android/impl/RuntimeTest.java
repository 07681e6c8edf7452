package mc.android.impl;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mc.android.ServiceException;
import mc.android.devices.Device;
import mc.android.devices.PlatformType;

/** A stored session (user id, token, device) checked with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

    private OnServer on;

    @Before
    public void start() {
        on = new OnServer();
    }

    @After
    public void stop() {
        on.stop();
    }

    private Await<mc.android.Session> validateStored() {
        SharedPreferences stored = on.stored();
        Device device = new Device();
        device.id = stored.getString("deviceid", null);
        device.platformType = PlatformType.ANDROID;
        Await<mc.android.Session> validated = new Await<>();
        on.runtime().validateWithUserID(stored.getString("userid", null), stored.getString("secret", null), device,
                validated.ok(), validated.fail());
        return validated;
    }

    @Test
    public void aStoredUserIdAndTokenAreValidated() {
        on.signup("ann@example.com", "Ann");
        mc.android.Session session = validateStored().value();
        assertEquals("ann@example.com", session.getUser().email);
        assertEquals(on.service.getDevice().id, session.getDevice().id);
    }

    @Test
    public void aDeregisteredDeviceOrADeletedUserIsRefused() {
        Session ann = on.signup("ann@example.com", "Ann");
        Device device = ann.getDevice();
        Await<Integer> deregistered = new Await<>();
        ann.getDeviceManager().deregisterDevice(device.id, deregistered.ok(), deregistered.fail());
        deregistered.value();
        assertEquals(404, ((ServiceException) validateStored().error()).getStatusCode());

        Await<Device> again = new Await<>();
        ann.getDeviceManager().registerDevice(device, again.ok(), again.fail());
        again.value();
        validateStored().value();
        Await<Integer> deleted = new Await<>();
        ann.getUserDirectory().deleteUser(ann.getUser().id, deleted.ok(), deleted.fail());
        deleted.value();
        assertEquals(403, ((ServiceException) validateStored().error()).getStatusCode());
    }
}
