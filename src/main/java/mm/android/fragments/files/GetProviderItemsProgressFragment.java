/*
 * Fetches one folder listing from a cloud provider without a view of its own, then removes itself.
 * Once the session is bound, it connects to the provider named in its arguments and asks for the
 * item id with the optional query. It passes the result, along with its arguments, to the
 * MainActivity host so the panel can match it to the list that asked. Any failure removes it and
 * shows an error alert.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import mc.android.Consumer;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.ItemList;
import mc.android.cloud.ItemRequest;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.BaseFragment;

public class GetProviderItemsProgressFragment extends BaseFragment {
  
  public static GetProviderItemsProgressFragment newInstance(Bundle args) {
    GetProviderItemsProgressFragment f = new GetProviderItemsProgressFragment();
    f.setArguments(args);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained so the fragment survives configuration changes while the provider request is
    // pending.
    setRetainInstance(true);
  }
  
  @Override
  public void onSessionConnected(SessionService session) {
    super.onSessionConnected(session);
    
    final Consumer<Throwable> failure = new Consumer<Throwable>() {
      public void accept(Throwable error) {
        remove();
        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
      } 
    };
    
    String providerId = getArguments().getString("providerId");
    // Item id and query both come from the requesting list's arguments, and the query may be
    // absent.
    final ItemRequest request = new ItemRequest(getArguments().getString("itemId"));
    request.query = getArguments().getString("query");
    
    session.getCloudProviderManager().connectToProvider(providerId, 
      new Consumer<CloudProviderSession>() {
      public void accept(CloudProviderSession providerSession) {
        providerSession.getItems(request, new Consumer<ItemList>() {
          public void accept(ItemList itemList) {
            remove();
            
            Activity act = getActivity();
            if (act != null && act instanceof MainActivity) {
              MainActivity a = (MainActivity) act;
              // The arguments go back unchanged because the panel compares them with the listing
              // fragment's own to pick the target.
              a.showCloudProviderItems(getArguments(), itemList);
            }
          }
        }, failure);
      }
    }, failure);
  }
  
  public void remove() {
    FragmentManager fm = getFragmentManager();
    // Removes itself through the manager it was added to.
    fm.beginTransaction().remove(this).commit();
  }
}
