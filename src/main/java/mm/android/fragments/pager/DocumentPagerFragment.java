/*
 * Hosts the pager that shows one asset's pages and keeps the hosting MainActivity told which page
 * is current. When the session connects, the asset is fetched and the adapter and pager are built.
 * The start page is taken from the arguments, which may hold a saved page, or else from the
 * asset's own currentPageNo, and two content observers are registered. currentPageNo is one-based
 * while pager positions are zero-based, and the adapter's "pageview <n>" tag links the two. One
 * observer reloads every page when the asset's pages URI changes, the other refreshes a single
 * page's preview and canvas when its row changes, and onDetach unregisters both.
 */
package mm.android.fragments.pager;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.Consumer;
import mc.android.assets.Asset;
import mc.android.cache.Assets;
import mc.android.cache.Page;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;

public class DocumentPagerFragment extends CanvasContainerFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = DocumentPagerFragment.class.getSimpleName();

    private View fragView;

    private DocumentPager pager;
    private DocumentPagerAdapter adapter;
    /**
     * One-based number of the page shown; it stays 0 until the asset has loaded.
     */
    private int currentPageNo = 0;
    private Asset asset;

    private PagesObserver pagesObserver;
    private AssetObserver assetObserver;
    /**
     * The asset's pages URI, kept so AssetObserver can match the URI it is notified with.
     */
    private Uri pagesUri;

    public DocumentPagerFragment() {

    }

    public static DocumentPagerFragment newInstance(Bundle args) {
        DocumentPagerFragment f = new DocumentPagerFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fragView = inflater.inflate(R.layout.fragment_document_pager, container, false);

        // After a recreate, the page saved is the one to start at again.
        if (savedInstanceState != null && savedInstanceState.getInt("currentPageNo") > 0) {
            // Writing it into the arguments makes onSessionConnected pick it up as the start
            // pageno.
            getArguments().putInt("pageno", savedInstanceState.getInt("currentPageNo"));
        }

        return this.fragView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Only the page number is saved. On restore, onCreateView makes it the start page.
        state.putInt("currentPageNo", this.currentPageNo);

        super.onSaveInstanceState(state);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSessionConnected(final SessionService session) {
        super.onSessionConnected(session);

        // The pager needs the asset, so nothing is set up until this callback runs. If the lookup
        // fails, the activity is told the asset was deleted, along with the original arguments.
        session.getAssetCache().getAsset(
            getArguments().getString("assetid"),
            new Consumer<Asset>() {

                @Override
                public void accept(Asset asset) {
                    DocumentPagerFragment.this.asset = asset;
                    // The fragment itself is the canvas listener for every page.
                    DocumentPagerFragment.this.adapter = new DocumentPagerAdapter(getActivity(), session, asset, DocumentPagerFragment.this);

                    DocumentPagerFragment.this.pager = (DocumentPager) DocumentPagerFragment.this.fragView.findViewById(R.id.document_pager);
                    DocumentPagerFragment.this.pager.setAdapter(DocumentPagerFragment.this.adapter);
                    DocumentPagerFragment.this.pager.addOnPageChangeListener(DocumentPagerFragment.this);

                    // The pageno argument wins. When it is missing or below 1, the asset's stored
                    // current page is used instead.
                    DocumentPagerFragment.this.currentPageNo = getArguments().getInt("pageno");

                    if (DocumentPagerFragment.this.currentPageNo < 1) {
                        DocumentPagerFragment.this.currentPageNo = asset.currentPageNo;
                    }

                    // The pager already sits at position 0, and selecting it again is not reported
                    // as a change, so page 1 is announced directly.
                    if (currentPageNo == 1) {
                        onPageChanged(currentPageNo);
                    } else {
                        // gotoPage returns 1 when the number is out of range, so currentPageNo
                        // always ends up valid; the pager then stays at page 1, announced here.
                        currentPageNo = gotoPage(currentPageNo);
                        if (currentPageNo == 1) {
                            onPageChanged(currentPageNo);
                        }
                    }

                    assetObserver = new AssetObserver();
                    pagesUri = Contract.Assets.buildPagesUri(asset.recordid);

                    // With notifyForDescendants false, only this exact URI reaches AssetObserver.
                    session.getContentResolver().registerContentObserver(pagesUri, false, assetObserver);

                    pagesObserver = new PagesObserver();

                    // With notifyForDescendants true, any URI under the pages content URI, such as
                    // one page's URI, reaches PagesObserver.
                    session.getContentResolver().registerContentObserver(Contract.Pages.CONTENT_URI, true, pagesObserver);

                }
            },
            new Consumer<Throwable>() {
                @Override
                public void accept(Throwable ex) {
                    Activity act = getActivity();

                    if (act != null && act instanceof MainActivity) {
                        ((MainActivity) act).assetDeleted(getArguments());
                    }
                }
            }
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Both observers are created together in the asset callback, so they are removed only when
        // both exist; before the asset loads there is nothing to unregister.
        if (getSession() != null && this.pagesObserver != null && this.assetObserver != null) {
            if (assetObserver != null) {
                getSession().getContentResolver().unregisterContentObserver(this.assetObserver);
            }

            if (pagesObserver != null) {
                getSession().getContentResolver().unregisterContentObserver(this.pagesObserver);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With the adapter and pager cleared, gotoPage, nextPage, prevPage and reload do nothing
        // afterwards.
        this.adapter = null;

        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(this);
            this.pager = null;
        }
    }

    private Bundle getPageArguments(Page p)
    {
        // Starts from a copy of the fragment arguments and then overwrites the values for this
        // page.
        Bundle args = new Bundle(getArguments());

        // The title is read again: the header may have renamed the asset since it loaded.
        getSession().getAssetCache().getAsset(this.asset.id, new Consumer<Asset>() {
            @Override
            public void accept(Asset a) {
                // The callback updates the shared asset title read just below; a callback that
                // runs later only affects the next call.
                asset.title = a.title;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
            }
        });
        args.putString("title", this.asset.title);
        args.putString("assetid", this.asset.id);
        args.putString("pageid", p.pageid);
        args.putString("recordid", this.asset.recordid);
        args.putBoolean("sketchbook", Assets.isSketchbook(this.asset));
        args.putInt("pageno", p.pageno);
        // npages is the adapter's current count, so it follows reloads.
        args.putInt("npages", this.adapter.getCount());

        return args;
    }

    /**
     * pageno is one-based, and a number outside the adapter's pages yields null, so nothing is
     * sent. The undo and clear state for the page view found by tag is sent before the page change
     * itself.
     */
    public void onPageChanged(int pageno) {
        Activity act = getActivity();
        Page p = this.adapter.getPage(pageno - 1);

        if (p != null && act != null && act instanceof MainActivity) {
            Bundle args = getPageArguments(p);
            CanvasView canvasView = getCurrentCanvasView();

            if (canvasView != null) {
                ((MainActivity) act).undoClearChanged(this.currentPageNo, canvasView.canUndo(), canvasView.canClear());
            }

            ((MainActivity) act).pageChanged(args);
        }
    }

    /**
     * Returns the page aimed at: pageno when it lies in 1 to count, otherwise 1 without moving the
     * pager. With 4 pages, gotoPage(3) selects position 2, while gotoPage(6) returns 1 and leaves
     * the pager where it was.
     */
    public int gotoPage(int pageno) {
        if (this.adapter != null && this.pager != null) {
            if (pageno > 0 && pageno <= this.adapter.getCount()) {
                this.pager.setCurrentItem(pageno - 1, false);
            } else {
                pageno = 1;
            }
        } else {
            pageno = 1;
        }

        return pageno;
    }

    /**
     * Moves one page forward with animation and stops at the last page; the pager's onPageSelected
     * then updates currentPageNo.
     */
    public void nextPage() {
        if (this.adapter != null && this.pager != null) {
            int position = this.pager.getCurrentItem();

            if (position + 1 < this.adapter.getCount()) {
                this.pager.setCurrentItem(position + 1, true);
            }
        }
    }

    /**
     * Moves one page back with animation and stops at position 0.
     */
    public void prevPage() {
        if (this.adapter != null && this.pager != null) {
            int position = this.pager.getCurrentItem();

            if (position - 1 >= 0) {
                this.pager.setCurrentItem(position - 1, true);
            }
        }
    }

    private PageView getCurrentPageView() {
        // Looks up the tag that the adapter gave position currentPageNo - 1; the result is null
        // when the pager holds no view for that page right now.
        return this.pager == null ? null : (PageView) this.pager.findViewWithTag(String.format("pageview %d", this.currentPageNo -1));
    }

    protected CanvasView getCurrentCanvasView() {

        PageView pv = this.getCurrentPageView();

        return pv != null ? (CanvasView) pv.findViewById(R.id.canvas_view) : null;
    }

    protected int getCurrentPageNo() {
        return this.currentPageNo;
    }

    /**
     * Gives null when there is no adapter or currentPageNo lies outside the pages, as it does
     * while it is still 0.
     */
    protected String getCurrentPageId() {
        if (this.adapter != null) {
            Page p = this.adapter.getPage(this.currentPageNo - 1);
            if (p != null) {
                return p.pageid;
            }
        }

        return null;
    }

    public void reload() {
        if (this.adapter != null && this.pager != null) {
            // Setting the same adapter again makes the pager rebuild its items; the current page
            // is then restored without animation.
            this.pager.setAdapter(this.adapter);
            this.pager.setCurrentItem(this.currentPageNo - 1, false);
        }
    }

    protected boolean canDraw() { return true; }

    class AssetObserver extends ContentObserver {
        public AssetObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Check if pages was inserted/updated
            if (uri.equals(pagesUri)) {
                // Runs on the Handler created with the observer, which is the thread that built
                // it. The page shown is announced again, for its count of pages.
                adapter.reloadPages();
                onPageChanged(currentPageNo);
            }

            super.onChange(selfChange);
        }
    }

    class PagesObserver extends ContentObserver {

        public PagesObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                // The record id comes from the notified URI. If parsing fails, or anything else
                // fails in this block, the catch below swallows it.
                String recordId = Contract.Pages.getPageId(uri);
                Page p = adapter.getPageByRecordId(recordId);

                // Check if page exists in current view
                if (p != null) {
                    // A view exists only if the pager currently holds this page, and it is found
                    // by its pageno-based tag.
                    PageView pv = (PageView) pager.findViewWithTag(String.format("pageview %d", p.pageno - 1));

                    // Refetch page from database
                    Page newp = getSession().getAssetCache().fetchPageByRecordId(recordId);

                    // Re-render new preview if page is in view
                    if (pv != null && newp != null) {
                        // The fetched page gets the current asset title, as pages built by the
                        // adapter do.
                        newp.title = asset.title;

                        // reload the view
                        pv.loadImageView(newp);
                        CanvasView c = (CanvasView) pv.findViewById(R.id.canvas_view);
                        // The canvas gets the fetched page but keeps its current log, which is
                        // what the activity is sent.
                        c.setPage(newp);

                        Activity act = getActivity();

                        if (act != null && act instanceof MainActivity) {
                            ((MainActivity) act).pageRendered(newp, c.getLog());
                        }
                    }
                }
            } catch (Exception e) {

            }

            super.onChange(selfChange);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts the zero-based position to a one-based page number, e.g. position 2 is page 3.
        this.currentPageNo = position + 1;
        this.onPageChanged(this.currentPageNo);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
