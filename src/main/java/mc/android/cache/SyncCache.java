/*
 * Tracks each module's sync progress in a content provider row, addressed by the module name and
 * reached through the session's content resolver. getSyncTimestamp starts a sync. It returns the
 * last stored timestamp and marks the row INPROCESS, inserting the row on first use.
 * setSyncTimestamp then stores the new timestamp and marks the row COMPLETED. didFailWithError
 * marks it COMPLETED without changing the timestamp. getSyncInfo reads the row back as a SyncInfo.
 */
package mc.android.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import mc.android.providers.Contract;
import mc.android.services.SessionService;

public class SyncCache {
    protected SessionService session;
    private String moduleName;

    public SyncCache(SessionService session, String moduleName) {
        this.session = session;
        this.moduleName = moduleName;
    }

    public SessionService getSession() {
        return session;
    }

    public void setSession(SessionService session) {
        this.session = session;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public SyncInfo getSyncInfo() {

        SyncInfo rv;

        Uri uri = Contract.Sync.buildSyncUri(getModuleName());

        // The projection's column order fixes the indexes read below: 0 is state, 1 is syncDate
        // and 2 is timestamp.
        Cursor cursor = getSession().getContentResolver().query(uri,
                new String[]{
                        "state",
                        "syncDate",
                        "timestamp"
                },
                null,
                null,
                null
        );

        cursor.moveToFirst();

        // An empty cursor means the module has no sync row, so a NEVER state with date 0 and an
        // empty timestamp is returned instead.
        if(!cursor.isAfterLast()) {
            // fromString yields null for state text that matches no constant, so the returned
            // state can be null.
            rv = new SyncInfo(SyncState.fromString(cursor.getString(0)), cursor.getLong(1), cursor.getString(2));
        } else {
            rv = new SyncInfo(SyncState.NEVER, 0, "");
        }

        cursor.close();
        return rv;
    }

    public String getSyncTimestamp() {

        String rv = "";

        Uri uri = Contract.Sync.buildSyncUri(getModuleName());

        Cursor cursor = getSession().getContentResolver().query(uri,
                new String[] {
                        "timestamp"
                },
                null,
                null,
                null
                );

        cursor.moveToFirst();
        // A row exists: its timestamp is returned, and the row is flagged INPROCESS with the
        // current time in epoch milliseconds.
        if (!cursor.isAfterLast()) {
            rv = cursor.getString(0);
            ContentValues values = new ContentValues();
            values.put("state", SyncState.INPROCESS.toString());
            values.put("syncDate", new Date().getTime());
            getSession().getContentResolver().update(uri, values, null, null);
        } else {
            // No row exists yet: one is inserted for this module with an empty timestamp. The
            // caller receives an empty string, and the row is in place for setSyncTimestamp to
            // update.
            ContentValues values = new ContentValues();
            values.put("timestamp", "");
            values.put("syncDate", new Date().getTime());
            values.put("state", SyncState.INPROCESS.toString());
            values.put("type", getModuleName());
            getSession().getContentResolver().insert(Contract.Sync.CONTENT_URI, values);
        }
        cursor.close();

        return rv;
    }

    public void setSyncTimestamp(String timestamp) {

        Uri uri = Contract.Sync.buildSyncUri(getModuleName());
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        // Marks the sync finished and records the timestamp that the next getSyncTimestamp call
        // hands back.
        values.put("state", SyncState.COMPLETED.toString());
        values.put("type", getModuleName());
        getSession().getContentResolver().update(uri, values, null, null);
    }

    public void didFailWithError(String title, String message) {
        Uri uri = Contract.Sync.buildSyncUri(getModuleName());
        ContentValues values = new ContentValues();
        // Title and message are not stored; only the state is set, so the row no longer reads
        // INPROCESS.
        values.put("state", SyncState.COMPLETED.toString());
        getSession().getContentResolver().update(uri, values, null, null);
    }
}
