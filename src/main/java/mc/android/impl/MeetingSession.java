/*
 * Keeps one device's membership in a meeting: connect() loads the attendee list over HTTP, then
 * starts a message-consumer thread, a comet (websocket) client, voice audio and a heartbeat timer.
 * Comet messages land in a queue on the client's thread and are taken off one by one on the
 * consumer thread, which turns them into listener callbacks. The state goes CONNECTING → CONNECTED
 * on the first channel subscription; suspend() tears down comet, audio and heartbeat, resume()
 * refreshes the meeting and rebuilds them, and disconnect() stops everything and tells the server.
 * The remaining public methods wrap REST calls and report through success/failure consumers.
 * Display-resource messages are shown one at a time, with a 40-second fallback timer.
 */
package mc.android.impl;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

import mc.android.Consumer;
import mc.android.R;
import mc.android.ServiceException;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.canvas.PageActionType;
import mc.android.comet.CometClient;
import mc.android.meetings.AVState;
import mc.android.meetings.Attendee;
import mc.android.meetings.AttendeeState;
import mc.android.meetings.Meeting;
import mc.android.meetings.MeetingSessionState;
import mc.android.services.SessionService;
import mc.android.util.JsonGet;
import mc.android.util.Util;
import mc.android.voip.AudioFormat;
import mc.android.voip.VoiceConference;
import mc.android.voip.VoiceConferenceListener;
import mc.android.voip.VoipConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the public meeting-session interface and also receives the voice conference's
 * callbacks, which it forwards to the listener.
 */
public class MeetingSession implements mc.android.meetings.MeetingSession, VoiceConferenceListener {
  private static final String TAG = "MeetingSession";
  /**
   * Period of the heartbeat timer in milliseconds, and also the minimum quiet time before a
   * heartbeat is actually sent.
   */
  private static final int HEARTBEAT_INTERVAL = 20000;
  /**
   * Passing this age only produces a log entry; the session is not changed.
   */
  private static final int HEARTBEAT_TIMEOUT = 60000;
  private final Session session;
  private Meeting meeting;
  private MeetingSession.Listener listener;
  private MeetingSessionState state;
  private VoiceConference conf;
  /**
   * Filled on the comet client's callback thread and drained by the consumer thread, so every
   * incoming message is handled in arrival order on one thread.
   */
  private LinkedBlockingDeque<JsonObject> messageQueue;
  private Thread consumerThread;
  private Collection<Attendee> attendees;
  private CometClient cometClient;
  private Timer heartbeatTimer;
  /**
   * Time of the last echo of this device's own comet message, or of the heartbeat start; the
   * heartbeat task measures quiet time from here.
   */
  private long heartbeatTimestamp;
  /**
   * Seeded from organizer status, then kept in step with this device's attendee record from the
   * attendee list and from attendeeUpdated messages.
   */
  private boolean canShare;
  /**
   * Created once the attendee list arrives in connect(); display messages schedule their fallback
   * task on it.
   */
  private Timer displayResourceTimer;
  private TimerTask displayResourceTask;
  /**
   * Non-null while a resource is shown and resourceDisplayed() has not yet been called for it.
   */
  private String displayingResource;
  /**
   * Holds at most one waiting display message; a newer one overwrites it.
   */
  private JsonObject queuedMessage;
  /**
   * Last displayResource timestamp seen per sending peer, used to drop messages that arrive out of
   * order.
   */
  private HashMap<String,Long> peerTimestamps;
  
  public MeetingSession(Session session, Meeting meeting) {
    this.messageQueue = new LinkedBlockingDeque<>();
    this.state = MeetingSessionState.CREATED;
    this.session = session;
    this.meeting = meeting;
    // Only a first value; the attendee list fetched in connect() may change it.
    this.canShare = isOrganizer();
    this.peerTimestamps = new HashMap<>();
  }
  
