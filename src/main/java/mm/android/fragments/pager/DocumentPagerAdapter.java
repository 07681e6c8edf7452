/*
 * Supplies a ViewPager with one item view per page row of a single asset. loadPages reads this
 * asset's rows from the pages table, sorted by ascending pageno, into the pages array, so a pager
 * position is the page's rank in that order. instantiateItem inflates an item, tags its PageView
 * "pageview <position>" so DocumentPagerFragment can find it, and then fetches the page's action
 * log asynchronously before it sets up the canvas. The item view itself is the key object given
 * back to the pager, which isViewFromObject and destroyItem rely on.
 */
package mm.android.fragments.pager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.cache.Assets;
import mc.android.cache.Page;
import mc.android.canvas.CanvasInfo;
import mc.android.canvas.PageAction;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;

public class DocumentPagerAdapter extends PagerAdapter {

    private static final String TAG = DocumentPagerAdapter.class.getSimpleName();

    private SessionService session;
    private Context context;
    private Asset asset;
    /**
     * Filled by loadPages in pageno order; getCount and getPage also cope with it being null.
     */
    private Page[] pages;
    private CanvasView.Listener canvasListener;
    /**
     * One Paint is made in the constructor and handed to the canvas of every page once that page's
     * log arrives, so all pages share it.
     */
    private Paint paint;

    public DocumentPagerAdapter(Context context, SessionService session, Asset asset, CanvasView.Listener canvasListener) {

        this.session = session;
        this.context = context;
        this.asset = asset;
        this.canvasListener = canvasListener;

        this.paint = CanvasInfo.initPaint();

        // Pages are read here, so the adapter already has its count when a pager is given it.
        loadPages();
    }

    public void loadPages() {

        // Only this asset's rows, sorted by ascending pageno; the projection order fixes the
        // column indexes read below, with 0 as _id and 9 as _thumbnail.
        Cursor pagesCursor = getSession().getContentResolver().query(
                Contract.Pages.CONTENT_URI,
                new String[] {"_id", "pageid", "assetid", "pageno", "width", "height", "content_width", "content_height", "_preview", "_thumbnail"},
                "assetid = ?",
                new String[] {String.valueOf(this.asset.id)},
                "pageno ASC");

        // The array is sized to the row count. An empty result gives a zero-length array, and the
        // loop does not run because an empty cursor reports isAfterLast.
        this.pages = new Page[pagesCursor.getCount()];
        
        pagesCursor.moveToFirst();
        while (!pagesCursor.isAfterLast()) {
            Page page = new Page();
            // Every page takes the asset title as it stood when this adapter was built or last
            // reloaded.
            page.title = this.asset.title;
            page.recordid = pagesCursor.getString(0);
            page.pageid = pagesCursor.getString(1);
            page.assetid = pagesCursor.getString(2);
            page.pageno = pagesCursor.getInt(3);
            page.width = pagesCursor.getInt(4);
            page.height = pagesCursor.getInt(5);
            page.contentWidth = pagesCursor.getInt(6);
            page.contentHeight = pagesCursor.getInt(7);
            page.previewPath = pagesCursor.getString(8);
            page.thumbPath = pagesCursor.getString(9);

            // Stored at the cursor position, so with the pageno sort the array index is the page's
            // rank, e.g. the rows for pages 1, 2, 3 land at 0, 1, 2.
            this.pages[pagesCursor.getPosition()] = page;

            pagesCursor.moveToNext();
        }

        pagesCursor.close();
    }

    /**
     * Re-reads the rows and then tells the pager its data changed; the fragment's AssetObserver
     * calls this when the asset's pages URI is notified.
     */
    public void reloadPages() {
        loadPages();
        this.notifyDataSetChanged();
    }

    public void reloadView(String recordId) {

    }

    public int getCount() {
        return (this.pages != null ? this.pages.length : 0);
    }

    public Asset getAsset() { return this.asset; }

    /**
     * Positions are zero-based. An out-of-range position gives null rather than throwing, e.g.
     * with 5 pages getPage(5) is null.
     */
    public Page getPage(int position) {
        return (this.pages != null && position >= 0 && position < this.pages.length ? this.pages[position] : null);
    }

    /**
     * Linear scan that compares record ids without regard to case; returns null when none match.
     */
    public Page getPageByRecordId(String recordId) {
        Page page = null;
        for (int i = 0; i < this.pages.length; i++) {
            if (this.pages[i].recordid.equalsIgnoreCase(recordId)) {
                page = this.pages[i];
                break;
            }
        }
        return page;
    }

    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the item view itself as the key, so the check is identity.
        return view == object;
    }

    public SessionService getSession() { return this.session; }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {


        // The pager only asks for positions below getCount, which keeps this index in range.
        final Page p = this.pages[position];

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ZoomLayout view = (ZoomLayout) inflater.inflate(R.layout.document_pager_item, null);

        // For a signed-in session without premium, pages numbered above 6 show the upgrade panel,
        // whose button forwards the click to the hosting MainActivity.
        if (this.session != null && p.pageno > 6 && !this.session.isPremium() && this.session.isAuthenticated()) {
            // upgrade if certain number of pages
            View pleaseUpgrade = view.findViewById(R.id.please_upgrade);

            if (pleaseUpgrade != null) {
                pleaseUpgrade.setVisibility(View.VISIBLE);

                Button purchaseButton = (Button) pleaseUpgrade.findViewById(R.id.button_30day_pass);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // trigger purchase
                        if (context != null && context instanceof MainActivity) {
                            ((MainActivity) context).purchaseClicked();
                        }
                    }
                });
            }
        }

        final PageView pageView = (PageView) view.findViewById(R.id.page_view);

        if (Assets.isSketchbook(this.asset)) {
            pageView.setBackgroundResource(R.drawable.canvas_background);
        }

        pageView.setPageSize(p.width, p.height);
        // DocumentPagerFragment finds page views by this exact tag text, so the format has to stay
        // the same as its lookups.
        pageView.setTag(String.format("pageview %d", position));

        pageView.loadImageView(p);

        CanvasView c = (CanvasView) view.findViewById(R.id.canvas_view);

        c.setPage(p);

        // The log comes back later through the callback; the canvas gets its paint, listener and
        // log there, possibly after the item is already shown.
        this.getSession().getAssetCache().getPageActions(p, new Consumer<ArrayList<PageAction>>() {
            @Override
            public void accept(ArrayList<PageAction> log) {
                CanvasView c = (CanvasView) view.findViewById(R.id.canvas_view);
                PageView pv = (PageView) view.findViewById(R.id.page_view);

                // The item may have been torn down, taken out of the pager, before the log arrived;
                // in that case the result is dropped.
                if (c != null && pv != null && view.getParent() != null) {
                    // Everything the canvas uses is set first, and restorePage is called last with
                    // the log in place.
                    c.setPaint(paint);
                    c.setSession(getSession());
                    c.setListener(canvasListener);
                    c.setParentView(pv);
                    c.setLog(log);
                    c.setPersistent(true);
                    c.restorePage();

                    // The host hears about the page only after its canvas has been restored.
                    if (context != null && context instanceof MainActivity) {
                        ((MainActivity) context).pageRendered(p, log);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                // On failure the canvas gets no log and no setup; only an error line is written.
                Log.e(TAG, "Failed to load the page log from the database", ex);
            }
        });

        ((ViewPager) collection).addView(view);

        return view;
    }

    /**
     * The object passed back is the view that instantiateItem returned, so it can be removed
     * directly.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    private Context getContext() { return this.context; }

}
