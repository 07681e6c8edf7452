/*
 * Declares asynchronous asset operations: a paged listing driven by an AssetRequest, fetching one
 * asset, creating, updating and deleting assets, uploading a file, downloading to a local file,
 * and listing renditions. Results come through callback and failures through onError.
 */
package mc.android.assets;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.util.Collection;

import mc.android.Consumer;
import mc.android.ItemCollection;

public interface AssetManager {
	 
	public void getAssets(AssetRequest req, Consumer<ItemCollection<Asset>> callback, Consumer<Throwable> onError);

	public void getAsset(String assetId, Consumer<Asset> callback, Consumer<Throwable> onError);
	
	public void createAsset(Asset asset, Consumer<Asset> callback, Consumer<Throwable> onError);

	public void updateAsset(Asset asset, Consumer<Asset> callback, Consumer<Throwable> onError);

	public void deleteAsset(String assetId, Consumer<Integer> callback, Consumer<Throwable> onError);

	/**
	 * Upload takes only a progress consumer and an error consumer; it has no separate completion
	 * callback.
	 */
	public void uploadAsset( String assetId, File file, Consumer<Integer> progress, Consumer<Throwable> onError);

	/**
	 * Unlike the other methods, this one also returns a Future for the downloaded file, alongside
	 * its progress and completion callbacks.
	 */
	public Future<File> download(String path, File destinationFile, Consumer<Integer> progress, Consumer<File> callback, Consumer<Throwable> onError);

	public void getRenditions(String assetId, Consumer<Collection<Rendition>> callback, Consumer<Throwable> onError);
}
