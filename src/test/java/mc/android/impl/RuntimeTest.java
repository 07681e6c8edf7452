/*
 * Checks Runtime.validateWithUserID, which restores a session from the user id, token and device
 * id that sign-up stored in SessionService's shared preferences. The helper rereads the stored
 * values on every call, so each check uses whatever is stored at that moment. The checks run
 * through a separate Runtime, which acts as another client of the same server.
 */
package mc.android.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mc.android.ServiceException;
import mc.android.devices.Device;
import mc.android.devices.PlatformType;
import mc.android.services.SessionService;
import mm.android.Await;
import mm.android.OnServer;
import mm.android.Ui;

/** A stored session (user id, token, device) checked with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

    @Rule
    public final OnServer on = new OnServer();

    /**
     * Reads the "deviceid", "userid" and "secret" keys from USER_PREFS; a missing key becomes
     * null. The device is rebuilt as an Android device with the stored id.
     */
    private Await<mc.android.Session> validateStored() {
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(SessionService.USER_PREFS,
                Context.MODE_PRIVATE);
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
        Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        mc.android.Session session = validateStored().value();
        assertEquals("ann@example.com", session.getUser().email);
        // The restored session carries the device that SessionService registered at sign-up.
        assertEquals(on.service.getDevice().id, session.getDevice().id);
    }

    @Test
    public void aDeregisteredDeviceOrADeletedUserIsRefused() {
        Session ann = (Session) Ui.signUp(on.service, "ann@example.com", "Ann", "Test", "Ann-password");
        Device device = ann.getDevice();
        Await<Integer> deregistered = new Await<>();
        ann.getDeviceManager().deregisterDevice(device.id, deregistered.ok(), deregistered.fail());
        deregistered.value();
        // Once the device is deregistered, the same stored credentials are refused with 404.
        assertEquals(404, ((ServiceException) validateStored().error()).getStatusCode());

        Await<Device> again = new Await<>();
        // Registering the same device again makes validation pass once more, so the 403 that
        // follows can only come from the deleted user.
        ann.getDeviceManager().registerDevice(device, again.ok(), again.fail());
        again.value();
        validateStored().value();
        Await<Integer> deleted = new Await<>();
        ann.getUserDirectory().deleteUser(ann.getUser().id, deleted.ok(), deleted.fail());
        deleted.value();
        assertEquals(403, ((ServiceException) validateStored().error()).getStatusCode());
    }
}
