/*
 * Runs as a bound service that owns the server connection and the caches every screen shares.
 * onCreate reads the settings, falling back to resource defaults, builds the runtime and caches,
 * then restores the last signed-in user from the USER_PREFS preferences or connects as a guest.
 * Sign-in, sign-up and sign-out go through the runtime asynchronously. On success they swap the
 * session field, write the user, account and credentials back to USER_PREFS, and report through
 * the caller's consumers. The meeting session and its model are held here and replaced together,
 * and the manager getters delegate to whatever session is current.
 */
package mc.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.Session;
import mc.android.accounts.Account;
import mc.android.accounts.AccountManager;
import mc.android.accounts.AccountType;
import mc.android.assets.AssetManager;
import mc.android.cache.AssetCache;
import mc.android.cache.MeetingModel;
import mc.android.cache.UrlCache;
import mc.android.cache.UrlCacheFactory;
import mc.android.canvas.CanvasInfo;
import mc.android.cloud.CloudProviderManager;
import mc.android.devices.Device;
import mc.android.devices.PlatformType;
import mc.android.impl.Runtime;
import mc.android.meetings.MeetingManager;
import mc.android.meetings.MeetingSession;
import mc.android.users.RegistrationInfo;
import mc.android.users.User;
import mc.android.users.UserDirectory;
import mc.android.util.DateParser;
import mc.android.util.Util;

/**
 * The service every screen binds to: it holds the connection to the server (a guest session until
 * a user signs in), the signed-in user and account, the meeting in progress and the local caches.
 */
public class SessionService extends Service {

    private static final String TAG = SessionService.class.getSimpleName();

    /** Settings: the server, the application's key and secret, the STUN server (blank: none); defaults in resources. */
    public static final String SETTINGS = "MM_SETTINGS";
    public static final String SETTING_SERVER_URL = "server_url";
    public static final String SETTING_APP_KEY = "app_key";
    public static final String SETTING_APP_SECRET = "app_secret";
    public static final String SETTING_STUN_SERVER = "stun_server";

    /** The signed-in user; screens listen to this file for sign-in changes. */
    public static final String USER_PREFS = "MM_USER_PREFS";
    private static final String PREF_DEVICE_ID = "deviceid";
    private static final String PREF_USER_ID = "userid";
    private static final String PREF_SECRET = "secret";
    private static final String PREF_EMAIL = "email";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_FIRST_NAME = "firstName";
    private static final String PREF_LAST_NAME = "lastName";
    private static final String PREF_ACCOUNT_TYPE = "accountType";
    private static final String PREF_ACCOUNT_ID = "accountid";
    private static final String PREF_PLAN_ID = "paymentPlanId";
    private static final String PREF_NEXT_CHARGE = "nextChargeDate";

    /**
     * Exactly the keys signedOut removes; other keys kept in the same preferences file are left
     * alone.
     */
    private static final String[] USER_KEYS = { PREF_DEVICE_ID, PREF_USER_ID, PREF_SECRET, PREF_EMAIL, PREF_USERNAME,
            PREF_FIRST_NAME, PREF_LAST_NAME, PREF_ACCOUNT_TYPE, PREF_ACCOUNT_ID, PREF_PLAN_ID, PREF_NEXT_CHARGE };

    /** The user id of rows made while nobody is signed in. */
    private static final String GUEST_USER_ID = "guest";

    /** The types of document that can be imported from a cloud drive. */
    private static final String[] CONTENT_TYPES = {
            "application/pdf",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.google-apps.presentation",
            "video/mpeg", "video/mp4", "video/avi", "video/quicktime",
            "image/jpeg", "image/png", "image/gif"
    };

    /**
     * Hands clients the service object itself, so binding works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public SessionService getService() {
            return SessionService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Starts inactive and becomes active at the end of onCreate, once restoreSession has been
     * started.
     */
    private SessionState state = SessionState.SESSION_INACTIVE;

