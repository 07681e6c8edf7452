package stubs.host;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mm.android.activities.MainActivity;
import stubs.cloud.CloudServer;
import stubs.server.Server;

/**
 * The start, under Robolectric, the host here: it does the host's part and no more. It starts the
 * replacement of the product's server on loopback and the SIP replacement beside it, so meetings
 * have audio, the cloud drives' replacement over target/cloud-drive (on Ion and for the server's
 * fetches), creates SessionService, launches MainActivity, lets the main thread run, and prints
 * what the screen shows: each visible view's id and text.
 */
@RunWith(HostTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        File drive = new File("target/cloud-drive");
        drive.mkdirs();
        CloudServer cloud = new CloudServer(drive, "Cloud", "User", "user@example.com");
        cloud.start();
        cloud.install(RuntimeEnvironment.getApplication());
        Server server = Host.startServer();
        server.setUrlMapper(cloud);
        Host.startSip(server, 1000);
        Host.startSessionService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleFor(1500);
        System.out.print(describe(activity.getWindow().getDecorView(), ""));
    }

    /** The visible views under the given one, a line each: id, type, text, and if it is disabled. */
    static String describe(View view, String indent) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String id = "";
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(view.getId());
            }
        }
        boolean named = id.length() > 0 || view instanceof TextView;
        if (named) {
            sb.append(indent).append(id.length() > 0 ? id : "-").append(" (").append(view.getClass().getSimpleName()).append(')');
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (!view.isEnabled()) {
                sb.append(" disabled");
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(describe(group.getChildAt(i), named ? indent + "  " : indent));
            }
        }
        return sb.toString();
    }
}
