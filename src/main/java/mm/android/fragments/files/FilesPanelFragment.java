/*
 * Runs the file browsing flow inside a floating panel. It puts a FileListFragment in the
 * panel_content slot as the root and pushes account, sign-in and provider listing fragments on top
 * of it. It takes OAuth results and starts a headless provider creation fragment, and forwards
 * provider item listings to the child that asked for them. While registered, it watches the
 * "MM_USER_PREFS" preferences and returns to the root on any change.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mc.android.cloud.CloudProviderType;
import mc.android.cloud.ItemList;
import mc.android.services.SessionService;
import mc.android.util.Util;

import mm.android.R;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.ItemListFragment;
import mm.android.fragments.cloud.CloudAuthFragment;
import mm.android.fragments.signin.SigninPanelFragment;

public class FilesPanelFragment extends FloatingPanelFragment 
implements CloudAuthFragment.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
  private View fragView;
  
  static public FilesPanelFragment newInstance() {
    FilesPanelFragment f = new FilesPanelFragment();
    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    fragView = inflater.inflate(R.layout.fragment_floating_panel, container, false);
    
    // set the panel content
    ItemListFragment f = FileListFragment.newInstance();

    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    // The tag "panel_content" is what showCloudProviderItems later uses to find the visible child.
    ft.replace(R.id.panel_content, f, "panel_content");
    ft.commit();
    
    return fragView;
  }

  public void onSessionConnected(SessionService session) {
    super.onSessionConnected(session);
    
    // Registered when the session connects and removed in onDestroy through the same preferences
    // name, so both places must use the same name.
    SharedPreferences settings = session.getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
    settings.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onDestroy() {
    // Unregistering needs the session; if the session is already gone, the listener is not removed
    // here.
    if (getSession() != null) {
      SharedPreferences settings = getSession().getSharedPreferences("MM_USER_PREFS", Context.MODE_PRIVATE);
      settings.unregisterOnSharedPreferenceChangeListener(this);
    }
    super.onDestroy();
  }

  protected void addFile() {
    // Adding a file needs an account, so users who are not signed in are sent to sign in first.
    if (getSession().isAuthenticated()) {
      pushFragment(AccountListFragment.newInstance());
    }
    else {
      pushFragment(SigninPanelFragment.newInstance());
    }
  }

  @Override
  public void onOAuthError(CloudProviderType type, String message) {
    showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
  }

  @Override
  public void onOAuthSuccess(CloudProviderType type, String code) {
    Bundle args = new Bundle();
    // The provider type travels as its int form, together with the authorization code, to the
    // creation fragment.
    args.putInt("type", type.toInt());
    args.putString("code", code);
    
    CreateProviderProgressFragment f = CreateProviderProgressFragment.newInstance(args);
    FragmentManager fm = getActivity().getSupportFragmentManager();
    fm.beginTransaction().add(f, "CreateProviderProgressFragment").commit();
  }
  
  public void showCloudProviders() {
    // Clears the pushed fragments before showing the account list.
    this.popToRoot();
    pushFragment(AccountListFragment.newInstance(), false);
  }
  
  public void showCloudProviderItems(Bundle requestArgs, ItemList items) {
    Fragment f = getChildFragmentManager().findFragmentByTag("panel_content");
    // Delivers only when the visible child is a provider listing whose arguments equal the
    // request's, so a result for another folder or query is dropped.
    if (f != null && f instanceof ProviderFileListFragment && 
        Util.equalBundles(requestArgs, f.getArguments())) {
      
      ProviderFileListFragment pf = (ProviderFileListFragment) f;
      pf.showItems(items);
    }
  }
  
  public static int getProviderIconId(CloudProviderType type) {
    // Stays 0 for any provider type not listed below.
    int iconId = 0;
    
    switch(type) {
    case ONEDRIVE:
      iconId = R.drawable.ic_onedrive;
      break;
      
    case GDRIVE:
      iconId = R.drawable.ic_googledrive;
      break;
      
    case BOX:
      iconId = R.drawable.ic_box;
      break;
      
    case DROPBOX:
      iconId = R.drawable.ic_dropbox;
      break;      
    }
    
    return iconId;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {  
    // Any change to any key pops to root; if the fragment is detached there is no activity and the
    // change is ignored.
    Activity act = getActivity();
    if (act != null) {  
      act.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          popToRoot();
        } 
      });
    }
  }
}
