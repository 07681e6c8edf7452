/*
 * Imports a file from a cloud provider into the local asset store and opens it. It connects to the
 * provider, asks for the item's download information, builds a new asset from it and has the asset
 * cache create that asset. The three steps run as nested callbacks and share one failure handler,
 * which removes the fragment and shows an error alert. On success it removes itself and asks the
 * MainActivity host to open the created asset.
 */
package mm.android.fragments.files;

import android.app.Activity;
import android.os.Bundle;

import mc.android.Consumer;
import mc.android.LifecycleState;
import mc.android.assets.Asset;
import mc.android.cloud.CloudProviderSession;
import mc.android.cloud.DownloadInfo;
import mc.android.cloud.Item;
import mc.android.services.SessionService;

import mm.android.R;
import mm.android.activities.MainActivity;
import mm.android.fragments.ProgressFragment;

public class ImportFileProgressFragment extends ProgressFragment {
  
  public static ImportFileProgressFragment newInstance(Bundle args) {
    ImportFileProgressFragment f = new ImportFileProgressFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  protected void onSessionConnected(SessionService session) {
    super.onSessionConnected(session);
    
    String providerId = getArguments().getString("providerId");
    // The item arrives as a Serializable in the arguments.
    final Item item = (Item) getArguments().getSerializable("item");
    
    final Consumer<Throwable> failure = new Consumer<Throwable>() {
      public void accept(Throwable error) {
        remove();
        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
      } 
    };
    
    session.getCloudProviderManager().connectToProvider(providerId, 
      new Consumer<CloudProviderSession>() {
        @Override
        public void accept(final CloudProviderSession providerSession) {
          providerSession.getDownloadInfo(item, new Consumer<DownloadInfo>() {
            @Override
            public void accept(final DownloadInfo info) {
              Asset asset = new Asset();
              // The asset starts in the CREATED state with the provider's download url and token,
              // so fetching the content is left to the asset cache; the item's title serves as
              // both title and file name.
              asset.state = LifecycleState.CREATED;
              asset.title = item.title;
              asset.contentType = info.contentType;
              asset.importUrl = info.downloadUrl;
              asset.importToken = info.token;
              asset.filename = item.title;
              
              session.getAssetCache().createAsset(asset,
                new Consumer<Asset>() {
                  @Override
                  public void accept(Asset created) {
                    remove();
                    
                    Activity act = getActivity();
                    if (act != null && act instanceof MainActivity) {
                      MainActivity a = (MainActivity) act;
                      // Opens the id of the asset returned by the cache, not the one built here.
                      a.openDocument(created.id);
                    }
                  }
              }, failure);
            }
          },failure);
        }
      }, failure);
    
    // The import event has no condition and is sent whether or not the import later succeeds.
    sendEvent("Documents", "Import");
  }
}
