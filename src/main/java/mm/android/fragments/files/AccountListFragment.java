/*
 * Lists the provider accounts stored in the app's providers content provider and lets the user
 * open, add or delete them. showList builds the cursor adapter and view binder on its first call
 * and restarts loader 0 on every call; it runs from onResume and again when the session connects.
 * The loader callbacks feed the resulting cursor into that adapter. Row clicks and the add button
 * push new fragments onto the parent FilesPanelFragment. A swipe on a row reveals a delete button
 * that asks the session's provider manager to remove that account.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import mc.android.Consumer;
import mc.android.cloud.CloudProviderType;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;
import mm.android.util.ListSwipeListener;

/**
 * Presents provider accounts connected to this app.
 */
public class AccountListFragment extends ItemListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG = "AccountList";
	
	/**
	 * Root of the inflated layout; the button lookups in onCreateView run against it.
	 */
	private View fragView;
	/**
	 * Stays null until showList first runs and is then reused; the loader callbacks skip swapping
	 * the cursor while it is null.
	 */
	private SimpleCursorAdapter adapter;

	
	/**
	 * Arguments are set to an empty bundle, so getArguments never returns null for this fragment.
	 */
	public static AccountListFragment newInstance() {
		AccountListFragment f = new AccountListFragment();
		Bundle args = new Bundle(); 
		f.setArguments(args);
		return f;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Inflate the main fragment layout
		fragView = inflater.inflate(
				R.layout.fragment_account_list, container, false);
		
		//
		// Listen for button clicks
		//
		
		Button addButton = (Button)fragView.findViewById(R.id.button_add_account);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Assumes this fragment is hosted inside a FilesPanelFragment; any other parent
				// fails this cast with a ClassCastException.
				FilesPanelFragment f = (FilesPanelFragment)getParentFragment();
				f.pushFragment(ProviderListFragment.newInstance());
			}
		});
		
		ImageButton button = (ImageButton)fragView.findViewById(R.id.panel_back_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act != null && act instanceof MainActivity) {
	            	MainActivity ma = (MainActivity)act;
	            	ma.onBackPressed();
				}
			}
		});
		
		return fragView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Restarts the query on each resume, so the list picks up accounts added or removed while
		// the fragment was away.
		showList();
		
		// Allow items in the list view to be swiped to reveal
		// options such as 'delete'
		
		final ListView listView = getListView();
		
		ListSwipeListener touchListener = new ListSwipeListener(listView, 
				new ListSwipeListener.DismissCallbacks() {
			
			@Override
			public boolean canDismiss(int position) {
				// Every row can be swiped, whatever its contents.
				return true;
			}
			
			@Override
			public void onDismiss(ListSwipeListener listener, int position, final View buttonsView) {
				
				SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListView().getAdapter();
				Cursor c = adapter.getCursor();
				c.moveToPosition(position);
				// Column 0 is "_id" in the loader's projection, so the provider id is the row id
				// of the swiped account.
				final String providerId = c.getString(0);
				
				// Listen for delete button clicks
				Button deleteButton = (Button)buttonsView.findViewById(R.id.button_item_delete);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The panel is hidden before the delete call. When the call fails the row
						// remains and an error alert is shown.
						buttonsView.setVisibility(View.GONE);
						
						// Remove the provider from the app
						getSession().getCloudProviderManager().deleteProvider(
								providerId, new Consumer<Integer>() {
							
							@Override
							public void accept(Integer value) {
								// Do nothing
							}
						}, new Consumer<Throwable>() {
							
							@Override
							public void accept(Throwable value) {
								Activity act = getActivity();
								if (act != null && act instanceof MainActivity) {
									((MainActivity) act).showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
								}
							}
						});
					}
				});
			}
		});
		
		// The same swipe listener supplies both the touch listener and the scroll listener for the
		// list view.
		listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The order of this projection fixes the column indexes used elsewhere: 0 is the id, 1 is
		// the type and 2 is the label.
		String[] projection = {
			"_id", 
			"type", 
			"label"
		};
		// With no selection, every provider row is returned, sorted by type in ascending order.
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(), 
				Contract.Providers.CONTENT_URI, 
				projection, 
				null,
				null, 
				"type ASC"
		);

		return cursorLoader;
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (adapter != null) {
			// swapCursor does not close the old cursor, because the loader owns the cursors it
			// delivers.
			adapter.swapCursor(data);
		}
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// Drops the adapter's reference to a cursor that the loader is about to close.
			adapter.swapCursor(null);
		}
	}
	
	
	//
	// Session delegate methods
	//
	
	@Override
	public void onSessionConnected(SessionService session) {
		super.onSessionConnected(session);

		// Runs the query again once the session is available; if onResume already built the
		// adapter, it is reused and only the loader restarts.
		showList();
	}
	

	//
	// List item selection handler
	//
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        SimpleCursorAdapter adapter = (SimpleCursorAdapter)l.getAdapter();
        Cursor c = adapter.getCursor();
        // The clicked position is used as the cursor row; column 0 becomes "providerId" and column
        // 2, the label, becomes "title" for the file list.
        c.moveToPosition(position);
 
        // Display the folder / file contents of the selected provider
        Bundle args = new Bundle();
        args.putString("providerId", c.getString(0));
        args.putString("title", c.getString(2));
        ProviderFileListFragment flist = ProviderFileListFragment.newInstance(args);
        FilesPanelFragment parent = (FilesPanelFragment)getParentFragment();
		parent.pushFragment(flist);		
	}
	
	
	//
	// Internal Methods
	//
	
	private void showList() {
		// Guards against building the adapter and binder more than once per fragment instance.
		if (adapter == null) {
			final String[] uiBindFrom = {
				"type",
				"label"
			};
			
			adapter = new SimpleCursorAdapter(
					getActivity(), 
					R.layout.list_item_account, 
					null,
					uiBindFrom, 
					new int[] {
						R.id.item_icon,
						R.id.item_label,
					}, 
					0
			) {
				@Override
				public void bindView(View view, Context context, Cursor cursor) {
					super.bindView(view, context, cursor);
					// Rows are recycled by the list view, so each bind resets the row through
					// ListSwipeListener and a reused row does not keep a swiped-open state.
					ListSwipeListener.resetListItemView(view);
				}
			};
			
			SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                boolean handled = true;
					// columnIndex is the cursor column: 1 is "type", shown as an icon, and 2 is
					// "label", shown as text.
					switch (columnIndex) {
	                
	                	// Provider Icon
	                	case 1:
	                		// The stored type string is mapped to a CloudProviderType, which
	                		// FilesPanelFragment turns into a drawable id.
	                		CloudProviderType type = CloudProviderType.fromString(cursor.getString(1));
	                		int iconId = FilesPanelFragment.getProviderIconId(type);
	                		((ImageView)view).setImageDrawable(getResources().getDrawable(iconId));
	                		break;
	                	
	                	// Label
	                	case 2:
	                		String label = cursor.getString(2);
	                		((TextView)view).setText(label);
	                		break;
	                		
	                	default:
	                		// Returning false lets SimpleCursorAdapter apply its default binding
	                		// for any column not handled here.
	                		handled = false;
	                		break;
	                }
	                return handled;
	            }
			};
			
			adapter.setViewBinder(viewBinder);
			setListAdapter(adapter);
		}
		
		// Triggers the query which loads the cursor
		getLoaderManager().restartLoader(0, null, this);
	}
}
