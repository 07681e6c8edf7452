/*
 * Resolves a shared video asset into a Bundle for MainActivity.streamVideo. The local asset cache
 * is tried first. A cached asset plays from its local file, with its size and preview taken from
 * the asset's first cached page. An uncached asset, or one whose cache lookup fails, is fetched
 * from the meeting session and streamed from its remote URL. Both paths remove the progress
 * fragment and go through streamVideo, which passes the bundle on only while the URI is still the
 * meeting's current resource.
 */
package mm.android.fragments.meetings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import mc.android.Consumer;
import mc.android.ResourceUri;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.activities.MainActivity;

public class GetMeetingVideoProgressFragment extends MeetingResourceProgressFragment {
	private static final String TAG = GetMeetingVideoProgressFragment.class.getSimpleName();
	
	public static GetMeetingVideoProgressFragment newInstance(Bundle args)
	{
		GetMeetingVideoProgressFragment f = new GetMeetingVideoProgressFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected void onSessionConnected(final SessionService session)
	{
		super.onSessionConnected(session);
		
        String uriStr = getArguments().getString("uri");
        ResourceUri assetUri = ResourceUri.parse(uriStr);
        getSession().getMeetingModel();
        final String assetid = assetUri.getId();
        
        session.getAssetCache().getAsset(assetid, new Consumer<Asset> () {
			@Override
			public void accept(Asset asset)
			{
				if (asset.cached) {
					remove();
					// The asset's pages are read synchronously and only the first is used, for
					// width, height and preview path, so a cached asset must have at least one
					// page.
					Page previewPage = session.getAssetCache().getPagesSync(assetid).get(0);
					Bundle info = new Bundle();
					// Local paths are turned into file URI strings, so the bundle carries a URL
					// string in the cached case as it does in the streaming case.
					info.putString("contentUrl", Uri.fromFile(new File(asset.contentPath)).toString());
					info.putInt("contentWidth", previewPage.width);
					info.putInt("contentHeight", previewPage.height);
					info.putString("previewUrl", Uri.fromFile(new File(previewPage.previewPath)).toString());
					info.putString("title", asset.title);
					streamVideo(info);
				} else {	// not cached => stream
					getStreamInfo(assetid);
				}
			}}, new Consumer<Throwable> () {
			@Override
			public void accept(Throwable ex)
			{
				// not inserted in the asset cache => stream
				getStreamInfo(assetid);
			}});
    }

	/**
	 * Asks the meeting session for the asset instead of the cache. On failure it logs, removes the
	 * progress fragment and marks the resource displayed, so the meeting does not wait on a video
	 * that cannot load.
	 */
	private void getStreamInfo(String assetid)
	{
		getSession().getMeetingSession().getAsset(assetid, new Consumer<Asset> () {
			@Override
			public void accept(Asset asset)
			{
				remove();
				Bundle info = new Bundle();
				info.putString("contentUrl", asset.contentUrl);
				info.putInt("width", asset.contentWidth);
				info.putInt("height", asset.contentHeight);
				info.putString("previewUrl", asset.previewUrl);
				info.putString("title", asset.title);
				streamVideo(info);
			}}, new Consumer<Throwable> () {
			@Override
			public void accept(Throwable ex)
			{
				Log.d(TAG, "Failed to get a video asset from the meeting session", ex);
			
				remove();
				
				if (getSession().isMeetingActive()) {
					getSession().getMeetingSession().resourceDisplayed();
				}
			}});
	}
		
	private void streamVideo(Bundle videoInfo)
	{
		String uriStr = getArguments().getString("uri");
		
		// The same current-URI check as for pages: if the meeting has moved to another resource,
		// the video info is dropped with no call.
		if (getSession().isMeetingActive()) {
        	String currentUri = getSession().getMeetingSession().getMeeting().currentUri;
        	if (!Util.isEmpty(currentUri) && currentUri.equalsIgnoreCase(uriStr)) {
        		Activity act = getActivity();
        		if (act != null && act instanceof MainActivity) {
        			((MainActivity)act).streamVideo(videoInfo);
        		} else {
        			getSession().getMeetingSession().resourceDisplayed();
        		}
        	}
        }
	}
}
