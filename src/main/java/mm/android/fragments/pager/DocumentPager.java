/*
 * Gives a ViewPager several page-change listeners. At construction, init fills the pager's single
 * listener slot with one listener, which forwards each callback to the list kept by
 * addOnPageChangeListener and removeOnPageChangeListener, in the order the listeners were added. A
 * later setOnPageChangeListener call would take over that slot and stop the forwarding.
 */
package mm.android.fragments.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * The pager of a document's pages. It tells page changes to every listener added, where this
 * ViewPager takes only one.
 */
public class DocumentPager extends ViewPager {

    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();

    public DocumentPager(Context context) {
        super(context);
        init();
    }

    public DocumentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Iterating over a copy lets a listener add or remove listeners inside its own
                // callback without a ConcurrentModificationException; such changes take effect
                // from the next callback.
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners)) {
                    l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // There is no duplicate check: a listener added twice is called twice, and each remove
        // drops one occurrence.
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }
}
