/*
 * Keeps the list of cloud connectors and stores connected accounts as rows of a content provider,
 * reached through the session service's content resolver. Each create, read, update and delete
 * method converts between CloudProvider objects and rows, notifies observers after a write, and
 * reports through a success or an error callback instead of returning or throwing. Opening a
 * session chains a lookup of the stored account with the connector whose type matches it. The
 * content types passed in at construction are kept for case-insensitive matching.
 */
package mc.android.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.cloud.box.BoxConnector;
import mc.android.cloud.dropbox.DropboxConnector;
import mc.android.cloud.gdrive.GDriveConnector;
import mc.android.cloud.onedrive.OneDriveConnector;
import mc.android.providers.Contract;
import mc.android.services.SessionService;

public class CloudProviderManager {
    private SessionService sessionService;
    private ArrayList<String> contentTypes;

    private ArrayList<CloudConnector> connectors;

    public CloudProviderManager(SessionService sessionService, ArrayList<String> contentTypes){
        this.sessionService = sessionService;
        this.contentTypes = contentTypes;

        // One connector per imported service, each built with this manager so it can reach the
        // session service; getConnectorByType searches this list in insertion order.
        this.connectors = new ArrayList<CloudConnector>();
        this.connectors.add(new BoxConnector(this));
        this.connectors.add(new DropboxConnector(this));
        this.connectors.add(new GDriveConnector(this));
        this.connectors.add(new OneDriveConnector(this));

    }

    public SessionService getSessionService(){
        return this.sessionService;
    }
    /**
     * Linear search that returns the first connector whose type field equals the given one, or
     * null when none matches.
     */
    public CloudConnector getConnectorByType(CloudProviderType type){
        CloudConnector result = null;
        for(CloudConnector connector : connectors){
            if(connector.type == type) {
                result = connector;
                break;
            }
        }
        return result;
    }

    public ArrayList<CloudConnector> getConnectors(){
        return this.connectors;
    }

    /**
     * Builds the row for insert and update; providerId is left out because it is the row id
     * carried in the URI. A missing expiry is stored as 0, and the readers below turn 0 back into
     * null, so null survives the round trip.
     */
    private ContentValues getContentValues(CloudProvider item){
        ContentValues cv = new ContentValues();

        cv.put("type", item.type.toString());
        cv.put("accessToken", item.accessToken);
        cv.put("refreshToken", item.refreshToken);
        cv.put("expiresAt", item.expiresAt != null ? item.expiresAt.getTime() : 0L);
        cv.put("label", item.label);

        return cv;
    }

    public void createProvider(CloudProvider item, Consumer<CloudProvider> onSuccess, Consumer<Throwable> onError){
        try {
            // The insert returns the new row's URI, from which the row id is taken; any exception,
            // including one thrown inside onSuccess, is passed to onError.
            Uri currentUri = this.sessionService.getContentResolver().insert(Contract.Providers.CONTENT_URI, getContentValues(item));
            this.sessionService.getContentResolver().notifyChange(currentUri, null);
            item.providerId = Contract.Providers.getProviderId(currentUri);
            onSuccess.accept(item);

        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    public void updateProvider(CloudProvider item, Consumer<CloudProvider> onSuccess, Consumer<Throwable> onError){
        try {
            // The update targets the single row addressed by the provider's id, so providerId must
            // already be set, as createProvider or getProvider leaves it.
            Uri currentUri = Contract.Providers.buildProviderUri(item.providerId);
            this.sessionService.getContentResolver().update(currentUri, getContentValues(item), null, null);
            this.sessionService.getContentResolver().notifyChange(currentUri, null);

            onSuccess.accept(item);
        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    public void deleteProvider(String id, Consumer<Integer> onSuccess, Consumer<Throwable> onError){
        try {
            // Deletes by matching _id, and observers of the whole table are notified afterwards.
            this.sessionService.getContentResolver().delete(Contract.Providers.CONTENT_URI,
                    "_id = ?", new String[]{id});
            this.sessionService.getContentResolver().notifyChange(Contract.Providers.CONTENT_URI, null);

            onSuccess.accept(0);
        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    public void getProvider(String id, Consumer<CloudProvider> onSuccess, Consumer<Throwable> onError){
        try {
            Uri currentUri = Contract.Providers.buildProviderUri(id);
            // This column order fixes the indices read below: 0 id, 1 type, 2 access token, 3
            // refresh token, 4 label, 5 expiry in milliseconds.
            String[] projection = new String[]{
                    "_id",
                    "type",
                    "accessToken",
                    "refreshToken",
                    "label",
                    "expiresAt",
            };
            Cursor cur = this.sessionService.getContentResolver().query(currentUri, projection,
                    null, null, null);
            cur.moveToFirst();
            // An empty result means no row has that id, which is reported as a ServiceException
            // with HTTP 404.
            if (!cur.isAfterLast()) {
                CloudProvider item = new CloudProvider();
                item.providerId = cur.getString(0);
                item.type = CloudProviderType.fromString(cur.getString(1));
                item.accessToken = cur.getString(2);
                item.refreshToken = cur.getString(3);
                item.label = cur.getString(4);
                // An expiry of 0 means none, so it becomes null; any other value is read as
                // milliseconds since the epoch.
                item.expiresAt = cur.getLong(5) == 0 ? null : new Date(cur.getLong(5));
                cur.close();
                onSuccess.accept(item);
            } else {
                cur.close();
                onError.accept(new ServiceException(HttpURLConnection.HTTP_NOT_FOUND, "not found"));
            }
        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    public void getProviders(Consumer<Collection<CloudProvider>> onSuccess, Consumer<Throwable> onError){
        try {
            ArrayList<CloudProvider> items = new ArrayList<CloudProvider>();

            String[] projection = new String[]{
                    "_id",
                    "type",
                    "accessToken",
                    "refreshToken",
                    "label",
                    "expiresAt",
            };
            // Rows come sorted by type; an empty table yields an empty list passed to onSuccess.
            Cursor cur = this.sessionService.getContentResolver().query(Contract.Providers.CONTENT_URI, projection,
                    null, null, "type ASC");

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                CloudProvider item = new CloudProvider();
                item.providerId = cur.getString(0);
                item.type = CloudProviderType.fromString(cur.getString(1));
                item.accessToken = cur.getString(2);
                item.refreshToken = cur.getString(3);
                item.label = cur.getString(4);
                item.expiresAt = cur.getLong(5) == 0 ? null : new Date(cur.getLong(5));
                items.add(item);
                cur.moveToNext();
            }
            cur.close();
            onSuccess.accept(items);
        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    public void connectToProvider(String id, final Consumer<CloudProviderSession> onSuccess,
                                  final Consumer<Throwable> onError){
        try {
            // Not-found and query failures go straight to onError through getProvider; on success
            // the stored type picks the connector that opens the session.
            this.getProvider(id, new Consumer<CloudProvider>() {
                @Override
                public void accept(CloudProvider item) {
                    CloudConnector con = getConnectorByType(item.type);
                    con.connectToProvider(item, onSuccess, onError);
                }
            }, onError);
        } catch (Exception ex){
            onError.accept(ex);
        }
    }

    /**
     * Case-insensitive membership test against the content types given to the constructor; for
     * example "Image/JPEG" matches "image/jpeg".
     */
    public boolean isMatchingType(String contentType){
        boolean isFound = false;
        for(String type : this.contentTypes){
            if(type.equalsIgnoreCase(contentType)){
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    public ArrayList<String> getContentTypes(){
        return this.contentTypes;
    }
}
