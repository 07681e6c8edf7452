package mm.android.fragments.meetings;

import mm.android.fragments.ProgressFragment;

/**
 * Fetches a resource the presenter shows in the meeting, under a progress dialog.
 */
public class MeetingResourceProgressFragment extends ProgressFragment {
}