  /**
   * Returns at once; the work happens in the HTTP callback, and the state only becomes CONNECTED
   * when the comet client reports its first subscription.
   */
  public void connect() {
    state = MeetingSessionState.CONNECTING;

    getAttendees(
      new Consumer<Collection<Attendee>>() {
        public void accept(Collection<Attendee> attendees) {
          // Stored even when the session is being torn down, so attendee lookups still have a
          // list.
          MeetingSession.this.attendees = attendees;
          // A disconnect() that ran while the request was in flight has already set one of these
          // states; starting threads and timers then would outlive the session.
          if (state == MeetingSessionState.DISCONNECTING || state == MeetingSessionState.DISCONNECTED) {
            return;
          }
          
          // This device's own record is found by a case-insensitive match on meeting.attid; the
          // listener hears of a change only when the value differs.
          for (Attendee att : attendees) {
            if (att.id.equalsIgnoreCase(meeting.attid)) {
              if (canShare != att.canShare) {
                canShare = att.canShare;
                if (listener != null) {
                  listener.onCanShareChanged(canShare);
                }
              }
            }
          }

          // Started even for a session suspended meanwhile, so queued messages can be processed
          // once it resumes.
          startConsumerThread();
          // A session suspended while it was connecting starts these when it resumes.
          if (state != MeetingSessionState.SUSPENDED) {
            initComet();
            initAudio();
            startHeartbeat();
          }
          
          // displayResource() schedules its 40-second fallback here; disconnect() cancels the
          // timer.
          displayResourceTimer = new Timer();
        }      
      }, 
      new Consumer<Throwable>() {
        // The state stays CONNECTING, so a later disconnect() still takes the full teardown path.
        public void accept(Throwable throwable) {
          if (listener != null) {
            listener.onMeetingError(throwable);
          }
        }
      }
    );      
  }
    
  /**
   * Only an active or connecting session is suspended. The consumer thread, queue and display
   * timer are kept; the comet client is dropped so initComet() builds a new one on resume.
   */
  public void suspend() {
    if (state == MeetingSessionState.CONNECTED || state == MeetingSessionState.CONNECTING) {
      state = MeetingSessionState.SUSPENDED;
      shutdownAudio();
      stopHeartbeat();
      if (cometClient != null) {
        cometClient.disconnect();
        cometClient = null;
      }
      
      if (listener != null) {
        listener.onSuspended();
      }
      Log.d(TAG, "Session suspended");
    }
  }
  
  /**
   * Moves to RESUMING; the state becomes CONNECTED, and onResumed fires, only when the new comet
   * client reports a subscription.
   */
  public void resume() {
    if (state == MeetingSessionState.SUSPENDED || state == MeetingSessionState.SUSPENDING) {
      state = MeetingSessionState.RESUMING;
      
      final Consumer<Throwable> onError = new Consumer<Throwable>() {
        public void accept(Throwable throwable) {
          if (listener != null) {
            listener.onMeetingError(throwable);
          }
        }
      };
      
      // The meeting is re-read first so that presenter, current URI and audio password are current
      // before comet and audio restart.
      refreshMeeting(
        new Consumer<Meeting>() {
          public void accept(Meeting refreshed) {
            // The whole object is replaced, so every later read of meeting fields sees the
            // refreshed values.
            meeting = refreshed;
            getAttendees(
              new Consumer<Collection<Attendee>>() {
                public void accept(Collection<Attendee> attendees) {
                  MeetingSession.this.attendees = attendees;
                  
                  for (Attendee att : attendees) {
                    if (att.id.equalsIgnoreCase(meeting.attid)) {
                      if (canShare != att.canShare) {
                        canShare = att.canShare;
                        if (listener != null) {
                          listener.onCanShareChanged(canShare);
                        }
                      }
                    }
                  }
                  
                  // suspend() set cometClient to null, so this creates and connects a new client.
                  initComet();
                  initAudio();
                  startHeartbeat();
                }
              },
              onError
            );
          }
        },
        onError        
      );
      
      // Starts the heartbeat before the requests complete; startHeartbeat() does nothing while a
      // timer exists, so the later call in the callback adds no second timer.
      startHeartbeat();
    }
  }
  
