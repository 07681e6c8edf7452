/*
 * Sends meeting requests to the server held by a Session and hands each outcome to the caller's
 * success and failure consumers. Every method is asynchronous through Ion. A transport exception
 * goes to failure unchanged, and a status other than the expected one becomes a ServiceException
 * carrying that code. A good reply body is parsed by a MeetingHandler. startMeeting and
 * joinMeeting chain two requests: first they create or fetch the meeting, then they call its join
 * endpoint and wrap the parsed meeting in a MeetingSession; if the first request fails, its error
 * reaches the same failure consumer and the join is not sent.
 */
package mc.android.impl;

import android.net.Uri;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;

import mc.android.Consumer;
import mc.android.ItemCollection;
import mc.android.ServiceException;
import mc.android.meetings.JoinInfo;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingInfo;
import mc.android.meetings.MeetingRequest;
import mc.android.users.User;
import mc.android.util.DateParser;
import mc.android.util.Util;

/**
 * Creates, starts, joins, fetches and deletes meetings through the meeting service.
 */
public class MeetingManager implements mc.android.meetings.MeetingManager
{
	
	/**
	 * Supplies the server URL, request builders, the signed-in user and the device id used by
	 * every request this manager sends.
	 */
	private final Session session;
	
	/**
	 * Initializes the object with the given {@link Session}.
	 * 
	 * @param session The session used to communicate with the meeting server.
	 */
	public MeetingManager(Session session) {
		this.session = session;
	}	
	
