/*
 * Keeps a file cache of downloaded resources in a private app directory, with one file per key
 * named by the key's MD5 hex hash. getResource starts at most one download per url at a time. It
 * sends that download's progress, result or failure to every delegate that asked, through the
 * requests map, which is cleared for the url once it finishes. The store methods write bytes or
 * streams directly. They first trim the oldest-modified files so the directory total stays within
 * diskCapacity, and cacheSize holds the last measured total. UrlCacheFactory.getCache keeps one
 * instance per id.
 */
package mc.android.cache;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.Future;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import mc.android.Consumer;
import mc.android.R;
import mc.android.services.SessionService;
import mc.android.util.Util;

/**
 * Cache data and files
 */
public class UrlCache implements Comparator<File> {
    public static final String ASSETS = "assets";

    private static final String TAG = UrlCache.class.getName();

    
    /**
     * Upper bound in bytes on the total size of the files in dataPath. The constructor sets it to
     * UrlCacheFactory.DISK_CAPACITY, which is 300 MB.
     */
    private int diskCapacity;
    
    /**
     * Last total measured by size(), lowered during trimming as files are deleted. It is not
     * raised when a file is written.
     */
    private int cacheSize;
    
    private String name;
    
    private String dataPath;
    
    private SessionService session;
    
    /**
     * Maps each url with a download in flight to the delegates waiting on it. An entry exists only
     * from the start of a download until its success or failure callback.
     */
    private HashMap<String, CopyOnWriteArrayList<UrlCacheDelegate>> requests;

    public UrlCache(String url, SessionService session) {
        this.session = session;
    
        requests = new HashMap<String, CopyOnWriteArrayList<UrlCacheDelegate>>();
        // The cache id becomes a subdirectory of the private MMCache directory, and that
        // subdirectory is created here if absent.
        String relativePath = String.format("%s",url);
        File cacheDir = this.session.getDir("MMCache",Context.MODE_PRIVATE);
        String path = cacheDir.getPath();
        this.setDataPath(path + File.separator + relativePath);
        UrlCacheFactory.createDirectory(getDataPath());
        this.setDiskCapacity(UrlCacheFactory.DISK_CAPACITY);
        this.setName(url);
    }

