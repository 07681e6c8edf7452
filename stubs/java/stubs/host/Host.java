package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import mc.android.providers.Contract;
import mc.android.services.SessionService;
import mm.android.R;
import stubs.server.Server;
import stubs.sip.Conferences;
import stubs.sip.SipServer;

/**
 * The host's part, which a device does and Robolectric does not: it creates SessionService and
 * hands its binder to every bindService for it, and creates the content provider, as the system
 * would.
 */
public class Host {

    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Starts the replacement of the product's server on loopback, for the app's key and secret,
     * and points the app's settings at it, with no STUN server. Call before the service starts.
     */
    public static Server startServer() {
        Application app = RuntimeEnvironment.getApplication();
        Server server = new Server(app.getString(R.string.app_key), app.getString(R.string.app_secret));
        server.start();
        app.getSharedPreferences(SessionService.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(SessionService.SETTING_SERVER_URL, server.getUrl())
                .putString(SessionService.SETTING_STUN_SERVER, "").commit();
        return server;
    }

    /**
     * Starts the SIP replacement where the app calls it, port 3060 of the server URL's host, asking
     * the server replacement for attendees' passwords and telling it of joins and leaves. Calls
     * ring for ringMillis before they are answered.
     */
    public static SipServer startSip(final Server server, long ringMillis) {
        try {
            return new SipServer(URI.create(server.getUrl()).getHost(), 3060, ringMillis, new Conferences() {
                @Override
                public String password(String conference, String user) {
                    return server.audioPassword(conference, user);
                }

                @Override
                public void joined(String conference, String user) {
                    server.audioJoined(conference, user);
                }

                @Override
                public void left(String conference, String user) {
                    server.audioLeft(conference, user);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("SIP replacement did not start", e);
        }
    }

    public static SessionService startSessionService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SessionService.class);
        ServiceController<SessionService> controller = Robolectric.buildService(SessionService.class, intent);
        SessionService service = controller.get();
        // A device calls onCreate before onBind; here onBind runs first, on the service not yet
        // created, and that one binder answers every bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, SessionService.class), service.onBind(intent));
        controller.create();
        // A device lists a created service as running; Ion drops the callbacks of a service's
        // requests unless it is.
        RunningServiceInfo running = new RunningServiceInfo();
        running.service = new ComponentName(app, SessionService.class);
        // A device lists every running service; this list holds only SessionService.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        // A device creates the content provider when the process starts; Robolectric on first use.
        app.getContentResolver().getType(Contract.Sync.CONTENT_URI);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Lets the main thread run for the given real time, and what other threads post to it. Its own
     * clock runs ahead of the real one, so what it posts with a delay (animations, retries) runs
     * too, and soon.
     * <p>
     * It also wakes the app's two AndroidAsync loops, Ion's and the default one the comet client
     * uses, at each pass: their selector can miss a wakeup that comes as it polls, and then sleeps
     * until its next timer, a request's 30 s timeout (koush/AndroidAsync issues 511 and 674).
     */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(NOTHING);
            AsyncServer.getDefault().post(NOTHING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
