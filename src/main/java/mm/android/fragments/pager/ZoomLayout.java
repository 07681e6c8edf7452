package mm.android.fragments.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of one page in the pager: the page view and, for pages past the free ones, the
 * upgrade overlay.
 */
public class ZoomLayout extends FrameLayout {

    /**
     * Adds nothing to FrameLayout; these constructors serve code and XML inflation.
     */
    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
