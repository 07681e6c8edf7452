/*
 * Plays a meeting video resource. Once the session connects, it reads width, height, previewUrl
 * and contentUrl from its arguments. It sizes the preview image and the video view, and starts
 * downloading the preview in the background. After setup, whether or not setup threw, it tells the
 * meeting session the resource was displayed, but only if a meeting is active.
 */
package mm.android.fragments.meetings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import mc.android.services.SessionService;

import mm.android.R;
import mm.android.fragments.pager.PageImageView;
import mm.android.fragments.video.VideoPlayerFragment;
import mm.android.fragments.video.VideoView;

public class MeetingVideoFragment extends VideoPlayerFragment {
	
	private static final String TAG = MeetingVideoFragment.class.getSimpleName();
	
	public static MeetingVideoFragment newInstance(Bundle args) {
		MeetingVideoFragment f = new MeetingVideoFragment();
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	protected void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);

		// Any failure here, such as a missing contentUrl making Uri.parse fail, is only logged, so
		// the resourceDisplayed notice below still runs.
		try {
			// set up and load preview image
			PageImageView previewImage = (PageImageView)fragView.findViewById(R.id.preview_image);
			previewImage.setImageSize(getArguments().getInt("width"), getArguments().getInt("height"));
			
			String previewUrl = getArguments().getString("previewUrl");
			new LoadImage().execute(new String[]{ previewUrl });
			
			// set up video
			VideoView videoView = (VideoView)fragView.findViewById(R.id.video_view);
			videoView.setVideoSize(getArguments().getInt("width"), getArguments().getInt("height"));

			videoView.setMediaController(null);

			videoView.setVideoURI(Uri.parse(getArguments().getString("contentUrl")));
		}
		catch (Exception ex) {
			Log.d(TAG, "Failed to display video", ex);
		}
		
		if (session.isMeetingActive()) {
			session.getMeetingSession().resourceDisplayed();
		}
	}
	
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		@Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            
            try {
                // Any failure, including content that is not an InputStream and so fails the cast,
                // is swallowed and leaves bitmap null.
                InputStream in = (InputStream)new URL(args[0]).getContent();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } 
            catch (Exception e) {
            	// ignore
            }
            
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // A null bitmap means the download or decode failed, so the preview image is left as
            // it was.
            if (image != null) {
            	PageImageView previewImage = (PageImageView)fragView.findViewById(R.id.preview_image);
				previewImage.setImageBitmap(image);			
            }
        }
	}
}
