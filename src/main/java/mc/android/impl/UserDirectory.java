/*
 * Client for the user and invitation endpoints. Each method builds a request through the session,
 * which adds the application token, peer id, timestamp and, for signed-in sessions, the X-WSSE
 * header, and then sends it asynchronously. The result is reported through either the success or
 * the failure consumer. A transport error goes to failure unchanged, an unexpected status becomes
 * a ServiceException carrying the code, and a good response is parsed with UserHandler or
 * InvitationHandler before success runs. updateUser also refreshes the session's own user when it
 * edits that user.
 */
package mc.android.impl;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.util.Collection;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.users.Invitation;
import mc.android.users.User;

/**
 * The users module implementation.
 *
 */
public class UserDirectory implements mc.android.users.UserDirectory {

    /**
     * Supplies the server URL, request headers and the cached current user for every call.
     */
    private final Session session;

    public UserDirectory(Session session) {
        this.session = session;
    }

    @Override
    public void getUser(String userid, final Consumer<User> success, final Consumer<Throwable> failure) {
        // The id is inserted as given, so id 42 yields the path <serverUrl>/users/42.
        session.getRequestBuilder("GET", String.format("%s/users/%s", session.getServerUrl(), userid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            // Any status other than 200, including other 2xx codes, counts as
                            // failure; the message is fixed and the response body is dropped.
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get user"));
                        } else {
                            UserHandler handler = new UserHandler();
                            // parse logs and swallows XML errors, so success may receive null when
                            // no user element was read.
                            handler.parse(result.getResult());
                            success.accept(handler.user);
                        }
                    }
                });
    }

    @Override
    public void getUsers(final Consumer<Collection<User>> success, final Consumer<Throwable> failure) {
        session.getRequestBuilder("GET", String.format("%s/users", session.getServerUrl()))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get users"));
                        } else {
                            UserHandler handler = new UserHandler();
                            handler.parse(result.getResult());
                            // users stays null unless the body contains a users element; a reply
                            // with a single user element still leaves it null.
                            success.accept(handler.users);
                        }
                    }
                });
    }

    @Override
    public void updateUser(User user, final Consumer<User> success, final Consumer<Throwable> failure) {
        // Sends the editable fields as form parameters; success receives the user parsed from the
        // server's reply, not the object passed in.
        session.getRequestBuilder("POST", String.format("%s/users/%s", session.getServerUrl(), user.id))
                .setBodyParameter("firstName", user.firstName)
                .setBodyParameter("lastName", user.lastName)
                .setBodyParameter("username", user.username)
                .setBodyParameter("email", user.email)
                .setBodyParameter("about", user.about)
                .setBodyParameter("admin", user.admin.toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            // Unlike the other calls, the response body becomes the exception
                            // message, so server error text reaches the caller.
                            failure.accept(new ServiceException(result.getHeaders().code(), result.getResult()));
                        } else {
                            UserHandler handler = new UserHandler();
                            handler.parse(result.getResult());
                            // Matching ignores case, so ids Ab1 and ab1 both count as the current
                            // user; setUser also resets the session username to the returned id,
                            // which later X-WSSE headers are built from.
                            if (session.getUser().id.equalsIgnoreCase(handler.user.id)) {
                                session.setUser(handler.user);  // replace Session's internal User instance
                            }
                            success.accept(handler.user);   // the updated user data
                        }
                    }
                });
    }

    @Override
    public void deleteUser(String userid, final Consumer<Integer> success, final Consumer<Throwable> failure) {
        // Success is signalled only by 204 No Content; a 200 from the server is reported as
        // failure.
        session.getRequestBuilder("DELETE", String.format("%s/users/%s", session.getServerUrl(), userid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to delete user"));
                        } else {
                            // Callers receive 200 rather than the 204 actually returned, the same
                            // value recoverPassword reports.
                            success.accept(HttpURLConnection.HTTP_OK);
                        }
                    }
                });
    }

    @Override
    public void sendInvitation(Invitation inv, final Consumer<Invitation> success, final Consumer<Throwable> failure) {
        // Invitations are created under the invitations path, separate from the users path.
        session.getRequestBuilder("POST", String.format("%s/invitations/user", session.getServerUrl()))
                .setBodyParameter("firstName", inv.firstName)
                .setBodyParameter("lastName", inv.lastName)
                .setBodyParameter("email", inv.email)
                .setBodyParameter("message", inv.message)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to send invitation"));
                        } else {
                            InvitationHandler handler = new InvitationHandler();
                            handler.parse(result.getResult());
                            // handler.inv is whatever InvitationHandler parsed from the reply.
                            success.accept(handler.inv);   // the invitation object
                        }
                    }
                });
    }

    @Override
    public void getInvitation(String invid, final Consumer<Invitation> success, final Consumer<Throwable> failure) {
        // Looks up a user invitation by id, inserted as given into the path.
        session.getRequestBuilder("GET", String.format("%s/invitations/user/%s", session.getServerUrl(), invid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get invitation"));
                        } else {
                            InvitationHandler handler = new InvitationHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.inv);   // the invitation object
                        }
                    }
                });
    }

    @Override
    public void recoverPassword(String email, final Consumer<Integer> success, final Consumer<Throwable> failure) {
        // Only the email is sent and no data is parsed from the reply.
        session.getRequestBuilder("POST", String.format("%s/recover", session.getServerUrl()))
                .setBodyParameter("email", email)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to recover password"));
                        } else {
                            // The status constant 200 is passed on as the success value.
                            success.accept(HttpURLConnection.HTTP_OK);    // email was sent successfully
                        }
                    }
                });
    }

}
