package mm.android.fragments.files;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.services.SessionService;
import mc.android.util.ImageDecodeTask;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.pager.PageImageView;
import mm.android.fragments.video.VideoPlayerFragment;
import mm.android.fragments.video.VideoView;

/**
 * Class that implements video playback for cached videos.
 */
public class CachedVideoFragment extends VideoPlayerFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "VideoPlayerFragment";
	
	private Page previewPage;
	
	
	public static CachedVideoFragment newInstance(Bundle args) {
		CachedVideoFragment f = new CachedVideoFragment();
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onSessionConnected(final SessionService session) {
		super.onSessionConnected(session);
		
		// Get the asset ID from the arguments
		final String assetid = getArguments().getString("assetid");
		
		// Initialize the preview image
		session.getAssetCache().getAsset(assetid, 
				new Consumer<Asset>() {
			
			@Override   
			public void accept(final Asset asset) {
				List<Page> pages = session.getAssetCache().getPagesSync(assetid);
				// Only the first page is used. It gives the preview bitmap and the video
				// dimensions, and an asset with no pages throws here.
				previewPage = pages.get(0);
				
				// Load the initial preview image for the video
				final PageImageView previewImage = 
						(PageImageView)fragView.findViewById(R.id.preview_image);
				// The sizes are set from the page before decoding, so the view has its dimensions
				// while the bitmap is still loading.
				previewImage.setImageSize(previewPage.width, previewPage.height);
				
				// Decode the image page from the file on disk
				ImageDecodeTask decodeTask = new ImageDecodeTask(getActivity(), 
						previewPage.previewPath, new ImageDecodeTask.Delegate() {
							
					@Override
					public void decodedResource(Bitmap bitmap) {
						previewImage.setImageBitmap(bitmap);
					}
					
					@Override
					public void failed(String srcPath, String message) {
                    	Log.e("VideoPlayerFragment", 
                    			"Failed to decode preview image");
					}
				});
				
				decodeTask.execute();
				
				// Initialize the video view for the asset content		
				VideoView videoView = (VideoView)fragView.findViewById(R.id.video_view);
				videoView.setVideoSize(previewPage.width, previewPage.height);
				// A null controller means no built-in playback controls are attached.
				videoView.setMediaController(null);
				videoView.setVideoPath(asset.contentPath);
				
				// Request the loading spinner is hidden
				MainActivity ma = (MainActivity)getActivity();
				// Sent only after the video path is set. A failed getAsset shows an error alert
				// instead, so the activity never gets this call in that case.
				ma.videoLoaded(getArguments());
			}
		}, new Consumer<Throwable>() {
			
			@Override
			public void accept(Throwable ex) {
				showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
			}
		});
	}
}
