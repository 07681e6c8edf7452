/*
 * Fetches the widget asset named by the "uri" argument from the meeting model and shows it through
 * MainActivity.displayWidget. It does so only while the meeting is active and its current URI
 * still matches, ignoring case. Both outcomes remove the progress fragment first. On failure, or
 * when the activity is not a MainActivity, the meeting session is told the resource was displayed
 * so it can go on.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import mc.android.Consumer;
import mc.android.ResourceUri;
import mc.android.assets.Asset;
import mc.android.cache.MeetingModel;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.activities.MainActivity;

public class GetMeetingWidgetProgressFragment extends MeetingResourceProgressFragment {
	private static final String TAG = GetMeetingWidgetProgressFragment.class.getSimpleName();
	
	public static GetMeetingWidgetProgressFragment newInstance(Bundle args)
	{
		GetMeetingWidgetProgressFragment f = new GetMeetingWidgetProgressFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
        final String uriStr = getArguments().getString("uri");
        ResourceUri widgetUri = ResourceUri.parse(uriStr);
        MeetingModel model = getSession().getMeetingModel();
        model.getAsset(widgetUri.getId(), new Consumer<Asset> () {
			@Override
			public void accept(Asset asset)
			{
				remove();
				if (getSession().isMeetingActive()) {
					String currentUri = getSession().getMeetingSession().getMeeting().currentUri;
					// A widget that finishes loading after the meeting has moved to another
					// resource is dropped without any call.
					if (!Util.isEmpty(currentUri) && currentUri.equalsIgnoreCase(uriStr)) {
						Activity act = getActivity();
						if (act != null && act instanceof MainActivity) {
							((MainActivity)act).displayWidget(asset, false);
						} else {
							getSession().getMeetingSession().resourceDisplayed();
						}
					}
				}
			}}, new Consumer<Throwable> () {
				@Override
				public void accept(Throwable ex)
				{
					remove();
					Log.d(TAG, "Failed to get a widget shared in the meeting", ex);
					
					if (getSession().isMeetingActive()) {
						getSession().getMeetingSession().resourceDisplayed();
					}
				}});
    }
}