    /**
     * Results go to the delegate, not the return value. A file already cached is reported
     * synchronously and null is returned. The Future is returned only by the call that starts a
     * download. An empty url returns null without calling the delegate.
     */
    public Future<File> getResource(String url, UrlCacheDelegate delegate) {
        Future<File> asset = null;
        if (Util.isEmpty(url)) {
            return null;
        }

        final CopyOnWriteArrayList<UrlCacheDelegate> delegates = requests.get(url);
        final String filePath = filePathFromUrl(url);

        if (UrlCacheFactory.fileExistsAtPath(filePath)) {
            if (delegate != null) {
                delegate.gotResource(url, filePath);
            }
        } else {
            // No download is pending for this url. The delegate list is registered before the
            // download starts, so the callbacks and any repeat calls find it in requests.
            if (delegates == null) {
                CopyOnWriteArrayList<UrlCacheDelegate> newDelegates = new CopyOnWriteArrayList<UrlCacheDelegate>();
                if (delegate != null) {
                    newDelegates.add(delegate);
                }
                requests.put(url, newDelegates);
                try {
                    asset = session.getAssetManager().download(url, new File(filePath), new Consumer<Integer>() {
                        @Override
                        public void accept(final Integer bytesWritten) {
                            didGetProgress(url, bytesWritten);            
                        }
                    }, new Consumer<File>() {
                        @Override
                        public void accept(final File file) {
                            didGetResource(url, filePath);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            didFailWithError(url, session.getString(R.string.server_error), session.getString(R.string.generic_server_error), HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    });
                } catch(Exception e) {
                    // A failure thrown while starting the download is reported the same way as an
                    // asynchronous one: the delegates are notified and the entry is removed.
                    didFailWithError(url, session.getString(R.string.server_error), session.getString(R.string.generic_server_error), HttpURLConnection.HTTP_BAD_REQUEST);
                }

            } else if (delegate != null) {
                delegates.add(delegate);
            }
        }
        return asset;
    }

    /**
     * Forwards progress to every waiting delegate. The entry stays in place, so later progress and
     * the final callback still reach them.
     */
    public void didGetProgress(String url, int bytesTransfered) {
        for (UrlCacheDelegate d : requests.get(url)) {
            d.gotProgress(bytesTransfered);
        }
    }

    /**
     * Each delegate call has its own try, so one delegate throwing does not stop the rest. The
     * entry is then removed, so a later request for a missing file starts a fresh download.
     */
    public synchronized void didGetResource(String url, String filePath) {
        for (UrlCacheDelegate d : requests.get(url)) {
            try {
                d.gotResource(url, filePath);
            } catch(Exception ex) {
                Log.e(TAG, "A delegate method failed", ex);
            }
        }
        requests.remove(url);
    }

    public void didFailWithError(String url, String title, String message, int responseCode) {

        // Returns early when no downloads are pending at all.
        if(requests == null)
            return;

        if(requests.size() < 1)
            return;

        for (UrlCacheDelegate d : requests.get(url)) {
            try {
                d.failed(title, message, responseCode);
            } catch(Exception ex) {
                Log.e(TAG, "A delegate method failed", ex);
            }
        }
        requests.remove(url);
    }

    /**
     * Reads the whole cached file into memory. Returns null when the file is missing or when
     * reading throws.
     */
    public byte[] getResource(String url) {
        String filePath = filePathFromUrl(url);
        byte []data = null;
        if(UrlCacheFactory.fileExistsAtPath(filePath)) {
            try {
                data = UrlCacheFactory.fileAtPathToByteArray(filePath);
                if(data == null) {
                    return null;
                }
                String message = String.format("Retrieved %s from cache, %s bytes",url, String.valueOf(data.length));
                Log.d(TAG,message);
                return data;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void deleteResource(String url) {
        String filePath = filePathFromUrl(url);
        if(UrlCacheFactory.fileExistsAtPath(filePath)) {
            UrlCacheFactory.deleteFileOrDirectory(filePath);

        }
    }

    public boolean containsResourceByUrl(String url) {
        String filePath = filePathFromUrl(url);
        return UrlCacheFactory.fileExistsAtPath(filePath);
    }

    /**
     * Moves the file to the new url's hashed name, so it is found under that url afterwards.
     */
    public void renameResource(String url, String newUrl) {
        String filePath = filePathFromUrl(url);
        String newFilePath = filePathFromUrl(newUrl);
        UrlCacheFactory.renameFile(filePath,newFilePath);
    }

    /**
     * Writes the stream under the hashed id, replacing any old file, after trimming so the new
     * data fits. Returns null when nothing is stored: no room, or the stream failed.
     */
    public String storeStream(String id, InputStream is) {
        // The file is named from the id's hash exactly as for urls, so getResource(id) and
        // containsResourceByUrl(id) find it later.
        String filePath = filePathFromUrl(id);
        if(UrlCacheFactory.fileExistsAtPath(filePath)) {
            boolean resultDelete = UrlCacheFactory.deleteFileOrDirectory(filePath);

            if(!resultDelete) {
                Log.e(TAG, "Cannot delete saved file.");
            }
        }

        int size = 0;
        try {
            // Size comes from available(), the count of bytes readable without blocking. When that
            // is 0 or throws, the method logs it and carries on, with 0 used in the capacity
            // checks.
            size = is.available();
        } catch (IOException e) {
        }

        if(size == 0) {
            Log.e(TAG, "Cannot get stream size.");
        }


        // Example: capacity is 300 MB, the directory holds 290 MB and size is 20 MB. Since 290 +
        // 20 exceeds 300, files are trimmed until at most 280 MB remain.
        if(this.size() + size > getDiskCapacity()) {
            trimDiskCacheFilesToMaxSize(getDiskCapacity() - size);
        }

        // Still over capacity after trimming, so no file is written.
        if (getCacheSize() + size > getDiskCapacity()) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // Copies in 100 KB chunks until read returns 0 or -1.
            byte[] bytes = new byte[102400];
            int count;

            while((count = is.read(bytes)) > 0) {
                fos.write(bytes, 0, count);
            }
        } catch (FileNotFoundException ex) {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException ex) {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            // A stream that fails partway leaves no truncated file behind.
            UrlCacheFactory.deleteFileOrDirectory(filePath);
            return null;
        } finally {
            // Closes the stream on every path, including after a catch has already closed it.
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return filePath;
    }

    public void storeResource(String url, byte[] data) {
        // Null or empty data is logged and nothing is stored.
        if (data == null || data.length == 0) {
            Log.w(TAG, "Data for storing in cache is empty.");
            return;
        }

        String filePath = filePathFromUrl(url);

        if(UrlCacheFactory.fileExistsAtPath(filePath)) {
            boolean resultDelete = UrlCacheFactory.deleteFileOrDirectory(filePath);

            if(!resultDelete) {
                Log.e(TAG, "Can not delete saved file.");
            }
        }

        // Same check as in storeStream: the trim target leaves room for exactly data.length bytes.
        if(this.size() + data.length > getDiskCapacity()) {
            trimDiskCacheFilesToMaxSize(getDiskCapacity() - data.length);
        }

        // cacheSize now holds the total left after any trimming. If even that cannot take the
        // data, nothing is written.
        if (getCacheSize() + data.length > getDiskCapacity()) {
            String message = String.format("Cache is not big enough to hold %s of size %s",url, String.valueOf(data.length));
            Log.w(TAG, message);
            return;
        }

        boolean isDataSaved = false;
        try {
            UrlCacheFactory.createFileAtPath(filePath, data);
            isDataSaved = true;
        }catch(Exception ex) {
            Log.e(TAG, "Error while saveing data to file.", ex);
        }finally {
            // If the write threw, any partial file is deleted.
            if(!isDataSaved) {
                UrlCacheFactory.deleteFileOrDirectory(filePath);
            }
        }

        String message = String.format("Stored %s in cache, cache size=%s, fp=%s",url, String.valueOf(getCacheSize()),filePath);
        Log.d(TAG,message);
    }

    /**
     * Deletes the cache directory with every file in it, then recreates it empty. Pending entries
     * in requests are left as they are.
     */
    public void clearCache() {
        boolean resultDelete = UrlCacheFactory.deleteFileOrDirectory(getDataPath());

        if(!resultDelete) {
            Log.e(TAG, "Can not delete cache directory.");
        }

        boolean resultCreate = UrlCacheFactory.createDirectory(getDataPath());

        if(!resultCreate) {
            Log.e(TAG, "Can not create cache directory.");
        }
    }

    /**
     * Each key maps to dataPath plus its 32-character MD5 hex string, so any key, even one
     * containing separators, gives a flat file name directly under dataPath.
     */
    public String filePathFromUrl(String url) {
        return getDataPath() + File.separator  + UrlCacheFactory.getMd5Hash(url);
    }

    private void trimDiskCacheFilesToMaxSize(int maxCacheSize) {
        // Clamps the target to the range 0 to diskCapacity. Example: capacity 300 MB and incoming
        // data of 400 MB give a target of -100 MB, clamped to 0, so every file is removed.
        int targetSize = Math.min(getDiskCapacity(), Math.max(0, maxCacheSize));

        // size() refreshes cacheSize from disk, and the loop below lowers it file by file.
        if(size() <= targetSize) {
            return;
        }

        File []dirContents =  new File(getDataPath()).listFiles();
        // Sorting is oldest-modified first, and files are removed from the start of the list, so
        // the oldest files go first.
        Arrays.sort(dirContents, this);

        ArrayList<File> files = new ArrayList<File>(Arrays.asList(dirContents.clone()));
        // Each deleted file's length is subtracted from cacheSize, so the loop condition follows
        // the remaining total without listing the directory again. The loop stops at the target or
        // when no files remain.
        while (getCacheSize() > targetSize && files.size() > 0) {
            File file = files.get(0);
            setCacheSize(getCacheSize() - (int)file.length());
            file.delete();
            files.remove(0);
        }

        Log.d(TAG, String.format("Trimmed cache to %s", getCacheSize()));
    }

    /**
     * Orders files by lastModified ascending and returns -1, 0 or 1.
     */
    private int dateModifiedSort(File f1, File f2) {
        int result = 0;
        if (f1.lastModified() < f2.lastModified()) {
            result = -1;
        } else if (f1.lastModified() > f2.lastModified()) {
            result = 1;
        }
        return result;
    }

    /**
     * Sums the lengths of the entries directly inside dataPath, stores the total in cacheSize and
     * returns it. It runs before each trim decision, so files written since the last measure are
     * counted.
     */
    private int size() {
        int totalSize = 0;
        File []dirContents =  new File(getDataPath()).listFiles();
        for (int i=0;i<dirContents.length;i++) {
            totalSize += dirContents[i].length();
        }
        setCacheSize(totalSize);
        Log.d(TAG, String.format("cache size is: %s", getCacheSize()));
        return getCacheSize();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public int getCacheSize() {
        return cacheSize;
    }


    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getDiskCapacity() {
        return diskCapacity;
    }

    public void setDiskCapacity(int diskCapacity) {
        this.diskCapacity = diskCapacity;
    }

    /**
     * Lets the cache pass itself to Arrays.sort as the file comparator during trimming.
     */
    @Override
    public int compare(File f1, File f2) {
        return dateModifiedSort(f1,f2);
    }

    public SessionService getSession() {
        return session;
    }
}
