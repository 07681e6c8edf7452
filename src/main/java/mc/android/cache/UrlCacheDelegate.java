package mc.android.cache;

/**
 * Callbacks from the url cache
 */
public interface UrlCacheDelegate {
    /**
     * The byte count passed on for each progress event from the download.
     */
    void gotProgress(int bytesTransferred);
    void gotResource(String url, String filePath);
    void failed(String title, String message, int responseCode);
}
