/*
 * Lays out one page at the page's aspect ratio and shows its preview image. setPageSize gives
 * onMeasure the size it uses to fit the page into the space offered and to limit the children to
 * that box. loadImageView passes the content size to the child PageImageView and decodes the
 * preview file through an ImageDecodeTask, whose delegate sets the bitmap once it is ready.
 */
package mm.android.fragments.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import mc.android.cache.Page;
import mc.android.util.ImageDecodeTask;
import mc.android.util.Util;

import mm.android.R;

public class PageView extends RelativeLayout {

    private static final String TAG = PageView.class.getSimpleName();

    private int pageWidth;
    private int pageHeight;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageSize(int width, int height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.pageWidth != 0 && this.pageHeight != 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            float scaleFactor;

            // The same fit rule as PageImageView: the smaller ratio wins, so an 800 by 600 page
            // offered 400 by 400 scales by 0.5 to 400 by 300.
            if ((float)widthSize / this.pageWidth < (float)heightSize / this.pageHeight) {
                scaleFactor = (float)widthSize / this.pageWidth;
            } else {
                scaleFactor = (float)heightSize / this.pageHeight;
            }

            float width = scaleFactor * this.pageWidth;
            float height = scaleFactor * this.pageHeight;

            setMeasuredDimension((int)width, (int)height);

            // The layout's own measuring then runs with AT_MOST limits of the fitted box, so the
            // children are measured within the page area.
            int widthSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.AT_MOST);

            super.onMeasure(widthSpec, heightSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void loadImageView(Page p) {
        // With no preview path nothing is decoded, and the image view keeps whatever it showed
        // before.
        if (!Util.isEmpty(p.previewPath)) {
            // set preview image from file

            PageImageView pageImage = (PageImageView) findViewById(R.id.page_image);
            // The image view measures to the content size, which is separate from the page size
            // this view uses.
            pageImage.setImageSize(p.contentWidth, p.contentHeight);

            (new ImageDecodeTask(
                    getContext(),
                    p.previewPath,
                    new ImageDecodeTask.Delegate() {
                        @Override
                        public void decodedResource(Bitmap bitmap) {
                            // The child is looked up again when the decode finishes and is skipped
                            // if it is no longer found.
                            PageImageView pageImage = (PageImageView) findViewById(R.id.page_image);
                            if (pageImage != null) {
                                pageImage.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void failed(String title, String message) {
                            Log.e(TAG, "Failed to decode image");
                        }
                    }
            )).execute();
        }
    }
}
