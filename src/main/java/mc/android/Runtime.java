/*
 * Declares the ways to open a Session against a server: by username and password, by user ID and
 * access token, as a guest, by OAuth token and secret, or by checking an existing session. It also
 * declares user registration. Every call is asynchronous and reports its result through callback
 * and its failure through onError.
 */
package mc.android;

import mc.android.devices.Device;
import mc.android.users.RegistrationInfo;
import mc.android.users.User;

public interface Runtime {

	public String getServerUrl();

	public void validateWithSession(Session session, Consumer<Session> callback, Consumer<Throwable> onError);

	public void validateWithUserID(String userID, String accessToken, Device device, Consumer<Session> callback, Consumer<Throwable> onError);

	public void connect(String username, String password, Device device, Consumer<Session> callback, Consumer<Throwable> onError);

	public void connectAsGuest(Device device, Consumer<Session> callback, Consumer<Throwable> onError);

	public void connectWithOAuthToken(String token, String secret, Device device, final Consumer<Session> callback, Consumer<Throwable> onError);

	public void register(RegistrationInfo regInfo, Consumer<User> callback, Consumer<Throwable> onError);
}
