/*
 * An ImageView that, once it is given the image's size, measures to the largest size with that
 * aspect ratio that fits the space offered; if either size is 0 it measures as a plain ImageView.
 */
package mm.android.fragments.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PageImageView extends ImageView {
    private int imageWidth, imageHeight;

    public PageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageImageView(Context context) {
        super(context);
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (this.imageWidth != 0 && this.imageHeight != 0) {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            float scaleFactor;

            // The smaller ratio is used so neither side overflows. A 1000 by 1500 image offered
            // 600 by 800 gives 0.6 against about 0.533, so it measures 533 by 800.
            if ((float)widthSize / imageWidth < (float)heightSize / imageHeight) {
                scaleFactor = (float)widthSize / imageWidth;
            } else {
                scaleFactor = (float)heightSize / imageHeight;
            }

            float width = scaleFactor * imageWidth;
            float height = scaleFactor * imageHeight;

            setMeasuredDimension((int) width, (int) height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
