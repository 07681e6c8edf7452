/*
 * Lists the widget assets from the assets content provider and opens one when it is tapped. Each
 * resume builds the list adapter once and restarts a CursorLoader that queries rows of type Widget
 * sorted by title, and the loader callbacks hand the cursor to the adapter. Title and notes are
 * bound as text by the adapter, while a view binder turns each row's metadata JSON into an icon
 * fetched through the session's caches. When an authenticated session connects, the asset cache is
 * synchronized.
 */
package mm.android.fragments.widgets;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import mc.android.Consumer;
import mc.android.cache.UrlCache;
import mc.android.cache.UrlCacheDelegate;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;

import org.json.JSONObject;

public class WidgetListFragment extends ItemListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = WidgetListFragment.class.getSimpleName();

    private View fragView;

    private SimpleCursorAdapter adapter;

    /**
     * The arguments bundle is empty; nothing here reads it.
     */
    public static WidgetListFragment newInstance() {
        WidgetListFragment fragment = new WidgetListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        fragView = inflater.inflate(R.layout.fragment_widget_list, container, false);
        return fragView;
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        super.onSessionConnected(session);
        if (session.isAuthenticated()) {
            // Neither callback touches the list; both only log the outcome of the sync.
            session.getAssetCache().synchronize(
                    new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean withChanges) {
                            if (withChanges) {
                                Log.d("FL", "Completed sync with changes");
                            } else {
                                Log.d("FL", "Completed sync without changes");
                            }
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable error) {
                            Log.e("FL", "Synchronization failed");
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling showList here reloads the list each time the fragment returns to the foreground.
        this.showList();
    }

    public void showList() {
        // The adapter and binder are built once per fragment instance; later calls only restart
        // the loader.
        if (adapter == null) {
            String[] uiBindFrom = {"title", "notes", "metadata" };
            // The cursor starts null and arrives in onLoadFinished; flags 0 leaves re-querying to
            // the loader rather than to a content observer on the adapter.
            adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_widget, null, uiBindFrom,
                    new int[]{R.id.widget_title, R.id.widget_notes, R.id.widget_icon}, 0);

            SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {
                    boolean match = true;
                    // Column indexes follow the loader projection, where metadata is 4; any other
                    // column returns false, so the adapter binds it as text itself.
                    switch (columnIndex) {
                        // metadata column: load the widget icon from its JSON
                        case 4: {
                            // A recycled row view drops the icon of the widget it showed before.
                            ((ImageView)view).setImageDrawable(null);
                            // Clearing the tag before parsing means bad or missing metadata leaves
                            // no URL that an earlier pending fetch could match.
                            view.setTag(null);
                            try {
                                String val = cursor.getString(4);
                                JSONObject metaData = new JSONObject(val);
                                // The icon is fetched asynchronously, so the bitmap can arrive
                                // after this row view has been recycled for another item; the
                                // view's tag tells which icon it still waits for.
                                final String iconUrl = metaData.getString("iconUrl");
                                view.setTag(iconUrl);
                                // The icon URL is first resolved to a local file through the
                                // session cache named assets, then decoded into a bitmap through
                                // the asset cache.
                                final UrlCache cache =  getSession().getCache("assets");
                                cache.getResource(iconUrl, new UrlCacheDelegate() {
                                    @Override
                                    public void gotProgress(int bytesLoaded) {
                                        // Progress is ignored, and failed below does the same, so
                                        // a failed fetch leaves the row without an icon.
                                        return;
                                    }

                                    @Override
                                    public void gotResource(String resourceUrl, String resourceFilePath) {
                                        getSession().getAssetCache().getImageWithPath(resourceFilePath,
                                                new Consumer<Bitmap>() {
                                                    @Override
                                                    public void accept(Bitmap bitmap) {
                                                        // A different tag means the row now shows another
                                                        // widget, so this bitmap is dropped.
                                                        if (iconUrl.equals(view.getTag())) {
                                                            ((ImageView)view).setImageBitmap(bitmap);
                                                        }
                                                    }

                                        },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable ex) {
                                                Log.e(TAG, "Failed to get file thumbnail", ex);
                                            }

                                        });
                                    }

                                    @Override
                                    public void failed(String url, String message, int responseCode) {
                                        return;
                                    }

                                });
                            } catch (Exception ex) {
                                // Null or invalid JSON or a missing iconUrl key ends up here;
                                // match stays true, so the cleared icon is left as it is.
                                Log.e(TAG,"Failed to load widget icon", ex);
                            }
                        } break;
                        default: {
                            match = false;
                        }
                    }
                    return match;
                }
            };
            adapter.setViewBinder(viewBinder);
            setListAdapter(adapter);
        }
        // Restarting instead of initializing discards any earlier loader with id 0 and runs the
        // query again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id",
                "assetid",
                "title",
                "notes",
                "metadata"};

        // Produces the selection type = 'Widget', with no selection arguments.
        String selection = String.format("%s = 'Widget'", "type");
        CursorLoader cursorLoader =  new CursorLoader(getActivity(), Contract.Assets.CONTENT_URI, projection,
                                        selection, null, "title ASC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the previous cursor without closing it; the loader stays responsible
        // for closing the cursors it delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)listView.getAdapter();
        Cursor c = adapter.getCursor();
        // Moving to the tapped position lets column 1 of the projection, assetid, be read for that
        // row.
        c.moveToPosition(position);
        String assetid = c.getString(1);
        Activity act = getActivity();
        // The activity is null once the fragment is detached, and only a MainActivity host can
        // launch a widget; otherwise the tap has no effect beyond the superclass handling.
        if (act != null && act instanceof MainActivity) {
            ((MainActivity) act).launchWidget(assetid);
        }
    }
}
