package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import mc.android.providers.Contract;
import mc.android.services.SessionService;

/**
 * The host's part, which a device does and Robolectric does not: it creates SessionService, hands
 * its binder to every bindService for it, lists it among the running services (Ion refuses requests
 * made with the context of a service that is not running) and creates the content provider, as the
 * system would.
 */
public class Host {

    public static SessionService startSessionService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SessionService.class);
        ServiceController<SessionService> controller = Robolectric.buildService(SessionService.class, intent);
        SessionService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, SessionService.class), service.onBind(intent));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SessionService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.create();
        // A device creates the content provider when the process starts; Robolectric on first use.
        app.getContentResolver().getType(Contract.Sync.CONTENT_URI);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs what is due on the main thread until nothing is left or the time is up. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
