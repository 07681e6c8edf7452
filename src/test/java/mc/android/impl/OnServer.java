package mc.android.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import mc.android.services.SessionService;
import mc.android.users.RegistrationInfo;
import stubs.host.Host;
import stubs.server.Server;

/** The server replacement on loopback and SessionService pointed at it by its settings, as the program runs them. */
class OnServer {

    static final String KEY = "mm-test";
    static final String SECRET = "mm-test-secret";

    final Server server = new Server(KEY, SECRET);
    final SessionService service;

    OnServer() {
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SessionService.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(SessionService.SETTING_SERVER_URL, server.getUrl())
                .putString(SessionService.SETTING_APP_KEY, KEY)
                .putString(SessionService.SETTING_APP_SECRET, SECRET)
                .commit();
        service = Host.startSessionService();
    }

    /** Signs a new user up as the sign-up screen does; the service is signed in as them after it. */
    Session signup(String email, String firstName) {
        RegistrationInfo info = new RegistrationInfo();
        info.email = email;
        info.password = firstName + "-password";
        info.firstName = firstName;
        info.lastName = "Test";
        Await<mc.android.Session> signedIn = new Await<>();
        service.signup(info, signedIn.ok(), signedIn.fail());
        return (Session) signedIn.value();
    }

    /** What SessionService keeps of the signed-in user. */
    SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SessionService.USER_PREFS, Context.MODE_PRIVATE);
    }

    Runtime runtime() {
        return new Runtime(RuntimeEnvironment.getApplication(), server.getUrl(), KEY, SECRET);
    }

    void stop() {
        server.stop();
    }
}