	@Override
	public void createMeeting(MeetingInfo info, Consumer<Meeting> success, Consumer<Throwable> failure) {
		// Meeting options travel as body parameters of a POST to the meetings collection, with
		// booleans sent as the strings true or false.
		Builders.Any.B builder = this.session.getRequestBuilder("POST", String.format("%s/meetings", session.getServerUrl()));
		builder.setBodyParameter("uri", info.currentUri);
		builder.setBodyParameter("allcanshare", Boolean.toString(info.allCanShare));
		builder.setBodyParameter("videoEnabled", Boolean.toString(info.videoEnabled));
		builder.setBodyParameter("audioEnabled", Boolean.toString(info.audioEnabled));
		builder.setBodyParameter("organizerPassword", info.organizerPassword);
		builder.setBodyParameter("attendeePassword", info.attendeePassword);
		builder.setBodyParameter("meetingType", info.meetingType.toString());
		
		if(info.startDate != null) {
			//the start date and duration are only sent when a start date is set
			builder.setBodyParameter("startDate", DateParser.getIsoDateNoMillis(info.startDate));
			builder.setBodyParameter("duration", Integer.toString(info.duration));
		}
		
		builder.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
		    @Override
		    public void onCompleted(Exception e, Response<String> result) {
		    	// Any status other than 200 is a failure here, including other 2xx codes; only a
		    	// 200 body is parsed into the Meeting passed to success.
		    	if(e != null) {
		    		failure.accept(e);
		    	}
		    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
		    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to create meeting"));
		    	}
		    	else {
		    		MeetingHandler handler = new MeetingHandler();
		    		handler.parse(result.getResult());
		    		success.accept(handler.meeting);
		    	}
		    }
		});	
	}

	@Override
	public void startMeeting(final MeetingInfo info,
			final Consumer<mc.android.meetings.MeetingSession> success, final Consumer<Throwable> failure) {
		
		// A missing organizer password is replaced by one from Util.randomString(6, 12) and
		// written back into info, so createMeeting sends it and the join URL below can carry it.
		if(Util.isEmpty(info.organizerPassword))
			info.organizerPassword = Util.randomString(6, 12);

		// The join runs only after creation succeeded and is addressed to m.serverUrl from the
		// created meeting. The password is URI-encoded inside the joinid, so id abc with password
		// p@ss gives abc@p%40ss and the separator stays unambiguous.
		this.createMeeting(info, new Consumer<Meeting>() {
			public void accept(Meeting m) {
				
				//create the joinId
				String joinid = String.format("%s@%s", m.id, Uri.encode(info.organizerPassword));
		
				//build the join url
				String url = String.format("%s/api/join/%s", m.serverUrl, joinid);
				
				// The organizer joins with the session user's profile fields plus the device id as
				// query parameters.
				User user = MeetingManager.this.session.getUser();
				
				//perform the join
				MeetingManager.this.session.getRequestBuilder("GET", url)
					.addQuery("first", user.firstName)
					.addQuery("last", user.lastName)
					.addQuery("email", user.email)
					.addQuery("about", user.about)
					.addQuery("avatarUrl", user.avatarUrl)
					.addQuery("token", MeetingManager.this.session.getDevice().id)
					.asString().withResponse()
					.setCallback(new FutureCallback<Response<String>>() {
					    @Override
					    public void onCompleted(Exception e, Response<String> result) {
					    	if(e != null) {
					    		failure.accept(e);
					    	}
					    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
					    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to start meeting"));
					    	}
					    	else {
					    		MeetingHandler handler = new MeetingHandler();
					    		handler.parse(result.getResult());
					    		// The session is built from the meeting parsed out of the join
					    		// reply, not the one returned by createMeeting.
					    		MeetingSession ms = new MeetingSession(MeetingManager.this.session, handler.meeting);
					    		success.accept(ms);
					    	}
					    }
					});
			}
		}, failure);		

	}

	@Override
	public void joinMeeting(String roomid, final JoinInfo info, final Consumer<mc.android.meetings.MeetingSession> success,
			final Consumer<Throwable> failure) {
		
		// Lets the nested callbacks reach the session; it refers to the same object as
		// MeetingManager.this.
		final MeetingManager manager = this;
		
		// The meeting is fetched first to learn its id and serverUrl; the join then uses the
		// password and profile fields from JoinInfo rather than the session user.
		this.getMeeting(roomid, new Consumer<Meeting>() {
			public void accept(Meeting m) {
				
				//create the joinId
				String joinid = String.format("%s@%s", m.id, Uri.encode(info.password));
		
				//build the join url
				String url = String.format("%s/api/join/%s", m.serverUrl, joinid);
				
				//perform the join
				manager.session.getRequestBuilder("GET", url)
					.addQuery("first", info.firstName)
					.addQuery("last", info.lastName)
					.addQuery("email", info.email)
					.addQuery("about", info.about)
					.addQuery("avatarUrl", info.avatarUrl)
					.addQuery("token", manager.session.getDevice().id)
					.asString().withResponse()
					.setCallback(new FutureCallback<Response<String>>() {
					    @Override
					    public void onCompleted(Exception e, Response<String> result) {
					    	if(e != null) {
					    		failure.accept(e);
					    	}
					    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
					    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to join meeting"));
					    	}
					    	else {
					    		MeetingHandler handler = new MeetingHandler();
					    		handler.parse(result.getResult());
					    		MeetingSession ms = new MeetingSession(manager.session, handler.meeting);
					    		success.accept(ms);
					    	}
					    }
					});
			}
		}, failure);		

	}

	@Override
	public void getMeeting(String id, final Consumer<Meeting> success,
			final Consumer<Throwable> failure) {

		this.session.getRequestBuilder("GET", String.format("%s/meetings/%s", session.getServerUrl(), id))
			.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
			    @Override
			    public void onCompleted(Exception e, Response<String> result) {
			    	if(e != null) {
			    		failure.accept(e);
			    	}
			    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
			    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to get meeting"));
			    	}
			    	else {
			    		MeetingHandler handler = new MeetingHandler();
			    		handler.parse(result.getResult());
			    		success.accept(handler.meeting);
			    	}
			    }
			});	
	}

	@Override
	public void deleteMeeting(String id, Consumer<Integer> success,
			final Consumer<Throwable> failure) {
		
		this.session.getRequestBuilder("DELETE", String.format("%s/meetings/%s", session.getServerUrl(), id))
		.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
		    @Override
		    public void onCompleted(Exception e, Response<String> result) {
		    	if(e != null) {
		    		failure.accept(e);
		    	}
		    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
		    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to delete meeting"));
		    	}
		    	else {
		    		success.accept(HttpURLConnection.HTTP_OK);
		    	}
		    }
		});	
	}

	@Override
	public void getMeetings(MeetingRequest request,
			final Consumer<ItemCollection<Meeting>> success, final Consumer<Throwable> failure) {
		
		// Lists meetings with a plain GET on the collection and passes the handler's meetings
		// collection to success.
		this.session.getRequestBuilder("GET", String.format("%s/meetings", session.getServerUrl()))
			.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
			    @Override
			    public void onCompleted(Exception e, Response<String> result) {
			    	if(e != null) {
			    		failure.accept(e);
			    	}
			    	else if(result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
			    		failure.accept(new ServiceException(result.getHeaders().code(), "failed to get meetings"));
			    	}
			    	else {
			    		MeetingHandler handler = new MeetingHandler();
			    		handler.parse(result.getResult());
			    		success.accept(handler.meetings);
			    	}
			    }
			});	
	}

}
