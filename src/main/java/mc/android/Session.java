/*
 * Represents a connected session. It hands out the managers for accounts, assets, applications,
 * devices, meetings and users, holds the current device and user, and downloads files. Its
 * operations report results asynchronously through Consumer callbacks, and failures through
 * onError.
 */
package mc.android;

import com.koushikdutta.ion.builder.Builders;

import java.io.File;

import mc.android.accounts.AccountManager;
import mc.android.apps.ApplicationManager;
import mc.android.assets.AssetManager;
import mc.android.devices.Device;
import mc.android.devices.DeviceManager;
import mc.android.meetings.MeetingManager;
import mc.android.users.User;
import mc.android.users.UserDirectory;

public interface Session {	
	public AccountManager getAccountManager();
	public AssetManager getAssetManager();
	public ApplicationManager getApplicationManager();
	public DeviceManager getDeviceManager();
	public MeetingManager getMeetingManager();
	public UserDirectory getUserDirectory();
	public void disconnect(Consumer<Integer> callback, Consumer<Throwable> onError);
	public void download(String url, Consumer<File> callback, Consumer<Throwable> onError);
	/**
	 * Returns an Ion request builder for the given method and pattern, so that callers can build
	 * their own requests within this session.
	 */
	public Builders.Any.B getRequestBuilder(String method, String pattern);
	public Device getDevice();
	public User getUser();
	/**
	 * Replaces the user that getUser returns for this session.
	 */
	public void setUser(User user);
}
