package mc.android.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Contract {
    public static final String CONTENT_AUTHORITY = "mm.android";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_SYNC = "sync";
    private static final String PATH_PROVIDERS = "providers";
    private static final String PATH_ASSETS = "assets";
    private static final String PATH_THUMB = "thumb";
    private static final String PATH_PAGES = "pages";
    private static final String PATH_PATHS = "paths";

    /**
     * A private constructor blocks instantiation; the class is only a holder for constants and
     * nested types.
     */
    private Contract() {
    }

    /**
     * Mixed into every table class, because each table in Database has a non-null userid column.
     */
    public interface SessionColumns {
        String USERID = "userid";
    }

    public interface SyncColumns {
        String TYPE = "type";
        String STATE = "state";
        String TIMESTAMP = "timestamp";
        String SYNC_DATE = "syncDate";
    }

    /**
     * Implementing three column interfaces lets callers write Sync.TYPE, Sync._ID and Sync.USERID
     * through one name.
     */
    public static class Sync implements SyncColumns, BaseColumns, SessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SYNC).build();

        /**
         * CURSOR_DIR_BASE_TYPE is vnd.android.cursor.dir, which marks a multi-row result;
         * CONTENT_ITEM_TYPE uses vnd.android.cursor.item for a single row.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mm.sync";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mm.sync";

        public static Uri buildSyncUri(String syncType) {
            return CONTENT_URI.buildUpon().appendPath(syncType).build();
        }

        public static String getSyncType(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface ProviderColumns {
        String TYPE = "type";
        String ACCESS_TOKEN = "accessToken";
        String REFRESH_TOKEN = "refreshToken";
        String EXPIRES_AT = "expiresAt";
        String LABEL = "label";
    }

    public static class Providers implements ProviderColumns, BaseColumns, SessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROVIDERS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mm.provider";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mm.provider";

        /**
         * ORDER BY text, meaning ascending by the type column.
         */
        public static final String DEFAULT_SORT = ProviderColumns.TYPE + " ASC";

        public static Uri buildProviderUri(String providerId) {
            return CONTENT_URI.buildUpon().appendPath(providerId).build();
        }

        public static String getProviderId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * _DATA uses the "_data" name, which Android's ContentProvider.openFileHelper reads a file
     * path from.
     */
    public interface AssetColumns {
        String ASSETID = "assetid";
        String TYPE = "type";
        String STATE = "state";
        String OWNERID = "ownerid";
        String CURRENT_PAGENO = "currentPageNo";
        String CACHED = "cached";
        String SHARED = "shared";
        String SOURCE = "source";
        String DATE_CREATED = "dateCreated";
        String DATE_MODIFIED = "dateModified";
        String TITLE = "title";
        String TAGS = "tags";
        String NOTES = "notes";
        String CONTENT_TYPE = "contentType";
        String CONTENT_LENGTH = "contentLength";
        String METADATA = "metadata";
        String CONTENT_URL = "contentUrl";
        String THUMBNAIL_URL = "thumbnailUrl";
        String PREVIEW_URL = "previewUrl";
        String _DATA = "_data";
    }

    public static class Assets implements AssetColumns, BaseColumns, SessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ASSETS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mm.asset";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mm.asset";

        /**
         * ORDER BY text that lists assets by dateModified, highest value first; TITLE_SORT orders
         * them alphabetically by title.
         */
        public static final String DEFAULT_SORT = AssetColumns.DATE_MODIFIED + " DESC";
        public static final String TITLE_SORT = AssetColumns.TITLE + " ASC";

        public static Uri buildAssetUri(String assetId) {
            return CONTENT_URI.buildUpon().appendPath(assetId).build();
        }

        public static Uri buildThumbUri(String _id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(_id)
                    .appendPath(PATH_THUMB)
                    .build();
        }

        public static Uri buildPagesUri(String _id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(_id)
                    .appendPath(PATH_PAGES)
                    .build();
        }

        public static String getAssetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public interface PageColumns {
        String PAGEID = "pageid";
        String ASSETID = "assetid";
        String PAGENO = "pageno";
        String DATE_MODIFIED = "dateModified";
        String WIDTH = "width";
        String HEIGHT = "height";
        String CONTENT_WIDTH = "content_width";
        String CONTENT_HEIGHT = "content_height";
        String PREVIEWID = "previewid";
        String THUMBID = "thumbid";
        String _THUMBNAIL = "_thumbnail";
        String _PREVIEW = "_preview";
    }

    public static class Pages implements PageColumns, BaseColumns, SessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PAGES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mm.proxy";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mm.proxy";

        /**
         * Default ordering by page number, so an asset's pages come back in sequence.
         */
        public static final String DEFAULT_SORT = PageColumns.PAGENO + " ASC";

        public static String getPageId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildPageUri(String _id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(_id)
                    .build();
        }

        public static Uri buildPathsUri(String _id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(_id)
                    .appendPath(PATH_PATHS)
                    .build();
        }
    }

    public interface PathColumns {
        String PATHID = "pathid";
        String PAGEID = "pageid";
        String MODE = "mode";
        String POINTS = "points";
        String TIMESTAMP = "timestamp";
        String WIDTH = "width";
        String COLOR = "color";
    }

    public static class Paths implements PathColumns, BaseColumns, SessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PATHS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.drg.path";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.drg.path";

        /**
         * Orders by the timestamp column ascending.
         */
        public static final String DEFAULT_SORT = PathColumns.TIMESTAMP + " ASC";

        public static Uri buildPathUri(String _id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(_id)
                    .build();
        }

        public static String getPathId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
