/*
 * Holds one module's sync row as read by SyncCache.getSyncInfo: its state, the last sync start
 * time in epoch milliseconds, and the stored timestamp string.
 */
package mc.android.cache;

public class SyncInfo {
    private SyncState state;
    private long syncDate;
    private String timestamp;

    public SyncInfo(SyncState state, long date, String timestamp) {
        this.state = state;
        this.syncDate = date;
        this.timestamp = timestamp;
    }

    public SyncState getState() {
        return state;
    }

    public void setState(SyncState state) {
        this.state = state;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public String getSyncTimestamp() {
        return timestamp;
    }
}
