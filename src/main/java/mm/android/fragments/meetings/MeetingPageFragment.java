/*
 * Shows a single meeting page inside a CanvasContainerFragment. It loads the Page named by the
 * "pageid" argument from the meeting model, then draws it in three layers: a PageView sized to the
 * page, an optional image, and a CanvasView that replays the page's action log. Once that is set
 * up, the meeting session is told the resource was displayed. If setting up the views throws,
 * displayPage is retried once a second up to MAX_RETRIES times. A failed page lookup, or the last
 * retry, still reports the resource as displayed, so the meeting is not kept waiting.
 */
package mm.android.fragments.meetings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mc.android.Consumer;
import mc.android.cache.MeetingModel;
import mc.android.cache.Page;
import mc.android.canvas.CanvasInfo;
import mc.android.canvas.PageAction;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.fragments.BaseFragment;
import mm.android.fragments.pager.CanvasContainerFragment;
import mm.android.fragments.pager.CanvasView;
import mm.android.fragments.pager.PageImageView;
import mm.android.fragments.pager.PageView;

public class MeetingPageFragment extends BaseFragment {
	private static final String TAG = MeetingPageFragment.class.getSimpleName();
	private static final int MAX_RETRIES = 20;
	private static final int RETRY_DELAY = 1000;
	
	private int numRetries;
	/**
	 * Holds the handler of the latest display retry so onDestroy can cancel it.
	 */
	private Handler retryHandler;
	private View fragView;
	private CanvasView canvasView;
	private PageImageView imageView;
	private PageView pageView;
	/**
	 * Set by the page lookup; displayPage and each of its retries read this same instance.
	 */
	private Page page;
	
	public static MeetingPageFragment newInstance(Bundle args)
	{
		MeetingPageFragment f = new MeetingPageFragment();
        f.setArguments(args);
        return f;
	}
	
	public String getPageId()
	{
		return getArguments().getString("pageid");
	}
	
	public int getPageNo()
	{
		return getArguments().getInt("pageno");
	}
	
	public CanvasView getCanvasView()
	{
		return canvasView;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragView = inflater.inflate(R.layout.document_pager_item, container, false);
		pageView = (PageView) fragView.findViewById(R.id.page_view);
		imageView = (PageImageView) fragView.findViewById(R.id.page_image);
		canvasView = (CanvasView) fragView.findViewById(R.id.canvas_view);
		return fragView;
	}
	
	@Override
	protected void onSessionConnected(SessionService session)
	{
		super.onSessionConnected(session);
		
		MeetingModel model = session.getMeetingModel();
		if (model != null) {
			String pageid = getArguments().getString("pageid");
			model.getPage(pageid, new Consumer<Page> () {
				@Override
				public void accept(Page page)
				{
					MeetingPageFragment.this.page = page;
					displayPage();
				}}, new Consumer<Throwable> () {
					@Override
					public void accept(Throwable ex)
					{
						Log.e(TAG, "Could not get the page to display");
						// As when the retries run out, the meeting is not left waiting for this page.
						if (getSession().isMeetingActive()) {
							getSession().getMeetingSession().resourceDisplayed();
						}
					}});
		}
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
	
	private void displayPage()
	{
		// When the view has not been created, displayPage does nothing: there is no retry and no
		// resourceDisplayed report.
		if (pageView != null) {
			try {
				pageView.setPageSize(page.width, page.height);
				
				// The canvas background shows unless the image exactly covers the page. For
				// example, an 800x600 page with an 800x600 image gets the transparent white
				// background, while an 800x500 image leaves canvas_background visible.
				if (Util.isEmpty(page.contentUrl) || page.width != page.contentWidth || page.height != page.contentHeight) {
					pageView.setBackgroundResource(R.drawable.canvas_background);
				} else {	// the image fills the entire page element
					pageView.setBackgroundResource(R.color.white_transparent);
				}
				
				if (!Util.isEmpty(page.contentUrl)) {
					imageView.setImageSize(page.contentWidth, page.contentHeight);
					// The image loads asynchronously, and a failure only logs, so the page still
					// shows with its background and drawing.
					getSession().getMeetingModel().getPageImage(page.contentUrl, new Consumer<Bitmap> () {
						@Override
						public void accept(Bitmap bitmap)
						{
							imageView.setImageBitmap(bitmap);
						}}, new Consumer<Throwable> () {
							@Override
							public void accept(Throwable ex)
							{
								Log.e(TAG, "Failed to get page image", ex);
							}});
				}
				
				// The page is set on the canvas before the log is requested, and restorePage runs
				// only once the log has arrived.
				canvasView.setPaint(CanvasInfo.initPaint());
				canvasView.setSession(getSession());
				// The parent must be a CanvasContainerFragment; otherwise the cast throws, and the
				// catch below treats that as a display failure to retry.
				canvasView.setListener((CanvasContainerFragment) getParentFragment());
				canvasView.setPersistent(false);
				canvasView.setPage(page);
				getSession().getMeetingModel().getPageLog(page, new Consumer<ArrayList<PageAction>> () {
					@Override
					public void accept (ArrayList<PageAction> log)
					{
						canvasView.setLog(log);
						canvasView.restorePage();
					}}, new Consumer<Throwable> () {
						@Override
						public void accept(Throwable ex)
						{
							Log.e(TAG, "Failed to get page log", ex);
						}});
				
				// The resource is reported as displayed as soon as the image and log requests are
				// started, not when they finish.
				if (getSession().isMeetingActive()) {
					getSession().getMeetingSession().resourceDisplayed();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Got an exception while displaying a page", ex);
				// With MAX_RETRIES 20 and RETRY_DELAY 1000 ms, a page that keeps throwing is tried
				// 21 times over about twenty seconds before the resource is reported as displayed.
				if (numRetries < MAX_RETRIES) {
					++numRetries;
					
					retryHandler = new Handler();
					retryHandler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							displayPage();
						}}, RETRY_DELAY);
				} else {
					if (getSession().isMeetingActive()) {
						getSession().getMeetingSession().resourceDisplayed();
					}
				}
			}
		}
	}
}
