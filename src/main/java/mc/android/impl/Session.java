package mc.android.impl;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

import mc.android.Consumer;
import mc.android.devices.Device;
import mc.android.users.User;
import mc.android.util.Util;

/**
 * The authenticated session implementation. This Session manages access to the different (sub-) services (manager classes), as well as
 * information about the session's user and device.
 *
 */
public class Session implements mc.android.Session {

    private static final String TAG = "Session";

    /**
     * Final so the lazily created managers always reach the same server URL and context.
     */
    private final Runtime runtime;
    /**
     * A session is a guest when either value is empty; see isGuest.
     */
    private String username, encodedPassword;     // used together for the X-WSSE header
    private Device device;
    private User user;
    private String appKey, appSecret;

    // service modules
    private DeviceManager deviceManager;
    private AccountManager accountManager;
    private ApplicationManager appManager;
    private MeetingManager meetingManager;
    private UserDirectory userDirectory;
    private AssetManager assetManager;

    /**
     * Creates a new user session (Session instance).
     *
     * @param runtime         the runtime of the application
     * @param username        the user's username (ID)
     * @param encodedPassword the encoded password
     * @param appKey          the application key
     * @param appSecret       the application secret
     * @param device          the unique local device information
     */
    public Session(Runtime runtime, String username, String encodedPassword, String appKey, String appSecret, Device device) {
        this.runtime = runtime;
        this.username = username;
        this.encodedPassword = encodedPassword;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.device = device;
    }

    /**
     * Creates a new session (Session instance).
     *
     * @param runtime   the runtime of the application
     * @param appKey    the application key
     * @param appSecret the application secret
     * @param device    the unique local device information
     */
    public Session(Runtime runtime, String appKey, String appSecret, Device device) {
        this.device = device;
        this.runtime = runtime;
        // Null credentials make isGuest true, so no X-WSSE header is sent.
        this.username = null;
        this.encodedPassword = null;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public Runtime getRuntime() {
        return runtime;
    }

    public Context getContext() {
        // Null runtime yields a null context for Ion.
        return runtime != null ? runtime.getContext() : null;
    }

    /**
     * Returns whether this session is a guest (not logged-in) session or not.
     */
    public boolean isGuest() {
        return Util.isEmpty(username) || Util.isEmpty(encodedPassword);
    }

    public Builders.Any.B getRequestBuilder(String method, String url) {
        Builders.Any.B b = Ion.with(getContext()).load(method, url);
        try {
            b.setHeader("Accept", "application/xml")
                    .setHeader("X-APPTKN", Util.getApplicationToken(appKey, appSecret))
                    .setHeader("peerid", getDevice().id)
                    .setHeader("message_timestamp", String.valueOf(System.currentTimeMillis()));

            // Guest sessions omit the X-WSSE header, so only endpoints open to the app token will
            // answer them.
            if (!isGuest()) {
                String token = Util.getUsernameToken(username, encodedPassword);
                b.setHeader("X-WSSE", token);
            }
        } catch (Exception ex) {
            // Header failures are logged but the request still goes out, possibly without
            // authentication.
            Log.e(TAG, "Failed to add request headers", ex);
        }

        return b;
    }

    /**
     * Returns the information about the device associated with
     * this session.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Sets the information about the device associated with
     * this session.
     *
     * @param device the Device instance
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Returns this session's user ID.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the information about the authenticated user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the information about the authenticated user.
     *
     * @param user the User instance
     */
    public void setUser(User user) {
        this.user = user;
        // The username tracks the user id, which is the value used in X-WSSE and in later user
        // lookups.
        this.username = user.id;
    }

    /**
     * Gets the server URL.
     */
    protected String getServerUrl() {
        return runtime.getServerUrl();
    }

    @Override
    public mc.android.users.UserDirectory getUserDirectory() {
        // Managers are created on first use and reused; this is not synchronized, so concurrent
        // first calls can create two.
        if (userDirectory == null) {
            userDirectory = new UserDirectory(this);
        }
        return userDirectory;
    }

    @Override
    public mc.android.devices.DeviceManager getDeviceManager() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager(this);
        }
        return deviceManager;
    }

    @Override
    public mc.android.accounts.AccountManager getAccountManager() {
        if (accountManager == null) {
            accountManager = new AccountManager(this);
        }
        return accountManager;
    }

    @Override
    public mc.android.apps.ApplicationManager getApplicationManager() {
        if (appManager == null) {
            appManager = new ApplicationManager(this);
        }
        return appManager;
    }

    @Override
    public mc.android.assets.AssetManager getAssetManager() {
        if (assetManager == null) {
            assetManager = new AssetManager(this);
        }
        return assetManager;
    }

    @Override
    public mc.android.meetings.MeetingManager getMeetingManager() {
        if (meetingManager == null) {
            meetingManager = new MeetingManager(this);
        }
        return meetingManager;
    }

    /**
     * Downloads a generic file (or binary resource), given an absolute URL.
     * Used for downloading binary content that is generally not XML.
     *
     * @param url     the absolute URL
     * @param success the file handler (invoked with a File object of a temporary file)
     * @param failure the failure handler
     */
    public void download(String url, final Consumer<File> success, final Consumer<Throwable> failure) {
        try {
            getRequestBuilder("GET", url)
                    .write(File.createTempFile("temp_", "_download"))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e == null) {
                                success.accept(result);
                            } else {
                                failure.accept(e);
                            }
                        }
                    });
        } catch (Exception ex) {
            failure.accept(ex);
        }
    }

    /**
     * Disconnects this session from the server by de-registering the
     * associated device.
     *
     * @param success the success handler
     * @param failure the failure handler
     */
    public void disconnect(Consumer<Integer> success, Consumer<Throwable> failure) {
        // Only the device is deregistered; the session object keeps its credentials and can still
        // build requests.
        getDeviceManager().deregisterDevice(getDevice().id, success, failure);
    }

}
