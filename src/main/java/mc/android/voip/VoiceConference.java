/*
 * Drives one VOIP call through a state machine kept in the volatile state field, using a UserAgent
 * for signalling. Blocking agent calls (init, call, hangup) run on AsyncTask background threads.
 * Their results and the agent's callbacks update state and notify the VoiceConferenceListener. The
 * constructor starts initialisation, and agent callbacks post Messages to a Handler so the
 * listener runs on the creating thread.
 */
package mc.android.voip;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import mc.android.voip.ua.UserAgent;
import mc.android.voip.ua.UserAgentListener;

/**
 * Represents VOIP conference.
 */
public class VoiceConference implements UserAgentListener {

  public static final int CONF_CREATED_STATE = 0;
  public static final int CONF_INIT_STATE = 1;
  public static final int CONF_CONNECTING_STATE = 2;
  public static final int CONF_CANCELLING_STATE = 3;
  public static final int CONF_INPROCESS_STATE = 4;
  public static final int CONF_DISCONNECTING_STATE = 5;
  public static final int CONF_ERROR_STATE = 6;

  private UserAgent userAgent;
  private VoiceConferenceListener listener;
  private Handler handler;

  private volatile int state;

  public VoiceConference(VoipConfig config, VoiceConferenceListener lsn) {
    this.listener = lsn;

    try {
      // State stays created until the background init succeeds, so call() is ignored until then.
      this.state = CONF_CREATED_STATE;
      this.userAgent = new UserAgent();

      // The handler routes user agent callbacks back to the thread that built this object; each
      // message carries the state set when it was sent, so a later state change cannot alter
      // which listener method runs.
      handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
          if (listener != null) {
            // Only init, in-process and error states are mapped to listener methods; other what
            // values are dropped.
            switch (msg.what) {
            case (CONF_INIT_STATE):
              listener.didDisconnectFromConference();
              break;
            case (CONF_INPROCESS_STATE):
              listener.didConnectToConference();
              break;
            case (CONF_ERROR_STATE):
              listener.errorInConference((String) msg.obj);
              break;
            }
          }
        }
      };

      initUserAgent(config, lsn);
    } catch (Exception e) {
      // A failure while building the agent or handler is reported to the listener instead of
      // thrown, and state stays created.
      if (listener != null) {
        listener.errorInConference(e.getMessage());
      }
    }
  }

  /**
   * This method should be called when one finishes working with VoiceConference.
   */
  public void shutdownUserAgent() {
    userAgent.shutdown();
    handler = null;
    listener = null;
  }

  /**
   * Replaces the listener, then runs userAgent.init in the background with this object as the
   * agent's listener; onPostExecute runs on the UI thread, moving to CONF_INIT_STATE on success or
   * reporting "init error" without changing state.
   */
  public void initUserAgent(VoipConfig config, VoiceConferenceListener lsn) {
    this.listener = lsn;

    AsyncTask<VoipConfig, Integer, Boolean> task = new AsyncTask<VoipConfig, Integer, Boolean>() {
      @Override
      protected Boolean doInBackground(VoipConfig... config) {
        try {
          userAgent.init(config[0], VoiceConference.this);
        } catch (Exception e) {
          return false;
        }

        return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if (result) {
          state = CONF_INIT_STATE;
          if (listener != null) {
            listener.didInitialize();
          }
        } else {
          if (listener != null) {
            listener.errorInConference("init error");
          }
        }
      }
    };
    task.execute(config);
  }

  public int getState() {
    return state;
  }

  public void call() {
    // Accepted only from init or error state, so a second call() while connecting or in a call
    // does nothing.
    if (state == CONF_INIT_STATE || state == CONF_ERROR_STATE) {

      AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... arg) {
          try {
            userAgent.call();
          } catch (Exception e) {
            return false;
          }

          return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
          // Success leaves state alone; the ringing and calleePickup callbacks advance it.
          if (!result) {
            state = CONF_ERROR_STATE;
            if (listener != null) {
              listener.errorInConference("call error");
            }
          }
        }
      };
      // State is set before execute so a call() or stop() arriving before the background work
      // starts already sees connecting.
      state = CONF_CONNECTING_STATE;
      task.execute();
    }
  }

  public void stop() {
    AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

      @Override
      protected Boolean doInBackground(Void... arg) {
        try {
          userAgent.hangup();
        } catch (Exception e) {
          return false;
        }

        return true;
      }
    };

    // The task runs only from connecting (becoming cancelling) or in-process (becoming
    // disconnecting); hangup failures are not reported, and the return to CONF_INIT_STATE is done
    // by the hangup() callback.
    if (state == CONF_CONNECTING_STATE) {
      state = CONF_CANCELLING_STATE;

      task.execute();

    } else if (state == CONF_INPROCESS_STATE) {
      state = CONF_DISCONNECTING_STATE;

      task.execute();
    }
  }

  /*
   * Implementation of UserAgentListener
   */

  @Override
  public void ringing() {
    // Only sets state; no listener message is sent.
    state = CONF_CONNECTING_STATE;
  }

  @Override
  public void hangup() {
    state = CONF_INIT_STATE;

    sendMessage();
  }

  @Override
  public void calleePickup() {
    state = CONF_INPROCESS_STATE;

    sendMessage();
  }

  @Override
  public void remoteHangup() {
    state = CONF_INIT_STATE;

    sendMessage();
  }

  @Override
  public void error(String message) {
    state = CONF_ERROR_STATE;

    // The text goes in msg.obj because handleMessage casts it back to String.
    Message msg = handler.obtainMessage(CONF_ERROR_STATE);
    msg.obj = message;
    handler.sendMessage(msg);
  }

  private void sendMessage() {
    // Uses state at send time: calleePickup sets 4, so the message's what is 4 and handleMessage
    // calls didConnectToConference.
    Message msg = handler.obtainMessage(state);
    handler.sendMessage(msg);
  }

}