    private String appKey;
    private String appSecret;
    private Runtime runtime;
    /**
     * Set directly by restoreSession for a stored user, or later by a connection callback; the
     * manager getters below dereference it.
     */
    private mc.android.impl.Session session;
    private User user;
    private Account account;

    private MeetingSession meetingSession;
    private MeetingModel meetingModel;

    private AssetCache assetCache;
    private UrlCacheFactory cacheFactory;
    private CloudProviderManager cloudProviderManager;
    private CanvasInfo canvasInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the static CanvasInfo sizes before anything below is built.
        initCanvasMetrics();

        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        // A value saved in SETTINGS overrides the string resource. The key and secret are also
        // kept in fields because restoreSession needs them to rebuild a stored session.
        appKey = settings.getString(SETTING_APP_KEY, getString(mm.android.R.string.app_key));
        appSecret = settings.getString(SETTING_APP_SECRET, getString(mm.android.R.string.app_secret));
        runtime = new Runtime(this, settings.getString(SETTING_SERVER_URL, getString(mm.android.R.string.server_url)),
                appKey, appSecret);

        assetCache = new AssetCache(this);
        cacheFactory = new UrlCacheFactory(this);
        cloudProviderManager = new CloudProviderManager(this, new ArrayList<String>(Arrays.asList(CONTENT_TYPES)));
        canvasInfo = new CanvasInfo(this);

        // Both paths of restoreSession finish in the background, so the state is marked active
        // before the session check or guest connection has completed.
        restoreSession();
        setState(SessionState.SESSION_ACTIVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Going through setMeetingSession shuts the meeting model down as well.
        if (meetingSession != null) {
            setMeetingSession(null);
        }
        super.onDestroy();
    }

