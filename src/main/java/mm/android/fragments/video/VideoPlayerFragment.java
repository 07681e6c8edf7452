/*
 * Shows a video area that stays idle until the play button is tapped. The tap hides the button,
 * shows a progress bar, reveals the custom VideoView and registers a prepared listener. Only once
 * the player reports it is prepared are the preview and progress bar hidden and playback started.
 * Every method reaches its views through fragView, so onCreateView must have run first.
 */
package mm.android.fragments.video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mm.android.R;
import mm.android.fragments.BaseFragment;

public class VideoPlayerFragment extends BaseFragment {

    protected View fragView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragView =  inflater.inflate(R.layout.fragment_video_player, container, false);

        fragView.findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClicked();
            }
        });

        return fragView;
    }

    private void playClicked() {
        // Runs first so the button cannot be tapped again while the video prepares; nothing shown
        // here makes it visible again.
        showActivity();

        final VideoView videoView = (VideoView) fragView.findViewById(R.id.video_view);
        videoView.requestFocus();
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The preview image and the progress bar shown by showActivity are hidden here.
                hideActivity();
                videoView.start();
            }
        });
    }

    private void showActivity() {
        fragView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        fragView.findViewById(R.id.button_play).setVisibility(View.GONE);
    }

    private void hideActivity() {
        fragView.findViewById(R.id.video_preview).setVisibility(View.GONE);
        fragView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

}
