package mc.android.util;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Pattern;

public class Util {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A dot and a final part of at least two letters are required, so "a@localhost" fails.
     */
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /** A room id is a user name: it goes into URL paths as it is. */
    private static final Pattern ROOM_ID = Pattern.compile("[A-Za-z0-9._-]{3,32}");
    private static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isValidEmailAddress(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /**
     * 3 to 32 letters, digits, dots, underscores or hyphens. With no slash allowed, the id stays
     * one path segment.
     */
    public static boolean isValidRoomID(String s) {
        return s != null && ROOM_ID.matcher(s).matches();
    }

    public static boolean isValidPassword(String s) {
        return s != null && s.length() >= MIN_PASSWORD_LENGTH;
    }

    /** Letters and digits only, between min and max characters long. */
    public static String randomString(int min, int max) {
        // min and max are both inclusive: (4, 6) gives 4, 5 or 6 characters. max below min throws.
        int length = min + RANDOM.nextInt(max - min + 1);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /** The X-APPTKN header: a WSSE UsernameToken of the application's key and secret. */
    public static String getApplicationToken(String appKey, String appSecret) {
        return getUsernameToken(appKey, appSecret);
    }

    /**
     * The X-WSSE header: UsernameToken Username="u", PasswordDigest="d", Nonce="n", Created="c",
     * where d is Base64(SHA-1(nonce bytes + created + secret)) and n is Base64 of the nonce bytes.
     */
    public static String getUsernameToken(String username, String secret) {
        byte[] nonce = new byte[16];
        // A fresh nonce and the current second make each header differ.
        RANDOM.nextBytes(nonce);
        String created = DateParser.getIsoDateNoMillis(new Date());
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(UTF8));
            // The digest covers nonce, created and secret in that order. Reordering changes every
            // digest.
            sha1.update(secret.getBytes(UTF8));
            String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
            return String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
                    username, digest, Base64.encodeToString(nonce, Base64.NO_WRAP), created);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON object in the text, or an empty one where the text holds none. */
    public static JSONObject getJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** Percent-encodes each segment of a path, keeping its slashes. */
    public static String escapeURIPathParam(String path) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty segments, so leading, trailing and double slashes stay: "/a b/"
        // gives "/a%20b/".
        String[] segments = path.split("/", -1);
        try {
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    sb.append('/');
                }
                // URLEncoder writes a space as "+", but paths need "%20". A literal "+" is already
                // "%2B", so the replace leaves it alone.
                sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** True when both bundles hold the same keys with equal values, or both are null. */
    public static boolean equalBundles(Bundle a, Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        // The key sets are compared first, so a key missing from b is not mistaken for a null
        // value.
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // Values are compared with equals, so arrays held in the bundles compare by identity.
            if (va == null ? vb != null : !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }
}
