/*
 * Shows a grid of page thumbnails for the asset named by the assetid argument and tells
 * MainActivity which page was tapped. The grid is built only after the session connects, because
 * the cell sizes come from session resources and the adapter reads thumbnail paths through the
 * session's content resolver. Each cell asks the asset cache for its thumbnail by path and fills
 * in when the bitmap arrives.
 */
package mm.android.fragments.pager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import mc.android.Consumer;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.FloatingPanelFragment;

public class PageChooserFragment extends FloatingPanelFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = PageChooserFragment.class.getSimpleName();

    private View fragView;
    private GridViewAdapter adapter;

    /**
     * Cell sizes are the thumbnail size plus one border width, set in onSessionConnected before
     * the adapter is made.
     */
    int cellHeight;
    int cellWidth;
    int thumbWidth;
    int thumbHeight;

    public PageChooserFragment() {

    }

    public static PageChooserFragment newInstance(Bundle args) {
        PageChooserFragment f = new PageChooserFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fragView = inflater.inflate(R.layout.fragment_page_chooser, container, false);

        return this.fragView;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        Resources r = session.getResources();

        this.thumbWidth = (int)r.getDimension(R.dimen.page_grid_thumbnail_width);
        this.thumbHeight = (int)r.getDimension(R.dimen.page_grid_thumbnail_height);

        // For example, a 100 by 140 thumbnail with a border width of 4 gives a 104 by 144 cell.
        this.cellWidth = this.thumbWidth + (int)r.getDimension(R.dimen.thumbnail_border_width);
        this.cellHeight = this.thumbHeight + (int)r.getDimension(R.dimen.thumbnail_border_width);

        this.adapter = new GridViewAdapter();

        GridView gv = (GridView) this.fragView.findViewById(R.id.page_thumbs);

        gv.setAdapter(this.adapter);

        gv.setOnItemClickListener(this);
    }

    /**
     * Grid positions are zero-based and page numbers one-based, so the third cell selects page 3.
     */
    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        Activity act = getActivity();

        if (act != null && act instanceof MainActivity) {
            ((MainActivity) act).pageSelected(position + 1);
        }
    }

    public class GridViewAdapter extends BaseAdapter {

        /**
         * Thumbnail paths in pageno order, so the array index is the grid position.
         */
        private String[] thumbData;

        public GridViewAdapter() {
            reload();
        }

        public void reload() {
            // Only the thumbnail column is read, in ascending pageno order, the same order the
            // pager adapter uses.
            Cursor pagesCursor = getSession().getContentResolver().query(
                    Contract.Pages.CONTENT_URI,
                    new String[] { "_thumbnail" },
                    "assetid = ?",
                    new String[] { String.valueOf(getArguments().getString("assetid")) },
                    "pageno ASC");

            // An empty result gives a zero-length array, so the grid shows no cells.
            this.thumbData = new String[pagesCursor.getCount()];

            pagesCursor.moveToFirst();
            while (!pagesCursor.isAfterLast()) {
                thumbData[pagesCursor.getPosition()] = pagesCursor.getString(0);

                pagesCursor.moveToNext();
            }

            pagesCursor.close();
        }

        public String getData(int position) {
            return this.thumbData[position];
        }

        public int getCount() {
            return this.thumbData.length;
        }

        /**
         * Items and ids are not used; getView reads thumbData directly.
         */
        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Each call inflates a new cell instead of reusing convertView, and starts its own
         * thumbnail load.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final String data = this.thumbData[position];

            LayoutInflater inflater = (LayoutInflater) getSession().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.page_grid_item, null);

            final ImageView imageView = (ImageView) view.findViewById(R.id.page_thubmnail);
            // The image is sized to the whole cell, border included, and FIT_XY stretches the
            // thumbnail to fill it.
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            getSession().getAssetCache().getImageWithPath(
                data,
                new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap thumb) {
                        imageView.setImageBitmap(thumb);
                    }
                },
                new Consumer<Throwable>() {
                    // A failed load leaves the cell without an image.
                    @Override
                    public void accept(Throwable ex) {
                    }
                });
            return view;
        }
    }

}
