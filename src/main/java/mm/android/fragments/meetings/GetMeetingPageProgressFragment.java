/*
 * Loads a shared meeting page before it is shown: first the page record, then its action log, then
 * its image when it has a content URL. Only after all of these succeed is the page handed to the
 * main activity. A failed page lookup is retried once a second through a Handler, which onDestroy
 * clears. Any later failure, or the last failed retry, removes the progress fragment and tells the
 * meeting session the resource is handled, so the meeting is not left waiting.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import mc.android.Consumer;
import mc.android.ResourceUri;
import mc.android.cache.MeetingModel;
import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.activities.MainActivity;

public class GetMeetingPageProgressFragment extends MeetingResourceProgressFragment {
	private static final int MAX_RETRIES = 20;
	private static final int RETRY_DELAY = 1000;
	
	private int numRetries;
	/**
	 * Holds the handler for the latest scheduled retry so onDestroy can cancel it; each retry
	 * replaces it with a new Handler.
	 */
	private Handler retryHandler;
	
	public static GetMeetingPageProgressFragment newInstance(Bundle args)
	{
		GetMeetingPageProgressFragment f = new GetMeetingPageProgressFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
		// Each new session connection starts with the full retry budget of MAX_RETRIES.
		numRetries = 0;
		getPage();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A retry still pending goes with the fragment.
		if (retryHandler != null) {
			retryHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private void getPage()
	{
		final String uriStr = getArguments().getString("uri");
		final ResourceUri pageUri = ResourceUri.parse(uriStr);
		final MeetingModel model = getSession().getMeetingModel();
		final Consumer<Page> success = new Consumer<Page> () {
			@Override
			public void accept(Page page)
			{
				remove();
				
				// The page is shown only if the meeting's current URI still matches the one that
				// was loaded, ignoring case; if the meeting moved on during the load, the page is
				// dropped with no further call.
				if (getSession().isMeetingActive()) {
					String currentUri = getSession().getMeetingSession().getMeeting().currentUri;
					if (!Util.isEmpty(currentUri) && currentUri.equalsIgnoreCase(uriStr)) {
						Activity act = getActivity();
						// Outside MainActivity nothing can show the page, so the session is told
						// the resource is handled anyway.
						if (act != null && act instanceof MainActivity) {
							((MainActivity)act).displayPage(page);
						} else {
							getSession().getMeetingSession().resourceDisplayed();
						}
					}
				}
			}
		};
		final Consumer<Throwable> failure = new Consumer<Throwable> () {
			@Override
			public void accept(Throwable ex)
			{
				remove();
				
				if (getSession().isMeetingActive()) {
					getSession().getMeetingSession().resourceDisplayed();
				}
			}
		};
		
		model.getPage(pageUri.getId(), new Consumer<Page> () {
			@Override
			public void accept(final Page page)
			{
				model.getPageLog(page, new Consumer<ArrayList<PageAction>> () {
					@Override
					public void accept(ArrayList<PageAction> log)
					{
						// A page without a content URL has no image to fetch, so success follows
						// directly after the log.
						if (!Util.isEmpty(page.contentUrl)) {
							model.getPageImage(page.contentUrl, new Consumer<Bitmap> () {
								@Override
								public void accept(Bitmap bitmap)
								{
									success.accept(page);
								}
							}, failure);
						} else {
							success.accept(page);
						}
					}
				}, failure);
			}
		}, new Consumer<Throwable> () {
			@Override
			public void accept(Throwable ex)
			{
				// the page may not be available yet, so retry a limited number of times
				Log.d("RETRY", "Page not found, will try again");
				// With MAX_RETRIES 20 and RETRY_DELAY 1000 ms, a page that never appears gets 21
				// lookups over about twenty seconds before failure runs.
				if (numRetries < MAX_RETRIES) {
					++numRetries;
					
					retryHandler = new Handler();
					retryHandler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							getPage();
						}}, RETRY_DELAY);
				} else {
					failure.accept(ex);
				}
			}});
	}
}
