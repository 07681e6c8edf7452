/*
 * Lists the contents of one cloud provider folder, driven by its arguments: providerId, itemId,
 * title and an optional query. Each resume calls loadItems, which shows a waiting row and starts a
 * GetProviderItemsProgressFragment. The result travels through MainActivity and FilesPanelFragment
 * back into showItems. Tapping a folder pushes a new instance for that folder on the panel,
 * tapping a file asks MainActivity to import it, and the search field reloads the listing filtered
 * by its text.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import mc.android.cloud.Item;
import mc.android.cloud.ItemList;
import mc.android.util.Util;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ItemListFragment;

public class ProviderFileListFragment extends ItemListFragment {
  private View fragView;
  /**
   * Starts unfocusable and becomes editable only once showItems finds something to search or an
   * existing query.
   */
  private EditText searchField;
  
  static public ProviderFileListFragment newInstance(Bundle args) {
    ProviderFileListFragment f = new ProviderFileListFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so coming back to this listing fetches it again.
    loadItems();
  }
    
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    fragView = inflater.inflate(R.layout.fragment_provider_file_list, container, false);
    
    TextView title = (TextView) fragView.findViewById(R.id.panel_title);
    // The title argument names the folder or provider being shown.
    title.setText(getArguments().getString("title"));
    
    ImageButton button = (ImageButton) fragView.findViewById(R.id.panel_back_button);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Activity act = getActivity();
        if (act != null && act instanceof MainActivity) {
          MainActivity a = (MainActivity) act;
          // Delegates to the activity's back handling; under a host other than MainActivity the
          // button does nothing.
          a.onBackPressed();
        }
      }
    });
    
    // listen for search request
    searchField = (EditText) fragView.findViewById(R.id.field_search);
    searchField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search();
          return true;
        } else {
          return false;
        }
      }
    });
    
    // Typing is blocked until the first listing arrives; showItems decides when to allow it.
    searchField.setFocusable(false);
    
    return fragView;
  }

  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // While loading, the adapter holds a waiting string, which fails the Item check, so taps on it
    // do nothing.
    Object obj = getListAdapter().getItem(position);
    if (obj instanceof Item) {
      Item item = (Item) obj;
      
      // expand item
      if(item.isFolder) {
        // The copy keeps providerId and replaces itemId and title, so the child lists the tapped
        // folder; the copied query is reset by the child's loadItems, whose search field starts
        // empty.
        Bundle args = (Bundle) getArguments().clone();
        args.putString("itemId", item.itemId);
        args.putString("title", item.title);
        ProviderFileListFragment flist = newInstance(args);
        
        FilesPanelFragment parent = (FilesPanelFragment) getParentFragment();
        // The cast requires this list to live inside FilesPanelFragment.
        parent.pushFragment(flist);
      }
      // import item
      else {
        Activity act = getActivity();
        if (act != null && act instanceof MainActivity) {
          MainActivity a = (MainActivity) act;
          // Non-folder items are imported through the host activity with this listing's provider
          // id.
          a.importCloudItem(getArguments().getString("providerId"), item);
        }
      }
    }
  }

  public void showItems(ItemList items) {
    // Enables typing when the list has items or the field already holds text, so a search that
    // found nothing can still be edited; an empty folder with no query keeps the field locked.
    this.searchField.setFocusableInTouchMode(items.size() > 0 || this.searchField.getText().length() > 0);
    
    // Replaces the waiting adapter with one backed by the returned item list.
    ProviderItemAdapter adapter = new ProviderItemAdapter(getActivity(), items);
    setListAdapter(adapter);
  }

  public class ProviderItemAdapter extends ArrayAdapter<Item> {

    public ProviderItemAdapter(Context context, ArrayList<Item> items) {
       super(context, 0, items);
    }

    public View getView(int position, View conView, ViewGroup parent) {
       Item item = getItem(position);
       if (conView == null) {
          // Inflates a new row only when there is no recycled view; a reused row gets its icon and
          // label overwritten.
          conView = LayoutInflater.from(getContext()).inflate(
            R.layout.list_item_simple_with_icon, parent, false);
       }
       
       int iconId = getItemIconId(item);
       ImageView imageView = (ImageView) conView.findViewById(R.id.item_icon);
       imageView.setImageDrawable(getResources().getDrawable(iconId));
       
       TextView textView = (TextView) conView.findViewById(R.id.item_label);                        
       textView.setText(item.title);
       
       return conView;
    }
    
    private int getItemIconId(Item item) {
      // Folders get the folder icon, and files are matched case-insensitively by content type; an
      // unmatched type such as "text/plain" keeps the generic file icon.
      int iconId = R.drawable.ic_file;
      
      if (item.isFolder) {
        iconId = R.drawable.ic_folder;
      }
      else {
        if (item.contentType.equalsIgnoreCase("application/pdf")) {
          iconId = R.drawable.ic_pdf;
        }
        else if (item.contentType.equalsIgnoreCase("application/vnd.ms-powerpoint") ||
            item.contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
            item.contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow") ||
            item.contentType.equalsIgnoreCase("application/vnd.google-apps.presentation")) {
          iconId = R.drawable.ic_preso;
        }
        else if (item.contentType.equalsIgnoreCase("video/mpeg") ||
            item.contentType.equalsIgnoreCase("video/mp4") ||
            item.contentType.equalsIgnoreCase("video/avi") ||
            item.contentType.equalsIgnoreCase("video/quicktime")) {
          iconId = R.drawable.ic_video;
        }        
      }
      
      return iconId;
    }
  }
  
  private void loadItems() {
    Bundle args = getArguments();
    
    String keywords = searchField.getText().toString();
    if (Util.isEmpty(keywords)) {
      // Edits the fragment's own arguments; the request takes a copy of them, so in
      // showCloudProviderItems only the listing of the query now searched matches.
      args.remove("query");
    }
    else {          
      args.putString("query", keywords);
    }
    
    String[] items = {getString(R.string.please_wait)};
    // Shows a single waiting row until the listing arrives.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_simple, items);
    setListAdapter(adapter);
    
    // Added to the activity's manager rather than as a child of this list.
    GetProviderItemsProgressFragment f = GetProviderItemsProgressFragment.newInstance((Bundle) args.clone());
    FragmentManager fm = getActivity().getSupportFragmentManager();
    fm.beginTransaction().add(f, "GetProviderItemsProgressFragment").commit();
  }
  
  private void search() {
    InputMethodManager imm = (InputMethodManager) 
      getSession().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    searchField.clearFocus();
    // Reloading reads the field again, so the new keywords become the query argument.
    loadItems();
  }
}
