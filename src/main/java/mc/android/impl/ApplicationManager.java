/*
 * Creates, lists and deletes applications on the server through the shared Session. Each call
 * builds a request on the session's server URL, reads the reply as a string and routes it in its
 * callback. A request exception goes to failure, and an unexpected status becomes a
 * ServiceException carrying that code. Otherwise success receives the parsed result.
 */
package mc.android.impl;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.Collection;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.apps.Application;

public class ApplicationManager implements mc.android.apps.ApplicationManager {

	// fields

	private final Session session;
	
	// construction
	
	public ApplicationManager(Session session) {
		this.session = session;
	}

	@Override
	public void createApplication(
		final String name,
		final Consumer<Application> success, final Consumer<Throwable> failure) {

		// The name is sent as a form body parameter; a 200 reply is parsed as one application and
		// returned through the handler's app field.
		this.session
			.getRequestBuilder("POST",
				String.format("%s/apps",
					this.session.getServerUrl()))
			.setBodyParameter("name", name)
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to create an application"));
					}
					else {
						ApplicationHandler handler = new ApplicationHandler();
						handler.parse(res.getResult());
						success.accept(handler.app);
					}
				}
			});
	}

	@Override
	public void deleteApplication(
		final String appid,
		final Consumer<Integer> success, final Consumer<Throwable> failure) {
		
		this.session				
			.getRequestBuilder("DELETE",
				String.format("%s/apps/%s",
					this.session.getServerUrl(),
					appid))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to delete an application"));
					}
					else {
						// Success receives the constant 200, not the 204 status the server
						// returned.
						success.accept(HttpURLConnection.HTTP_OK);
					}
				}
			});
	}

	@Override
	public void getApplications(
		final Consumer<Collection<Application>> success, final Consumer<Throwable> failure) {

		this.session
			.getRequestBuilder("GET",
				String.format("%s/apps",
					this.session.getServerUrl()))
			.asString()
			.withResponse()
			.setCallback(new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception ex, Response<String> res) {
					if (ex != null) {
						failure.accept(ex);
					}
					else if (res.getHeaders().code() != HttpURLConnection.HTTP_OK) {
						failure.accept(new ServiceException(
							res.getHeaders().code(),
							"failed to get applications"));
					}
					else {
						ApplicationHandler handler = new ApplicationHandler();
						handler.parse(res.getResult());
						// Passes the parsed list, which is null if the body's root is not an
						// applications element.
						success.accept(handler.apps);
					}
				}
			});
	}
}
