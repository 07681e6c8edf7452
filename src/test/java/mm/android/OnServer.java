package mm.android;

import android.app.Application;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import mc.android.impl.Runtime;
import mc.android.services.SessionService;
import stubs.host.Host;
import stubs.server.Server;

/**
 * For each test: the server replacement on loopback, the app's settings pointed at it, and SessionService started;
 * the server stopped after the test.
 */
public class OnServer extends ExternalResource {

    public Server server;
    public SessionService service;

    @Override
    protected void before() {
        // The server starts first, so the service starts against its address.
        server = Host.startServer();
        service = Host.startSessionService();
    }

    @Override
    protected void after() {
        // Only the server is stopped here.
        server.stop();
    }

    /** The library's own client of the server, with the app's key and secret, as another device runs it. */
    public Runtime runtime() {
        Application app = RuntimeEnvironment.getApplication();
        // A new Runtime on every call, with no session, using the app's key and secret resources.
        return new Runtime(app, server.getUrl(), app.getString(R.string.app_key), app.getString(R.string.app_secret));
    }
}
