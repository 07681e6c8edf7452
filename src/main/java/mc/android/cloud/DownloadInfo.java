/*
 * Data a session returns so a caller can fetch one item's content.
 */
package mc.android.cloud;

public class DownloadInfo {
    public String downloadUrl;
    public String token;
    public String contentType;
}
