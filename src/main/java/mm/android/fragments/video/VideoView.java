/*
 * Extends the platform VideoView so it can size itself from a video size passed to setVideoSize
 * and can attach playback controls lazily. Until that size is known it measures like its parent;
 * after that it fits the offered space while keeping the video's aspect ratio.
 */
package mm.android.fragments.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

public class VideoView extends android.widget.VideoView {
    private int videoWidth;
    private int videoHeight;
    private MediaController mediaController;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With either dimension at zero there is no aspect ratio to keep, so the parent's
        // measurement is used.
        if (videoWidth != 0 && videoHeight != 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // Fit the video inside the available space, keeping its aspect ratio
            float scaleX = width/(float)videoWidth;
            float scaleY = height/(float)videoHeight;
            // The smaller scale fills one edge without overflowing the other: for 1080x1920 of
            // space and a 640x360 video, scaleX 1.6875 is chosen over scaleY 5.33, giving 1080x607
            // after truncation.
            float scaleToUse = scaleX < scaleY ? scaleX : scaleY;
            width = (int)(scaleToUse * videoWidth);
            height = (int)(scaleToUse * videoHeight);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Created on the first touch only and anchored to this view, so later touches reuse the
        // same controller.
        if (mediaController == null) {
            mediaController = new MediaController(getContext());
            mediaController.setAnchorView(this);
            setMediaController(mediaController);
        }
        return super.onTouchEvent(e);
    }
}