    /** The pen and thumbnail sizes the canvas works with, in pixels of this display. */
    private void initCanvasMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: on a display of density 2.0 the pens are 4, 8, 16 and 32 pixels and the eraser
        // is 48. The thumbnail stays 200 by 150 whatever the density.
        CanvasInfo.DISPLAY_DENSITY = dm.density;
        CanvasInfo.PEN_WIDTHS = new float[] { 2 * dm.density, 4 * dm.density, 8 * dm.density, 16 * dm.density };
        CanvasInfo.ERASER_WIDTH = 24 * dm.density;
        CanvasInfo.THUMBNAIL_WIDTH = 200;
        CanvasInfo.THUMBNAIL_HEIGHT = 150;
    }

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    // ---- the connection and the signed-in user

    /**
     * Starts with the user stored at the last sign-in, checked with the server in the background,
     * or else as a guest.
     */
    private void restoreSession() {
        SharedPreferences prefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
        // The user and account are read before the credential check, so the getters return the
        // stored values even when the service goes on as a guest.
        String userId = prefs.getString(PREF_USER_ID, null);
        String secret = prefs.getString(PREF_SECRET, null);
        user = readUser(prefs);
        account = readAccount(prefs);
        // Both the id and the secret must be present; if either is missing the service connects as
        // a guest.
        if (Util.isEmpty(userId) || Util.isEmpty(secret)) {
            connectAsGuest();
            return;
        }
        // Rebuilt locally from the stored credentials without contacting the server.
        // validateSession then checks it in the background with no callbacks.
        session = new mc.android.impl.Session(runtime, userId, secret, appKey, appSecret, getLocalDevice());
        session.setUser(user);
        validateSession(null, null);
    }

    private void connectAsGuest() {
        // No failure consumer is passed, so the session field keeps its old value until a guest
        // session arrives.
        runtime.connectAsGuest(getLocalDevice(), new Consumer<Session>() {
            @Override
            public void accept(Session s) {
                session = (mc.android.impl.Session) s;
            }
        }, null);
    }

    /** This installation's device; its id is the one the server gave at the last sign-in, if any. */
    private Device getLocalDevice() {
        SharedPreferences prefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        // The first call with no stored id makes a random UUID and commits it, and later calls
        // return that same id. keepSession replaces it with the server's device id, and signedOut
        // removes the key, so the next call after sign-out makes a new one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        Device device = new Device();
        device.id = id;
        device.platformType = PlatformType.ANDROID;
        device.platformVersion = Build.VERSION.RELEASE;
        device.model = Build.MODEL;
        return device;
    }

    /** The form a password is kept and sent in: Base64 of its SHA-1 digest. */
    private static String encodePassword(String password) {
        try {
            // A missing SHA-1 or UTF-8 surfaces as IllegalStateException. For a username sign-in,
            // this encoded value is also what keepSession stores as the secret.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(sha1.digest(password.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isAuthenticated() {
        // False while the session is still null as well as for a guest.
        return session != null && !session.isGuest();
    }

    /** The id that the local rows of the current user are kept under. */
    public String getUserId_2() {
        // Falls back to the guest id when nobody is signed in or the stored user's id is empty, so
        // local rows always get a non-empty owner.
        return isAuthenticated() && !Util.isEmpty(user.id) ? user.id : GUEST_USER_ID;
    }

    public void signinWithUsername(String username, String password, final Consumer<Session> success,
            final Consumer<Throwable> failure) {
        // The encoded password is sent to the server and, once signed in, stored as the secret
        // that restoreSession later reuses.
        final String secret = encodePassword(password);
        runtime.connect(username, secret, getLocalDevice(), new Consumer<Session>() {
            @Override
            public void accept(Session s) {
                signedIn((mc.android.impl.Session) s, s.getUser().id, secret, success);
            }
        }, failure);
    }

    public void signinWithOAuthToken(String token, String providerName, final Consumer<Session> success,
            final Consumer<Throwable> failure) {
        // An OAuth sign-in stores the access token the server returns for the user as its secret,
        // not a password digest.
        runtime.connectWithOAuthToken(token, providerName, getLocalDevice(), new Consumer<Session>() {
            @Override
            public void accept(Session s) {
                User u = s.getUser();
                signedIn((mc.android.impl.Session) s, u.id, u.accessToken, success);
            }
        }, failure);
    }

    public void signup(final RegistrationInfo info, final Consumer<Session> success, final Consumer<Throwable> failure) {
        // The plain password is kept aside because info.password is overwritten with its encoded
        // form for registration, while signinWithUsername encodes the password itself.
        final String password = info.password;
        info.password = encodePassword(password);
        runtime.register(info, new Consumer<User>() {
            @Override
            public void accept(User u) {
                // After registering, signs in with the email as the username. A failure at either
                // step goes to the same failure consumer.
                signinWithUsername(info.email, password, success, failure);
            }
        }, failure);
    }

    /** Fetches the new session's account, then keeps the session and its credentials and tells the caller. */
    private void signedIn(final mc.android.impl.Session s, final String userId, final String secret,
            final Consumer<Session> success) {
        // A failed account fetch still completes the sign-in with an empty Account. Success is
        // therefore called on both paths, and the caller's failure consumer never is.
        s.getAccountManager().getAccount(new Consumer<Account>() {
            @Override
            public void accept(Account acc) {
                keepSession(s, userId, secret, acc);
                success.accept(s);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                Log.w(TAG, "Failed to fetch the account", ex);
                keepSession(s, userId, secret, new Account());
                success.accept(s);
            }
        });
    }

    /** The account is kept first: screens that hear of the new user read it. */
    private void keepSession(mc.android.impl.Session s, String userId, String secret, Account acc) {
        session = s;
        user = s.getUser();
        saveAccountInfo(acc);
        // The device id the server assigned replaces the locally made one, so later getLocalDevice
        // calls report it.
        getSharedPreferences(USER_PREFS, MODE_PRIVATE).edit()
                .putString(PREF_USER_ID, userId)
                .putString(PREF_SECRET, secret)
                .putString(PREF_DEVICE_ID, s.getDevice().id)
                .commit();
        // With a non-guest session now in place, saveUserInfo also gives the user to the session.
        saveUserInfo(user);
    }

    /** Ends the user's session (the server forgets this device) and goes on as a guest. */
    public void signout(final Consumer<Integer> success, final Consumer<Throwable> failure) {
        // signedOut runs only after the server confirms the disconnect. A failure leaves the
        // signed-in state and stored keys as they were.
        session.disconnect(new Consumer<Integer>() {
            @Override
            public void accept(Integer status) {
                signedOut();
                success.accept(status);
            }
        }, failure);
    }

    /** Goes on as a guest before the stored user is forgotten, so that screens hear of a guest. */
    private void signedOut() {
        // The last email is carried into the blank user. saveUserInfo below writes it back after
        // the keys are removed, so of the user's fields only the email and the FREE account type
        // stay stored.
        String lastEmail = user.email;
        connectAsGuest();
        user = new User();
        user.email = lastEmail;
        account = new Account();
        account.paymentPlanId = "";
        // The pen's colour and width, kept in the same file, stay.
        SharedPreferences.Editor editor = getSharedPreferences(USER_PREFS, MODE_PRIVATE).edit();
        // Removes the device id too, so the next getLocalDevice call makes a fresh one.
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        saveUserInfo(user);
    }

    /**
     * Checks the session with the server and refreshes the user and account; a session the server
     * refuses is ended here, and the service goes on as a guest.
     */
    public void validateSession(final Consumer<Session> success, final Consumer<Throwable> failure) {
        // With no signed-in user there is nothing to check. Success gets the current session,
        // which may be a guest's or still null, and no request is made.
        if (!isAuthenticated()) {
            if (success != null) {
                success.accept(session);
            }
            return;
        }
        // The session is captured so that a reply arriving after sign-in, sign-out or another
        // change of the field is ignored.
        final mc.android.impl.Session checked = session;
        runtime.validateWithSession(checked, new Consumer<Session>() {
            @Override
            public void accept(Session s) {
                if (checked != session) {
                    return;
                }
                // Success is reported without waiting for the account fetch, whose failure is only
                // logged.
                saveUserInfo(s.getUser());
                s.getAccountManager().getAccount(new Consumer<Account>() {
                    @Override
                    public void accept(Account acc) {
                        saveAccountInfo(acc);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        Log.w(TAG, "Failed to fetch the account", ex);
                    }
                });
                if (success != null) {
                    success.accept(s);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                // Only 400, 403 and 404 from the server sign the user out. Other errors, or a
                // session that changed meanwhile, leave the stored session in place.
                if (checked == session && ex instanceof ServiceException) {
                    int code = ((ServiceException) ex).getStatusCode();
                    if (code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_FORBIDDEN
                            || code == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.i(TAG, "The server refused the stored session", ex);
                        signedOut();
                    }
                }
                // The caller hears of the error in every case, after any sign-out.
                if (failure != null) {
                    failure.accept(ex);
                }
            }
        });
    }

    public User getUserInfo() {
        return user;
    }

    public void saveUserInfo(User u) {
        // A missing account type is stored as FREE, so that name() below has a value.
        if (u.accountType == null) {
            u.accountType = AccountType.FREE;
        }
        user = u;
        // A guest session is not given the user.
        if (session != null && !session.isGuest()) {
            session.setUser(u);
        }
        getSharedPreferences(USER_PREFS, MODE_PRIVATE).edit()
                .putString(PREF_EMAIL, u.email)
                .putString(PREF_USERNAME, u.username)
                .putString(PREF_FIRST_NAME, u.firstName)
                .putString(PREF_LAST_NAME, u.lastName)
                .putString(PREF_ACCOUNT_TYPE, u.accountType.name())
                .putString(PREF_ACCOUNT_ID, u.accountid)
                .commit();
    }

    private User readUser(SharedPreferences prefs) {
        User u = new User();
        u.id = prefs.getString(PREF_USER_ID, "");
        u.email = prefs.getString(PREF_EMAIL, "");
        u.username = prefs.getString(PREF_USERNAME, "");
        u.firstName = prefs.getString(PREF_FIRST_NAME, "");
        u.lastName = prefs.getString(PREF_LAST_NAME, "");
        u.accountid = prefs.getString(PREF_ACCOUNT_ID, "");
        // An absent key reads as FREE. A stored name that is not an AccountType constant makes
        // valueOf throw IllegalArgumentException.
        u.accountType = AccountType.valueOf(prefs.getString(PREF_ACCOUNT_TYPE, AccountType.FREE.name()));
        return u;
    }

    public Account getAccountInfo() {
        return account;
    }

    public void saveAccountInfo(Account acc) {
        if (acc.paymentPlanId == null) {
            acc.paymentPlanId = "";
        }
        account = acc;
        getSharedPreferences(USER_PREFS, MODE_PRIVATE).edit()
                .putString(PREF_PLAN_ID, acc.paymentPlanId)
                .putString(PREF_NEXT_CHARGE, acc.nextChargeDate == null ? null : DateParser.getIsoDateNoMillis(acc.nextChargeDate))
                .commit();
    }

    private Account readAccount(SharedPreferences prefs) {
        Account acc = new Account();
        acc.paymentPlanId = prefs.getString(PREF_PLAN_ID, "");
        // An unreadable stored date is logged and left null, so the account reads as not premium
        // instead of failing the restore.
        try {
            String next = prefs.getString(PREF_NEXT_CHARGE, null);
            acc.nextChargeDate = next == null ? null : DateParser.parse(next);
        } catch (Exception e) {
            Log.w(TAG, "Unreadable stored date", e);
        }
        return acc;
    }

    /** A paid account: the server has set its next charge in the future. */
    public boolean isPremium() {
        // Example: a next charge one day ahead counts as premium, but one an hour past does not,
        // and no date counts while signed out.
        return isAuthenticated() && account != null && account.nextChargeDate != null
                && account.nextChargeDate.after(new Date());
    }

    // ---- the managers of the current session

    public UserDirectory getUserDirectory() {
        // Each getter asks the current session, which may be a guest's, so a manager fetched
        // earlier belongs to the session that was current then.
        return session.getUserDirectory();
    }

    public AccountManager getAccountManager() {
        return session.getAccountManager();
    }

    public MeetingManager getMeetingManager() {
        return session.getMeetingManager();
    }

    public AssetManager getAssetManager() {
        return session.getAssetManager();
    }

    public Device getDevice() {
        return session.getDevice();
    }

    // ---- the meeting in progress

    public MeetingSession getMeetingSession() {
        return meetingSession;
    }

    public void setMeetingSession(MeetingSession ms) {
        // The old model is shut down before the field changes, so replacing one meeting with
        // another, or with null, never leaves two models running.
        if (meetingModel != null) {
            meetingModel.shutdown();
            meetingModel = null;
        }
        meetingSession = ms;
        if (ms != null) {
            // A new model is made for each meeting session; passing null leaves none.
            meetingModel = new MeetingModel(this);
        }
    }

    public boolean isMeetingActive() {
        return meetingSession != null;
    }

    public MeetingModel getMeetingModel() {
        return meetingModel;
    }

    // ---- local caches

    public AssetCache getAssetCache() {
        return assetCache;
    }

    public UrlCacheFactory getCacheFactory() {
        return cacheFactory;
    }

    public UrlCache getCache(String id) {
        return cacheFactory.getCache(id);
    }

    public CloudProviderManager getCloudProviderManager() {
        return cloudProviderManager;
    }

    public CanvasInfo getCanvasInfo() {
        return canvasInfo;
    }
}