  /**
   * From SUSPENDED this only reports the end, with no server call. From an active state it tears
   * everything down and then tells the server. CREATED, RESUMING and DISCONNECTED states do
   * nothing.
   */
  public void disconnect() {
    if (state == MeetingSessionState.SUSPENDED) {
      if (listener != null) {
        listener.onMeetingEnded();
      }
    } else if (state == MeetingSessionState.CONNECTED || state == MeetingSessionState.CONNECTING ||
            state == MeetingSessionState.DISCONNECTING) {
      // Set before teardown so the consumer loop's exit condition holds and a pending connect()
      // callback skips its startup.
      state = MeetingSessionState.DISCONNECTING;
      
      if (displayResourceTimer != null) {
        displayResourceTimer.cancel();
        displayResourceTimer = null;
      }
      
      shutdownAudio();
      // Wakes the consumer thread, which may be blocked in take(), so it can see the new state and
      // end.
      stopConsumerThread();
      stopHeartbeat();
      if (cometClient != null) {
        // Unlike suspend(), the client reference is kept after disconnecting.
        cometClient.disconnect();
      }

      FutureCallback<Response<String>> completion = new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            if (listener != null) {
              listener.onMeetingError(e);
            }
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK && result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
            if (listener != null) {
              listener.onMeetingError(new ServiceException(result.getHeaders().code(), 
                "failed to end/disconnect meeting"));
            }
          } else {
            if (listener != null) {
              // DISCONNECTED is set inside the listener check, so with no listener the state
              // remains DISCONNECTING.
              state = MeetingSessionState.DISCONNECTED;
              listener.onMeetingEnded();
            }
          }
        }
      };
      
      // The organizer deletes the whole meeting; any other attendee only marks its own attendee
      // record OFFLINE.
      if (isOrganizer()) {
        String url = String.format("%s/api/meetings/%s", meeting.serverUrl, meeting.id);
        session.getRequestBuilder("DELETE", url)
          .asString()
          .withResponse()
          .setCallback(completion);
      } else {
        String url = String.format("%s/api/meetings/%s/attendees/%s", meeting.serverUrl, meeting.id, meeting.attid);
        session.getRequestBuilder("POST", url)
          .setBodyParameter("state", "OFFLINE")
          .asString()
          .withResponse()
          .setCallback(completion);
      }
    }
  }
  
  private void initAudio() {
    if (meeting.audioEnabled) {
      try {      
        URI uri = new URI(meeting.serverUrl);
        
        VoipConfig config = new VoipConfig();
        config.setUsername(meeting.attid);
        config.setPassword(meeting.AVPassword);
        config.setDomain(uri.getHost()+":3060");
        config.setExtension(meeting.id);
        Context context = session.getContext();
        config.setStunServerAddr(context.getSharedPreferences(SessionService.SETTINGS, Context.MODE_PRIVATE)
            .getString(SessionService.SETTING_STUN_SERVER, context.getString(R.string.stun_server)));
        config.setAudioFormat(AudioFormat.OPUS_FORMAT);
        
        conf = new VoiceConference(config, this);
      } catch (Exception e) {
        Log.e(TAG, "Failed to init audio");
      }
    }
  }
  
  /**
   * conf is cleared only when shutdown succeeds; after an exception it still holds the old
   * conference.
   */
  private void shutdownAudio() {
    if (conf != null) {
      try {
        conf.shutdownUserAgent();
        conf = null;
      } catch (Exception e) {
        Log.e(TAG, "Failed to shutdown audio");
      }
    }
  }
  
  public VoiceConference getVoiceConference() {
    return conf;
  }
  
  /**
   * The first tick comes one interval after start, then every 20 s. A heartbeat is sent only if no
   * own echo arrived in the last 20 s: with an echo at 5 s, the tick at 20 s sees delta 15000 and
   * skips, and the tick at 40 s sees 35000 and sends.
   */
  private void startHeartbeat() {
    if (heartbeatTimer == null) {
      // Resetting here makes the first tick measure from the moment the heartbeat starts rather
      // than from an old echo.
      updateHeartbeatTimestamp();
      heartbeatTimer = new Timer();
      heartbeatTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            long delta = System.currentTimeMillis() - heartbeatTimestamp;
            if (delta >= HEARTBEAT_TIMEOUT) {
              Log.e(TAG, "heartbeat timeout detected");
            }

            // Skipped while suspended, since cometClient is null then.
            if (delta >= HEARTBEAT_INTERVAL && cometClient != null) {
              JsonObject json = cometMessage();
              json.addProperty("command", "heartbeat");
              // The current URI and presenter let peers that receive the heartbeat see what is
              // being shown and by whom.
              json.addProperty("uri", meeting.currentUri);
              json.addProperty("presenterid", meeting.presenterid);
              cometClient.sendMessage(meeting.meetingChannel, json);
            }
          }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
    }
  }
  
  /**
   * Cleared so that a later startHeartbeat() creates a new timer instead of seeing a stale one.
   */
  private void stopHeartbeat() {
    if (heartbeatTimer != null) {
      heartbeatTimer.cancel();
      heartbeatTimer = null;
    }
  }
  
  private void updateHeartbeatTimestamp() {
    heartbeatTimestamp = System.currentTimeMillis();
  }
  
  /**
   * The loop checks the state once per message; any exception from processMessage is swallowed, so
   * one bad message does not end the thread.
   */
  private void startConsumerThread() {
    consumerThread = new Thread() {
      public void run() {
        while (state != MeetingSessionState.DISCONNECTING && state != MeetingSessionState.DISCONNECTED) {
          try {
            JsonObject message = messageQueue.take();
            // The exit marker is not processed; the loop goes back to its state check.
            if (!message.has("$$exit$$")) {
              processMessage(message);
            }
          } catch (Exception e) {
          }
        }
        
        Log.d(TAG, "Meeting session consumer thread ended");
      }
    };
    consumerThread.start();
  }
  
  private void stopConsumerThread() {
    JsonObject exit = new JsonObject();
    exit.addProperty("$$exit$$", true);
    // Put at the head so the thread takes it before any messages still waiting.
    messageQueue.addFirst(exit);
  }
  
  public MeetingSessionState getState() {
    return state;
  }
  
  public void setListener(MeetingSession.Listener listener) {
    this.listener = listener;
  }
  
  /**
   * Compared with this device's id rather than the attendee id.
   */
  public boolean isOrganizer() {
    return meeting.organizerid.equals(session.getDevice().id);  
  }
  
  public boolean isPresenter() {
    return meeting.presenterid.equals(session.getDevice().id); 
  }
  
  /**
   * Any of organizer status, this attendee's own share right or the meeting-wide flag is enough.
   */
  public boolean canPresent() {
    return isOrganizer() || canShare || meeting.allCanShare;
  }
    
  public Meeting getMeeting() {
    return meeting;
  }
  
  public Session getSession() {
    return session;
  }
  
  public Collection<Attendee> getAttendees() {
    return attendees;
  }
    
  /**
   * Parses the response into a new Meeting with MeetingHandler; it does not assign this.meeting
   * itself.
   */
  private void refreshMeeting(final Consumer<Meeting> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s", meeting.serverUrl, meeting.id);
    
    session.getRequestBuilder("GET", url)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get meeting"));
          } else {
            MeetingHandler handler = new MeetingHandler();
            handler.parse(result.getResult());
            success.accept(handler.meeting);
          }
        }
      });
  }
    
  /**
   * Sends the three editable fields as form parameters using their toString() text; success
   * receives the attendee as the server returned it.
   */
  public void updateAttendee(Attendee att, final Consumer<Attendee> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/attendees/%s", meeting.serverUrl, meeting.id, att.id);
    
    session.getRequestBuilder("POST", url)
      .setBodyParameter("displayName", att.displayName)
      .setBodyParameter("canShare", att.canShare.toString())
      .setBodyParameter("avState", att.avState.toString())
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to update attendee"));
          } else {
            AttendeeHandler handler = new AttendeeHandler();
            handler.parse(result.getResult());
            success.accept(handler.attendee);
          }
        }
      });
  }

  /**
   * Only 204 counts as success; the local attendee is then marked DELETED, and success is given
   * 200 rather than the server's code.
   */
  public void removeAttendee(final String attid, final Consumer<Integer> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/attendees/%s", meeting.serverUrl, meeting.id, attid);
    
    session.getRequestBuilder("DELETE", url)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to remove attendee"));
          } else {
            Attendee att = getAttendeeById(attid);
            att.state = AttendeeState.DELETED;
            success.accept(HttpURLConnection.HTTP_OK);
          }
        }
      });    
  }
  
  /**
   * On 200 this device is recorded locally as presenter of uri, ahead of any comet message that
   * announces it.
   */
  public void displayResource(final String uri, final Consumer<Integer> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/current", meeting.serverUrl, meeting.id, meeting.attid);
    session.getRequestBuilder("POST", url)
      .setBodyParameter("uri", uri)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to display resource"));
          } else {
            meeting.presenterid = session.getDevice().id;
            meeting.currentUri = uri;
            success.accept(HttpURLConnection.HTTP_OK);
          }
        }
      });
  }
  
  /**
   * GETs one meeting asset and parses it with AssetHandler; any non-200 code becomes a
   * ServiceException.
   */
  public void getAsset(String assetid, final Consumer<Asset> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/assets/%s", meeting.serverUrl, meeting.id, assetid);   
    session.getRequestBuilder("GET", url)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get a meeting asset"));
          } else {
            AssetHandler handler = new AssetHandler();
            handler.parse(result.getResult());
            success.accept(handler.asset);
          }
        }
      });   
  }
  
  /**
   * GETs one meeting page and parses it with PageHandler.
   */
  public void getPage(String pageid, final Consumer<Page> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/pages/%s", meeting.serverUrl, meeting.id, pageid);   
    session.getRequestBuilder("GET", url)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get a meeting page"));
          } else {
            PageHandler handler = new PageHandler();
            handler.parse(result.getResult());
            success.accept(handler.page);
          }
        }
      });       
  }
  
  /**
   * GETs the action log of one page and passes the list parsed by PageActionHandler.
   */
  public void getPageLog(String pageid, final Consumer<List<PageAction>> success, 
      final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s/pages/%s/log", meeting.serverUrl, meeting.id, pageid);   
    session.getRequestBuilder("GET", url)
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get page log"));
          } else {
            PageActionHandler handler = new PageActionHandler();
            handler.parse(result.getResult());
            success.accept(handler.entries);
          }
        }
      });       
        
  }
  
  /**
   * Exceptions thrown while building the request body are caught and reported through failure as
   * well.
   */
  public void uploadPage(Page page, List<PageAction> log, final Consumer<Page> success, 
      final Consumer<Throwable> failure) {    
    try {
      String url = String.format("%s/api/meetings/%s/pages/%s", meeting.serverUrl, meeting.id, page.pageid);   
      Builders.Any.B builder = session.getRequestBuilder("PUT", url);
      PageHandler.buildUploadRequest(builder, page, log);
      builder.asString().withResponse()
        .setCallback(new FutureCallback<Response<String>>() {
          @Override
          public void onCompleted(Exception e, Response<String> result) {
            if (e != null) {
              failure.accept(e);
            } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
              failure.accept(new ServiceException(result.getHeaders().code(), "failed to upload page"));
            } else {
              PageHandler handler = new PageHandler();
              handler.parse(result.getResult());
              success.accept(handler.page);
            }
          }
        });         
    } catch (Exception ex) {
      failure.accept(ex);
    }
  }
  
  /**
   * Path actions are PUT to their own path resource with a body built by PageActionHandler; every
   * other action type is POSTed to the page as its action string. Both accept only 204 and report
   * 200.
   */
  public void performAction(PageAction action, final Consumer<Integer> success, 
      final Consumer<Throwable> failure) {
    if (action.type == PageActionType.PATH) {
      String url = String.format("%s/api/meetings/%s/pages/%s/paths/%s", meeting.serverUrl, 
                      meeting.id, action.pageid, action.path.pathid);         
      Builders.Any.B builder = session.getRequestBuilder("PUT", url);
      PageActionHandler.buildUploadRequest(builder, action);
      builder.asString().withResponse()
              .setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                  if (e != null) {
                    failure.accept(e);
                  } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
                    failure.accept(new ServiceException(result.getHeaders().code(), "failed to perform action"));
                  } else {
                    success.accept(HttpURLConnection.HTTP_OK);
                  }
                }
              });
    } else {   
      String url = String.format("%s/api/meetings/%s/pages/%s", meeting.serverUrl, meeting.id, action.pageid);
      session.getRequestBuilder("POST", url)
        .setBodyParameter("action", action.actionString())
        .asString()
        .withResponse()
        .setCallback(new FutureCallback<Response<String>>() {
          @Override
          public void onCompleted(Exception e, Response<String> result) {
            if (e != null) {
              failure.accept(e);
            } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
              failure.accept(new ServiceException(result.getHeaders().code(), "failed to perform action"));
            } else {
              success.accept(HttpURLConnection.HTTP_OK);
            }
          }
        });  
    }
  }
   
  /**
   * The org.json object is turned into a Gson tree through its text. An empty attid broadcasts on
   * the meeting channel, otherwise the message goes to that attendee's "/att/<attid>" channel.
   * success(0) means the message was handed to the comet client, and any exception goes to
   * failure.
   */
  public void sendWidgetMessage(String widgetid, String attid, JSONObject message, Consumer<Integer> success,
      Consumer<Throwable> failure) {
    try {
      JsonElement jsonElem = new JsonParser().parse(message.toString());
      if (!jsonElem.isJsonObject()) {
        failure.accept(new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "invalid parameter"));
      } else {      
        JsonObject json = cometMessage();
        json.addProperty("command", "widgetMessage");
        json.addProperty("widgetid", widgetid);
        json.add("message", jsonElem.getAsJsonObject());    
        String channel = Util.isEmpty(attid) ? meeting.meetingChannel : String.format("/att/%s", attid);
        cometClient.sendMessage(channel, json);
        success.accept(0);
      }
    } catch (Exception ex) {
      failure.accept(ex);
    }
  }
        
  /**
   * Parses the attendee list with AttendeeHandler; callers store it in this.attendees themselves.
   */
  private void getAttendees(final Consumer<Collection<Attendee>> success, final Consumer<Throwable> failure) {
    session.getRequestBuilder("GET", String.format("%s/api/meetings/%s/attendees", meeting.serverUrl, meeting.id))
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(), 
              "failed to get meeting attendees"));
          } else {
            AttendeeHandler handler = new AttendeeHandler();
            handler.parse(result.getResult());            
            success.accept(handler.attendees);
          }
        }
      });
  }
  
  /**
   * Only the argument's locked flag is sent; the URL always comes from this session's meeting.
   */
  public void updateMeeting(Meeting meeting, final Consumer<Integer> success, final Consumer<Throwable> failure) {
    String url = String.format("%s/api/meetings/%s", this.meeting.serverUrl, this.meeting.id);
    session.getRequestBuilder("POST", url)
      .setBodyParameter("locked", meeting.locked ? "true" : "false")
      .asString()
      .withResponse()
      .setCallback(new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> result) {
          if (e != null) {
            failure.accept(e);
          } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
            failure.accept(new ServiceException(result.getHeaders().code(),
              "failed to update meeting"));
          } else {
            success.accept(HttpURLConnection.HTTP_OK);
          }
        }
      });
  }
  
  /**
   * Every outgoing comet message carries this device's id and its send time, as a string of
   * milliseconds; processMessage reads both back to spot its own echoes and measure latency.
   */
  private JsonObject cometMessage() {
    JsonObject json = new JsonObject();
    json.addProperty("peerid", session.getDevice().id);
    json.addProperty("message_timestamp", String.valueOf(System.currentTimeMillis()));
    return json;
  }
  
  /**
   * A message from this device is only an echo: it resets the heartbeat clock and reports the
   * round trip (sent at 1000 and seen at 1180 gives 180 ms), and its command is not dispatched.
   * Messages from other peers go through the switch by command.
   */
  private void processMessage(JsonObject message) {
    String peerid = JsonGet.asString(message, "peerid");
    String command = JsonGet.asString(message, "command");
    
    if (!Util.isEmpty(peerid) && session.getDevice().id.equals(peerid)) {
      updateHeartbeatTimestamp();
      
      if (message.has("message_timestamp")) {
        long timestamp = message.get("message_timestamp").getAsLong();
        long roundtrip = System.currentTimeMillis() - timestamp;
        if (listener != null) {
          listener.onLatencyReported(roundtrip);
        }
      }
    } else if (!Util.isEmpty(command)) {
      switch (command) {
        case "join":
          processAttendeeJoinMessage(message);
          break;
        case "leave":
          processAttendeeLeaveMessage(message);
          break;
        case "attendeeUpdated":
          processAttendeeUpdated(message);
          break;
        case "endMeeting":
          // Runs on the consumer thread; disconnect() then posts an exit marker to this same
          // thread's queue.
          disconnect();
          break;
        case "pageUpdated":
          processPageUpdated(message);
          break;
        case "displayResource":
          processDisplayResource(message);
          break;
        case "performAction":
          processPerformAction(message);
          break;
        case "widgetMessage":
          processWidgetMessage(message);
          break;
        default:
          Log.d(TAG, "Unknown message in meeting");
          break;
      }
    }
  }
  
  /**
   * Linear, case-insensitive search of the attendee list loaded by connect() or resume(); returns
   * null when no attendee matches.
   */
  public Attendee getAttendeeById(String attid) {
    Attendee attendee = null;
    for (Attendee att : attendees) {
      if (att.id.equalsIgnoreCase(attid)) {
        attendee = att;
        break;
      }
    }
    return attendee;
  }  
  
  /**
   * An unknown attendee is built from the message and added to the list; a known one is reused.
   * Either way it is marked ONLINE with the message's AV state.
   */
  private void processAttendeeJoinMessage(JsonObject message) {
    String attid = JsonGet.asString(message, "attid");
    Attendee attendee = getAttendeeById(attid);
    if (attendee == null) {
      attendee = AttendeeHandler.fromJSON(message);
      attendees.add(attendee);
    }
    
    attendee.state = AttendeeState.ONLINE;
    attendee.avState = AVState.fromString(JsonGet.asString(message, "avState"));
    if (listener != null) {
      listener.onAttendeeJoined(attendee);
    } 
  } 

  private void processAttendeeLeaveMessage(JsonObject message) {
    String attid = JsonGet.asString(message, "attid");
    // A leave for this device's own attendee id means it was removed, so the session disconnects.
    if (attid.equalsIgnoreCase(meeting.attid)) {
      disconnect();
    } else {
      Attendee att = getAttendeeById(attid);
      if (att != null) {
        att.state = AttendeeState.OFFLINE;
        if (listener != null) {
          listener.onAttendeeLeft(att);
        }
      }
    }
  }
  
  /**
   * Updates for attendees not in the list are ignored.
   */
  private void processAttendeeUpdated(JsonObject message) {
    String attid = JsonGet.asString(message, "attid");
    Attendee attendee = getAttendeeById(attid);  
    if (attendee != null) {
      attendee.canShare = JsonGet.asBoolean(message, "canShare");
      attendee.displayName = JsonGet.asString(message, "displayName");
      attendee.avState = AVState.fromString(JsonGet.asString(message, "avState"));
      if (listener != null) {          
        listener.onAttendeeUpdated(attendee);
      }
      
      // For this device's own record, the session's share right follows the update and the
      // listener hears of a change.
      if (attid.equals(meeting.attid)) {
        if (attendee.canShare != canShare) {
          canShare = attendee.canShare;
          if (listener != null) {          
            listener.onCanShareChanged(attendee.canShare);
          }
        }
      }
    }
  }
  
  private void processPageUpdated(JsonObject message) {
    if (listener != null) {
      listener.onPageUpdated(PageHandler.fromJSON(message));
    }
  }
  
  /**
   * Synchronized with resourceDisplayed(), which also runs on the timer thread or the caller's
   * thread. A message older than the last one from the same peer is dropped; an equal timestamp
   * passes. With 500 stored for a peer, 400 is dropped and 500 is accepted.
   */
  private synchronized void processDisplayResource(JsonObject message) {
    if (message.has("message_timestamp")) {
      String peerid = JsonGet.asString(message, "peerid");
      Long timestamp = message.get("message_timestamp").getAsLong();
      Long previousTimestamp = peerTimestamps.get(peerid);
      if (previousTimestamp != null && previousTimestamp > timestamp) {
        return;
      }
      
      peerTimestamps.put(peerid, timestamp);
    }
    
    // If nothing is showing it is shown now; otherwise it waits, replacing any earlier waiting
    // message, so only the newest request is shown next.
    if (displayingResource == null) {
      displayResource(message);
    } else {
      queuedMessage = message;
    }
  }
  
  /**
   * The 40-second fallback calls resourceDisplayed() if nobody else does, so a stuck display
   * cannot block the queue. The meeting's presenter and current URI are then taken from the
   * message.
   */
  private void displayResource(JsonObject message) {
    displayResourceTask = new TimerTask() {
      @Override
      public void run() {
        resourceDisplayed();
      }
    };
    displayResourceTimer.schedule(displayResourceTask, 40000);

    displayingResource = JsonGet.asString(message, "uri");
    meeting.presenterid = JsonGet.asString(message, "presenterid");
    meeting.currentUri = displayingResource;
    if (listener != null) {
      listener.onDisplayResource(displayingResource);
    }
  }
  
  /**
   * Called by the listener when a resource has been shown, or by the fallback task. It cancels
   * that task and either shows the waiting message or marks nothing as displaying.
   */
  public synchronized void resourceDisplayed() {
    if (displayResourceTask != null) {
      displayResourceTask.cancel();
      displayResourceTask = null;
    }
    
    if (queuedMessage != null) {
      JsonObject message = queuedMessage;
      queuedMessage = null;
      displayResource(message);
    } else {
      displayingResource = null;
    }
  }
  
  /**
   * Parses the action with PageActionHandler and hands it to the listener, which applies it.
   */
  private void processPerformAction(JsonObject message) {
    if (listener != null) {
      listener.onPerformAction(PageActionHandler.fromJSON(message));
    }
  }
  
  /**
   * Converts the Gson payload back to org.json for the listener; a parse failure is only logged.
   */
  private void processWidgetMessage(JsonObject message) {
    String widgetId = JsonGet.asString(message, "widgetid");
    JsonObject widgetMessage = message.get("message").getAsJsonObject();
    if (listener != null) {
      try {
      listener.onWidgetMessage(widgetId, new JSONObject(widgetMessage.toString()));
      } catch (JSONException ex) {
        Log.e(TAG, "Failed to parse widget message", ex);
      }
    }
  }

  private void initComet() {
    if (cometClient == null) {
      String cometUrl = (meeting.serverUrl + "/cometd").replace("http", "ws");
      cometClient = new CometClient(cometUrl);
      cometClient.setListener(new CometClient.Listener() {
        @Override
        public void onConnected(String url) {
          // On every connect both the meeting channel and this attendee's private channel are
          // subscribed.
          cometClient.subscribe(meeting.meetingChannel);
          cometClient.subscribe(String.format("/att/%s", meeting.attid));  
        }

        @Override
        public void onDisconnected(Throwable throwable) {
        }

        @Override
        public void onError(Throwable throwable) {
          Log.e(TAG, "Comet error", throwable);
        }

        // Fires once per channel; the first subscription changes the state and the second finds
        // CONNECTED and does nothing.
        @Override
        public void onSubscribed(String channel) {
          if (state == MeetingSessionState.RESUMING) {
            state = MeetingSessionState.CONNECTED;
            if (listener != null) {
              listener.onResumed();
            }
            if (listener != null) {  
              // a non-presenter is sent to the meeting's current resource,
              // which may have changed while the session was suspended.
              if (!isPresenter()) {
                listener.onDisplayResource(meeting.currentUri);
              }
            }
            
            Log.d(TAG, "Session resumed");
          } else if (state == MeetingSessionState.CONNECTING) {
            state = MeetingSessionState.CONNECTED; 
            if (listener != null) {
              listener.onConnected();
            }
          }
        }

        @Override
        public void onUnsubscribed(String channel) {
        }
        
        // The deque has no set bound, so put() in practice only waits for interruption; handling
        // happens later on the consumer thread.
        public void onMessage(String channel, JsonObject message) {
          try {
            messageQueue.put(message);
          } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted while placing a message in the queue");
          }
        }
      });
    }
    
    if (!cometClient.isConnected()) {
      cometClient.connect();
    }
  }
  
  /**
   * Voice conference callback; nothing needs doing at initialization.
   */
  public void didInitialize() {
    // do nothing
  }
  
  /**
   * Forwards the voice conference's connection to the listener.
   */
  public void didConnectToConference() {
    if (listener != null) {
      listener.onConferenceConnected();
    }
  }
  
  /**
   * Forwards the voice conference's disconnection to the listener.
   */
  public void didDisconnectFromConference() {
    if (listener != null) {
      listener.onConferenceDisconnected();
    }
  }
  
  /**
   * Passes the voice conference's error text to the listener unchanged.
   */
  public void errorInConference(String errorMessage) {
    if (listener != null) {
      listener.onErrorInConference(errorMessage);
    }
  }
}
