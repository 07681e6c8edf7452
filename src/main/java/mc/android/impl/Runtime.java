package mc.android.impl;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.devices.Device;
import mc.android.users.RegistrationInfo;
import mc.android.users.User;
import mc.android.util.Util;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The Runtime implementation, used for managing the server connection parameters for your app.
 *
 */
public class Runtime implements mc.android.Runtime {

    private String serverUrl, appKey, appSecret;
    private Context context;

    public Runtime(Context context, String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the configured server URL.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    private Builders.Any.B getRequestBuilder(String method,  String url) {
        Builders.Any.B b = Ion.with(getContext()).load(method, url);
        b.setHeader("Accept", "application/xml")
         .setHeader("X-APPTKN", Util.getApplicationToken(appKey, appSecret));
        return b;
    }

    /**
     * Registers a new user.
     *
     * @param user    the user registration information
     * @param success the success handler
     * @param failure the failure handler
     */
    public void register(RegistrationInfo user, final Consumer<User> success, final Consumer<Throwable> failure) {
        // Only status 200 counts as success; any other code is passed to failure with the response
        // body as its message.
        getRequestBuilder("POST", String.format("%s/users", getServerUrl()))
                .setBodyParameter("email", user.email)
                .setBodyParameter("username", user.username)
                .setBodyParameter("firstName", user.firstName)
                .setBodyParameter("lastName", user.lastName)
                .setBodyParameter("password", user.password)
                .setBodyParameter("invitationId", user.invitationId)
                .setBodyParameter("paymentPlanId", user.paymentPlanId)
        .asString().withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), result.getResult()));
                        } else {
                            try {
                                UserHandler handler = new UserHandler();
                                // parse logs XML errors instead of throwing, so a bad body usually
                                // yields a null or partly filled user rather than reaching the
                                // catch below.
                                handler.parse(result.getResult());
                                success.accept(handler.user);   // user registration was successful
                            } catch (Exception ex) {    // failed to parse response
                                failure.accept(ex);
                            }
                        }
                    }
                });
    }

    /**
     * Connects to the server using a third-party (OpenID Connect) OAuth token.
     *
     * @param token        the OAuth token
     * @param providerName the OAuth provider name
     * @param device       the unique device information
     * @param success      the success handler
     * @param failure      the failure handler
     */
    public void connectWithOAuthToken(String token, String providerName, final Device device,
                                      final Consumer<mc.android.Session> success, final Consumer<Throwable> failure) {
        // Unlike register, the HTTP status is not checked here; any body that arrives is parsed as
        // a user.
        getRequestBuilder("POST", String.format("%s/openid", getServerUrl()))
                .setBodyParameter("provider", providerName)
                .setBodyParameter("token", token)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            try {
                                UserHandler handler = new UserHandler();
                                // Parsed directly so that SAX errors throw into the catch below
                                // and reach failure, instead of being only logged as in
                                // XMLHandler.parse.
                                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                                XMLReader xr = parser.getXMLReader();
                                xr.setContentHandler(handler);
                                xr.setEntityResolver(handler);
                                xr.parse(new InputSource(new StringReader(result)));
                                final User user = handler.user;
                                // The returned user id and access token become the session
                                // username and encoded password, so the session is not a guest
                                // one.
                                final Session sess = new Session(Runtime.this, user.id, user.accessToken, appKey, appSecret, device);
                                sess.setUser(user);
                                // Login completes only after the device is registered; success
                                // gets the session holding the server's Device instance.
                                sess.getDeviceManager().registerDevice(device, new Consumer<Device>() {
                                    @Override
                                    public void accept(Device d) {
                                        sess.setDevice(d);
                                        success.accept(sess);   // login was successful
                                    }
                                }, failure);    // OAuth device registration failed
                            } catch (Exception ex) {
                                failure.accept(ex);
                            }
                        } else {
                            failure.accept(e);  // OAuth user sign-in failed
                        }
                    }
                });
    }

    /**
     * Connects to the server as a regular (signed-in) user.
     *
     * @param username        the application user number
     * @param encodedPassword the encoded password
     * @param device          the unique device information
     * @param success         the success handler
     * @param failure         the failure handler
     */
    public void connect(String username, String encodedPassword, final Device device, final Consumer<mc.android.Session> success, final Consumer<Throwable> failure) {
        // The password is kept as given; the first authenticated request is the user lookup, so
        // bad credentials surface through its failure.
        final Session sess = new Session(this, username, encodedPassword, appKey, appSecret, device);
        sess.getUserDirectory().getUser(username, new Consumer<User>() {
            @Override
            public void accept(User user) {
                // setUser replaces the session username with the server's user id.
                sess.setUser(user);     // user sign-in was successful
                sess.getDeviceManager().registerDevice(device, new Consumer<Device>() {
                    @Override
                    public void accept(Device registeredDevice) {
                        sess.setDevice(registeredDevice);
                        success.accept(sess);   // user and device registration succeeded; login was successful
                    }
                }, failure);    // user sign-in OK but device registration failed
            }
        }, failure);    // failed to retrieve user data
    }

    /**
     * Connects to the server as a guest (not signed-in) user.
     * The user gets an instance of Session created with an empty username and password.
     *
     * @param device  the unique device information
     * @param success the success handler
     * @param failure the failure handler
     */
    public void connectAsGuest(final Device device, final Consumer<mc.android.Session> success, Consumer<Throwable> failure) {
        // No request is made and failure is never called; the session has null credentials, so
        // isGuest is true.
        success.accept(new Session(this, appKey, appSecret, device));
    }

    /**
     * Validates an existing session given an application user number and device information. Validation is performed
     * by requesting the device data and user data for the specified device and user, and verifying the response.
     * If any of the requests causes an error, the validation fails.
     *
     * @param userID          the application user number
     * @param encodedPassword the encoded password
     * @param device          the unique device information
     * @param success         the success handler
     * @param failure         the failure handler
     */
    public void validateWithUserID(String userID, String encodedPassword, Device device, Consumer<mc.android.Session> success, Consumer<Throwable> failure) {
        // Builds an unverified session from stored credentials and checks it against the server.
        Session session = new Session(this, userID, encodedPassword, appKey, appSecret, device);
        validateWithSession(session, success, failure);
    }

    public void validateWithSession(mc.android.Session sess, final Consumer<mc.android.Session> success, final Consumer<Throwable> failure) {
        final Session session = (Session) sess;
        // This mapper is not passed to either request below; both lookups report errors straight
        // to failure.
        final Consumer<Throwable> errorMapper = new Consumer<Throwable>() {
            public void accept(Throwable error) {
                if (error instanceof ServiceException) {
                    ServiceException ex = (ServiceException) error;
                    if (ex.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || ex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        failure.accept(new ServiceException(HttpURLConnection.HTTP_FORBIDDEN, "session validation failed"));
                    }
                } else {
                    success.accept(session);
                }
            }
        };

        // Device is checked first, then the user; either failure ends validation without calling
        // success.
        session.getDeviceManager().getDeviceById(session.getDevice().id, new Consumer<Device>() {
            @Override
            public void accept(Device device) {
                session.setDevice(device);

                // peer ID is OK, now check user data
                session.getUserDirectory().getUser(session.getUsername(), new Consumer<User>() {
                    @Override
                    public void accept(User user) {
                        session.setUser(user);
                        success.accept(session);
                    }
                }, failure);
            }
        }, failure);
    }

}
