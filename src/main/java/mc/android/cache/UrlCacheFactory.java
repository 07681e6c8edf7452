package mc.android.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import mc.android.services.SessionService;
import mc.android.util.Util;

/**
 * Creates the url cache
 */
public class UrlCacheFactory {
    //300*1024*1024 = 300Mb 
    public final static int DISK_CAPACITY =300*1024*1024;
    
    private static final String TAG = UrlCacheFactory.class.getName();

    /**
     * Static, so all factories share one UrlCache per id and with it one request map.
     */
    private static HashMap<String, UrlCache> caches = new HashMap<String, UrlCache>();

    private SessionService session;

    public UrlCacheFactory(SessionService session) {
        this.session = session;
    }

    /**
     * Creates the cache and its directory the first time an id is used. The static map is
     * guarded by its own lock, which every factory shares.
     */
    public UrlCache getCache(String id) {
        synchronized (caches) {
            UrlCache result = caches.get(id);
            if (result == null) {
                result = new UrlCache(id, session);
                caches.put(id, result);
            }
            return result;
        }
    }

    public void deleteCache(String id) {
        synchronized (caches) {
            UrlCache cache = caches.get(id);
            if(cache != null) {
                caches.remove(id);
                deleteFileOrDirectory(cache.getDataPath());
            }
        }
    }

    // Delete a folder and all its content or a file at some path
    public static boolean deleteFileOrDirectory(String filePath) {
        if (!Util.isEmpty(filePath)) {
            File fileObject = new File(filePath);
            if (fileObject.exists()) {
                File[] files = fileObject.listFiles();

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            deleteFileOrDirectory(files[i].getPath());
                        } else {
                            files[i].delete();
                        }
                    }
                }
                return fileObject.delete();
            }
        }

        return true;
    }

    // Renames a file at some path
    public static boolean renameFile(String filePath, String newFilePath) {
        boolean result = false;

        File fileObject = new File(filePath);
        if (fileObject.exists()) {
            File newFileObject = new File(newFilePath);
            result = fileObject.renameTo(newFileObject);
        }

        return result;
    }

    // Creates a directory at some path if folder or file doesn't exists at that path
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // True when anything already exists at the path, even a plain file; otherwise tries to
        // create all missing parent directories.
        return dir.isFile() || dir.exists() || dir.mkdirs();
    }

     // Creates a file and writes data to it at some path
    public static synchronized boolean createFileAtPath(String filePath, byte[] data) {
        boolean result = false;

        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                fos.write(data);
            }
            finally {
                fos.close();
            }
            result = true;

        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Can not find file.", ex);
        } catch (IOException ex) {
            Log.e(TAG, "Can not write data to file.", ex);
        }

        return result;
    }

    // Determines if a file exists at some path
    public static boolean fileExistsAtPath(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    // Read data from a file at some path and returns it as byte array, or null when there is no file
    public static synchronized byte[] fileAtPathToByteArray(String filePath) {
        File file = new File(filePath);

        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Can not find file.", ex);
            return null;
        }

        long length = file.length();

        byte[] bytes = new byte[(int)length];

        try {
            int offset = 0;
            int numRead = 0;
            // Reads in a loop because one read may return fewer bytes than asked for.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Close the input stream and return bytes
            is.close();
        } catch (IOException ex) {
            Log.e(TAG, "Can not read file.", ex);
        }

        return bytes;

    }

    // Gets a hex represented md5 hash of some string
    public static String getMd5Hash(String s) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(s.getBytes());

            // Convert byte array into signum representation
            BigInteger number = new BigInteger(1, messageDigest);
            // Convert message digest into hex representation
            result = number.toString(16);
            // Add preceding zeros
            while (result.length() < 32) {
                result = "0" + result;
            }

        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }
}
