/*
 * Shows the locally stored file assets as a searchable list, newest first, and turns row gestures
 * into document actions. A CursorLoader with id 0 queries the asset provider. Both showList and
 * search restart it, and onCreateLoader reads the search field each time, so the current text
 * always shapes the next query. The adapter's view binder depends on the fixed column order of the
 * loader projection. Swiping a row reveals delete and evict buttons that start headless progress
 * fragments, tapping a row asks the MainActivity host to open the document, and adding files is
 * handed to the parent FilesPanelFragment.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mc.android.Consumer;
import mc.android.cache.UrlCache;
import mc.android.cache.UrlCacheDelegate;
import mc.android.providers.Contract;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;
import mm.android.util.ListSwipeListener;

/**
 * Must be hosted as a child of FilesPanelFragment, since the add button casts the parent fragment
 * to that type.
 */
public class FileListFragment extends ItemListFragment
  implements LoaderManager.LoaderCallbacks<Cursor> {

  static private final String TAG = FileListFragment.class.getSimpleName();
  /**
   * Shared by all instances; formats the epoch milliseconds of the dateModified column as
   * day/month/year in the device's default time zone.
   */
  static private final SimpleDateFormat dateFormater = 
    new SimpleDateFormat("dd/MM/yyyy", Locale.US);

  private View fragView;
  /**
   * Created by the first showList call and reused after that; the loader callbacks swap their
   * cursors into it.
   */
  private SimpleCursorAdapter adapter;
  /**
   * Holds the search keywords; onCreateLoader reads them straight from the field rather than from
   * the loader arguments, which are always null.
   */
  private EditText searchField;

  static public FileListFragment newInstance() {
    FileListFragment f = new FileListFragment();
    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    fragView = inflater.inflate(R.layout.fragment_file_list, container, false);
    
    Button addButton = (Button) fragView.findViewById(R.id.button_add_file);
    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The cast fails under any other parent, so this list must stay the content of the files
        // panel.
        FilesPanelFragment f = (FilesPanelFragment) getParentFragment();
        f.addFile();
      }
    });
    
    // listen for search request
    searchField = (EditText) fragView.findViewById(R.id.field_search);
    searchField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action runs a query; returning false for other actions lets
        // the field handle them as usual.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search();
          return true;
        } else {
          return false;
        }
      }
    });

    return fragView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The list is only loaded when a session is already bound; otherwise onSessionConnected calls
    // showList once the session arrives.
    if (getSession() != null) {
      showList();
    }
    
    // set the list view touch and scroll listeners that show the delete and evict buttons when
    // swiping through a file list item
    ListView listView = getListView();
    // A new swipe listener is built on every resume and replaces the one set on this list view
    // before.
    ListSwipeListener touchListener = new ListSwipeListener(
      listView, new ListSwipeListener.DismissCallbacks() {
        
        @Override
        public boolean canDismiss(int position) {        
          // Every row may be swiped, whether or not its file is cached.
          return true;
        }
                  
        @Override
        public void onDismiss(ListSwipeListener listener, int position, View buttonsView) {
          // The position is a row index into the current cursor, so the cursor is moved there
          // before reading; column 1 is assetid in the loader projection.
          SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();    
          Cursor c = adapter.getCursor();
          c.moveToPosition(position);
          
          final Bundle args = new Bundle();
          // Both buttons share this bundle, so delete and evict act on the asset id read when the
          // row was swiped.
          args.putString("assetid", c.getString(1));
          
          Button deleteButton = (Button) buttonsView.findViewById(R.id.button_item_delete);
          deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Hides the revealed buttons before the progress fragment runs, so the row returns
              // to its normal look.
              buttonsView.setVisibility(View.GONE);
              DeleteFileProgressFragment f = DeleteFileProgressFragment.newInstance(args);
              FragmentManager fm = getActivity().getSupportFragmentManager();
              // The progress fragment has no view and is added to the activity's manager under a
              // fixed tag, not as a child of this list.
              fm.beginTransaction().add(f, "DeleteFileProgressFragment").commit();
            }
          });
          
          Button evictButton = (Button) buttonsView.findViewById(R.id.button_item_evict);
          evictButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              buttonsView.setVisibility(View.GONE);
              EvictFileProgressFragment f = EvictFileProgressFragment.newInstance(args);
              FragmentManager fm = getActivity().getSupportFragmentManager();
              fm.beginTransaction().add(f, "EvictFileProgressFragment").commit();
            }
          });
        }
      }
    );
    
    listView.setOnTouchListener(touchListener);
    listView.setOnScrollListener(touchListener.makeScrollListener());

  }

  private void search() {
    InputMethodManager imm = (InputMethodManager) 
      getSession().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard and drops focus before reloading, so the results are not covered by the
    // keyboard.
    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    searchField.clearFocus();
    // Restarting discards the running query and calls onCreateLoader again, which reads the new
    // keywords from the field.
    getLoaderManager().restartLoader(0, null, this);
  }

  public void showList() {
    if (adapter == null) {
      // Cursor columns for the four bound views, paired in order with the view ids below; cached
      // drives the evict button's visibility, not text.
      String[] uiBindFrom = {
        "title",
        "thumbnailUrl",
        "dateModified",
        "cached" };
      // The cursor starts as null and is supplied later by onLoadFinished; flag 0 leaves content
      // observation to the loader.
      adapter = new SimpleCursorAdapter(
        getActivity(),
        R.layout.list_item_file,
        null,
        uiBindFrom,
        new int[] {R.id.file_title, R.id.file_thumb, R.id.file_date, R.id.button_item_evict},
        0) {

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
          // Default binding runs first, then the row is reset so a recycled view starts without
          // state left by its previous item.
          super.bindView(view, context, cursor);
          
          // reset listitem view
          ListSwipeListener.resetListItemView(view);
        }
      };
  
      final SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
        
        @SuppressWarnings("deprecation")
        public boolean setViewValue(final View view, Cursor cursor, int columnIndex) {  
          // Columns not handled below, such as title at index 2, return false and fall back to the
          // adapter's default text binding.
          boolean handled = false;
          
          // column indexes follow the loader projection
          switch(columnIndex) {
            // Index 3 is thumbnailUrl; the image is cleared first so a recycled row never shows
            // the previous row's thumbnail while the new one loads.
            case 3: {
              ((ImageView)view).setImageBitmap(null);
              
              final String url = cursor.getString(columnIndex);
              // Rows are recycled while thumbnails load, so the view is tagged with the url it
              // waits for.
              view.setTag(url);
              // The url goes through the session's "assets" cache, which reports a local file path
              // once the resource is there.
              UrlCache cache = getSession().getCache("assets");
              cache.getResource(url, new UrlCacheDelegate() {

                @Override
                public void gotProgress(int bytesLoaded) {
                  // nothing
                }

                @Override
                public void gotResource(String resourceUrl, String resourceFilePath) {
                  
                  // The callback can arrive after the fragment has lost its session, in which case
                  // the thumbnail is simply not decoded.
                  if (getSession() != null) {
                  getSession().getAssetCache().getImageWithPath(resourceFilePath,
                    new Consumer<Bitmap>() {
                      @Override
                      public void accept(Bitmap bitmap) {
                        // Compares by reference with the url string this binding stored; if the
                        // row was rebound meanwhile, its tag holds another string object and the
                        // late bitmap is dropped.
                        if (view.getTag() == url) {
                          ((ImageView)view).setImageBitmap(bitmap);
                        }
                      }
                    },
                    new Consumer<Throwable>() {
                      @Override
                      public void accept(Throwable ex) {
                        // Decode failures are only logged; the row keeps its cleared image.
                        Log.e(TAG, "Failed to get file thumbnail", ex);
                      }
                    });
                  }                  
                }

                @Override
                public void failed(String resourceUrl, String message, int responseCode) {
                  // nothing
                }
              });
              
              return true;
            }
            
            case 4: {
              // Index 4 is dateModified, read as epoch milliseconds and shown through the shared
              // formatter.
              Date d = new Date(cursor.getLong(columnIndex));
              TextView tv = (TextView) view;
              tv.setText(dateFormater.format(d));
              return true;
            }
              
            case 6: {
              // Index 6 is cached and the content type sits just before it at index 5, so the
              // projection must keep these two columns adjacent and in this order.
              String contentType = cursor.getString(columnIndex - 1);
              // The column is read as text; only a case-insensitive "true" counts as cached, while
              // anything else, null included, hides the button.
              Boolean isCached = Boolean.parseBoolean(cursor.getString(columnIndex));
              
              // For example cached "true" with contentType "application/pdf" shows the evict
              // button, while a row of the asset directory type keeps it hidden even when cached.
              if (isCached && !("vnd.android.cursor.dir/vnd.mm.asset".equalsIgnoreCase(contentType))) {
                view.setVisibility(View.VISIBLE);
              } else {
                view.setVisibility(View.GONE);
              }
              
              return true;
            }
          }
          
          return handled;
        }
      };
      
      // The binder is set before the adapter is attached, so the first bind already goes through
      // it.
      adapter.setViewBinder(viewBinder);    
      setListAdapter(adapter);
    }
    
    // Runs on every call, so showList also refreshes an existing list.
    getLoaderManager().restartLoader(0, null, this);
  }
    
  protected void onSessionConnected(SessionService session) {
    super.onSessionConnected(session);
    // Synchronization only runs for an authenticated session and its result is only logged; the
    // list is loaded either way.
    if (session.isAuthenticated()) {
      session.getAssetCache().synchronize(new Consumer<Boolean>() {
        @Override
        public void accept(Boolean withChanges) {
          if (withChanges) Log.d("FL", "Completed sync with changes");
          else Log.d("FL", "Completed sync without changes");
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable error) {
          Log.e("FL", "Synchronization failed");
        }
      });
    }
    showList();
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The view binder's indexes and the reads of column 1 rely on this order: 0 _id, 1 assetid, 2
    // title, 3 thumbnailUrl, 4 dateModified, 5 contentType, 6 cached; the cursor adapter needs the
    // _id column.
    final String[] projection = {
      "_id",
      "assetid",
      "title",
      "thumbnailUrl",
      "dateModified",
      "contentType",
      "cached"
    };

    // assets
    String selection = String.format("%s = 'File'", "type");
    // Stays null when there are no keywords, giving a query with the type clause alone.
    String[] selectionArgs = null;
    
    // filter
    String keywords = searchField.getText().toString();
    if (!Util.isEmpty(keywords)) {
      selection += " and (";
      
      // Splits on runs of spaces, so "  q3   report " becomes ["q3", "report"] and yields "type =
      // 'File' and (title like ? or title like ?)" with args "%q3%" and "%report%"; one matching
      // word is enough.
      String[] arr = keywords.trim().split(" +");
      selectionArgs = new String[arr.length];
      selection += "title";
      selection += " like ?";
      // A string of only spaces that passes the empty check splits to one empty word, whose
      // pattern "%%" matches every title.
      selectionArgs[0] = "%" + arr[0] + "%";
      
      for (int i = 1; i < arr.length; i++) {
        selection += " or ";
        selection += "title";
        selection += " like ?";
        selectionArgs[i] = "%" + arr[i] + "%";
      }
      
      selection += ")";
    }
    
    // Rows come from the assets content uri, newest dateModified first.
    CursorLoader cursorLoader = new CursorLoader(
      getActivity(), Contract.Assets.CONTENT_URI,
      projection, selection, selectionArgs, "dateModified DESC");
    
    return cursorLoader;
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor data){
    // swapCursor, unlike changeCursor, does not close the old cursor and leaves that to the
    // loader.
    adapter.swapCursor(data);
  }

  public void onLoaderReset(Loader<Cursor> loader){
    // Drops the adapter's reference before the loader closes the cursor.
    adapter.swapCursor(null);
  }

  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    SimpleCursorAdapter adapter = (SimpleCursorAdapter) l.getAdapter();    
    Cursor c = adapter.getCursor();
    // The tapped row's asset id is read from column 1.
    c.moveToPosition(position);
    
    String assetid = c.getString(1);
    
    Activity act = getActivity();
    // Only a MainActivity host can open documents; any other host ignores the tap.
    if (act != null && act instanceof MainActivity) {
      MainActivity a = (MainActivity) act;
      a.openDocument(assetid);
    }
  }
}
