/*
 * Footer for the content screen that shows a page counter and the audio conference controls. Four
 * views (disconnected, connecting, connected, disconnecting) stand for the conference states. The
 * button handlers switch them at once and call the session's VoiceConference, while
 * updateVoiceConferencingToolbar rebuilds the display from the conference's reported state and the
 * local attendee's mute state. Mute flips the local attendee's avState before sending it with
 * updateAttendee and keeps the button disabled until a callback arrives. Every session access
 * first checks that the session, meeting session and voice conference are not null.
 */
package mm.android.fragments.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mc.android.Consumer;
import mc.android.meetings.AVState;
import mc.android.meetings.Attendee;
import mc.android.meetings.MeetingSession;
import mc.android.services.SessionService;
import mc.android.voip.VoiceConference;

import mm.android.R;
import mm.android.fragments.BaseFragment;

public class ContentFooterFragment extends BaseFragment {
    private View fragView;

    private View disconnectedView;
    private View disconnectingView;
    private View connectingView;
    private View connectedView;

    private TextView pageCounter;
    private Button muteButton;

    /**
     * The arguments carry "pageno" and "npages" for the page counter.
     */
    public static ContentFooterFragment newInstance(Bundle args) {
        ContentFooterFragment f = new ContentFooterFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_content_footer, container, false);
        this.pageCounter = (TextView) fragView.findViewById(R.id.page_counter);
        // updateFields only touches pageCounter, which must already be assigned on the line above.
        updateFields(getArguments());

        disconnectedView = fragView.findViewById(R.id.audio_disconnected);
        connectedView = fragView.findViewById(R.id.audio_connected);
        connectingView = fragView.findViewById(R.id.audio_connecting);
        disconnectingView = fragView.findViewById(R.id.audio_disconnecting);

        Button connectButton = (Button) fragView.findViewById(R.id.button_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectClicked();
            }
        });

        Button disconnectButton = (Button) fragView.findViewById(R.id.button_disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectClicked();
            }
        });

        muteButton = (Button) fragView.findViewById(R.id.button_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteClicked();
            }
        });

        Button cancelButton = (Button) fragView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectClicked();
            }
        });

        return fragView;
    }

    @Override
    public void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        // Syncs the audio views with the conference as soon as a session is available.
        updateVoiceConferencingToolbar();
    }

    public void updateFields(Bundle args) {
        // A missing "npages" reads as 0 and hides the counter; with pageno 3 and npages 10 the
        // counter shows "3 of 10". Called again with new arguments, it refreshes the counter.
        if (args != null && args.getInt("npages") > 0) {
            pageCounter.setVisibility(View.VISIBLE);
            pageCounter.setText(
                    String.format("%d of %d", args.getInt("pageno"), args.getInt("npages")));
        } else {
            pageCounter.setVisibility(View.GONE);
        }
    }

    /**
     * The connecting view is shown before checking for a conference. Without one, no call starts
     * and the view stays until updateVoiceConferencingToolbar runs.
     */
    private void connectClicked() {
        disconnectedView.setVisibility(View.GONE);
        connectingView.setVisibility(View.VISIBLE);
        if (getSession() != null && getSession().getMeetingSession() != null && getSession().getMeetingSession().getVoiceConference() != null) {
            VoiceConference vc = getSession().getMeetingSession().getVoiceConference();
            vc.call();
        }
    }

    private void disconnectClicked() {
        // The disconnect and cancel buttons share this handler, so it hides both the connected
        // and the connecting view.
        connectedView.setVisibility(View.GONE);
        connectingView.setVisibility(View.GONE);
        // The disconnecting view shows at once and stop() runs only when a conference exists.
        disconnectingView.setVisibility(View.VISIBLE);
        if (getSession() != null && getSession().getMeetingSession() != null && getSession().getMeetingSession().getVoiceConference() != null) {
            VoiceConference vc = getSession().getMeetingSession().getVoiceConference();
            vc.stop();
        }
    }

    private void muteClicked() {
        if (getSession() != null && getSession().getMeetingSession() != null && getSession().getMeetingSession().getVoiceConference() != null) {
            MeetingSession ms = getSession().getMeetingSession();
            // The local attendee is found by the meeting's attid. The state flips from UNMUTED to
            // MUTED and any other value to UNMUTED. The label names what the next press will do,
            // and previous is kept for rollback.
            final Attendee att = ms.getAttendeeById(ms.getMeeting().attid);
            final AVState previous = att.avState;
            if (att.avState == AVState.UNMUTED) {
                att.avState = AVState.MUTED;
                muteButton.setText(R.string.unmute);
            } else {
                att.avState = AVState.UNMUTED;
                muteButton.setText(R.string.mute);
            }

            // The button stays disabled until the server answers. A failed update puts the
            // attendee's state back and shows it again.
            muteButton.setEnabled(false);
            ms.updateAttendee(
                    att,
                    new Consumer<Attendee>() {
                        // On success only the button is re-enabled, because the state and label
                        // were already set before the request.
                        public void accept(Attendee updated) {
                            // The callback may arrive off the UI thread. getActivity() returns
                            // null once the fragment is detached, and then there is no button.
                            Activity act = getActivity();
                            if (act != null) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        muteButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    },
                    new Consumer<Throwable>() {
                        public void accept(Throwable ex) {
                            // The saved state is restored on the callback's thread. The toolbar
                            // then redraws on the UI thread, so the label matches the restored
                            // state.
                            att.avState = previous;
                            Activity act = getActivity();
                            if (act != null) {
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateVoiceConferencingToolbar();
                                        muteButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * All four views are hidden and the label is reset to "mute" before one view is chosen. If the
     * session, meeting session or conference is missing, all four stay hidden.
     */
    public void updateVoiceConferencingToolbar() {
        disconnectedView.setVisibility(View.GONE);
        disconnectingView.setVisibility(View.GONE);
        connectedView.setVisibility(View.GONE);
        connectingView.setVisibility(View.GONE);
        muteButton.setText(R.string.mute);

        if (getSession() != null && getSession().getMeetingSession() != null && getSession().getMeetingSession().getVoiceConference() != null) {
            MeetingSession ms = getSession().getMeetingSession();
            int state = ms.getVoiceConference().getState();
            // The connecting, in-process and disconnecting states get their own views. Every other
            // value counts as disconnected.
            switch (state) {
                case VoiceConference.CONF_CONNECTING_STATE:
                    connectingView.setVisibility(View.VISIBLE);
                    break;
                case VoiceConference.CONF_INPROCESS_STATE:
                    connectedView.setVisibility(View.VISIBLE);
                    Attendee att = ms.getAttendeeById(ms.getMeeting().attid);
                    // An avState that is neither MUTED nor UNMUTED keeps the "mute" label set at
                    // the top.
                    if (att.avState == AVState.MUTED) {
                        muteButton.setText(R.string.unmute);
                    } else if (att.avState == AVState.UNMUTED) {
                        muteButton.setText(R.string.mute);
                    }
                    break;
                case VoiceConference.CONF_DISCONNECTING_STATE:
                    disconnectingView.setVisibility(View.VISIBLE);
                    break;
                default:
                    disconnectedView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
