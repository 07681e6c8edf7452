/*
 * SQLiteOpenHelper that creates the local mm.db schema: five tables whose column names come from
 * Contract, so the provider URIs and this storage share one vocabulary. Android calls onCreate the
 * first time the database is opened with no file present, and compares DATABASE_VERSION with the
 * stored version to decide whether to call onUpgrade. Tables also supplies the join expressions
 * that read pages with their asset and paths with their page.
 */
package mc.android.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import mc.android.providers.Contract.AssetColumns;
import mc.android.providers.Contract.PageColumns;
import mc.android.providers.Contract.PathColumns;
import mc.android.providers.Contract.ProviderColumns;
import mc.android.providers.Contract.SessionColumns;
import mc.android.providers.Contract.SyncColumns;

public class Database extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper stores this number in the database file; raising it makes Android call
     * onUpgrade with the old and new values on the next open.
     */
    private static final int DATABASE_VERSION = 100;
    private static final String DATABASE_NAME = "mm.db";

    public Database(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each table gets an autoincrement _id and a non-null userid, so each row is tied to a user.
     * String concatenation is used, so a column added to a Contract interface only appears in the
     * schema if it is also added here.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.SYNC + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SessionColumns.USERID + " TEXT NOT NULL," +
                SyncColumns.TYPE + " TEXT NOT NULL," +
                SyncColumns.STATE + " TEXT NOT NULL," +
                SyncColumns.TIMESTAMP + " TEXT NOT NULL," +
                SyncColumns.SYNC_DATE + " TEXT NOT NULL)");

        // Only accessToken, type and label are mandatory; refreshToken and expiresAt may be null.
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.PROVIDERS + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SessionColumns.USERID + " TEXT NOT NULL," +
                ProviderColumns.TYPE + " TEXT NOT NULL," +
                ProviderColumns.ACCESS_TOKEN + " TEXT NOT NULL," +
                ProviderColumns.REFRESH_TOKEN + " TEXT," +
                ProviderColumns.EXPIRES_AT + " INT," +
                ProviderColumns.LABEL + " TEXT NOT NULL)");

        // Flags such as cached and shared, along with dates and contentLength, are declared TEXT,
        // so they compare as strings in SQL. assetid has no UNIQUE constraint, so the same asset
        // id can occur in several rows.
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.ASSETS + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SessionColumns.USERID + " TEXT NOT NULL," +
                AssetColumns.ASSETID + " TEXT NOT NULL," +
                AssetColumns.TYPE + " TEXT NOT NULL," +
                AssetColumns.STATE + " TEXT NOT NULL," +
                AssetColumns.OWNERID + " TEXT NOT NULL," +
                AssetColumns.CURRENT_PAGENO + " INTEGER," +
                AssetColumns.CACHED + " TEXT NOT NULL," +
                AssetColumns.SHARED + " TEXT NOT NULL," +
                AssetColumns.SOURCE + " TEXT NOT NULL," +
                AssetColumns.DATE_CREATED + " TEXT NOT NULL," +
                AssetColumns.DATE_MODIFIED + " TEXT NOT NULL," +
                AssetColumns.TITLE + " TEXT NOT NULL," +
                AssetColumns.TAGS + " TEXT," +
                AssetColumns.NOTES + " TEXT," +
                AssetColumns.CONTENT_TYPE + " TEXT NOT NULL," +
                AssetColumns.CONTENT_LENGTH + " TEXT NOT NULL," +
                AssetColumns.METADATA + " TEXT," +
                AssetColumns.CONTENT_URL + " TEXT," +
                AssetColumns.PREVIEW_URL + " TEXT," +
                AssetColumns.THUMBNAIL_URL + " TEXT," +
                AssetColumns._DATA + " TEXT)");

        // Unlike assets, dateModified here is INTEGER, and the numeric page fields may be null.
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.PAGES + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SessionColumns.USERID + " TEXT NOT NULL," +
                PageColumns.PAGEID + " TEXT NOT NULL," +
                PageColumns.ASSETID + " TEXT NOT NULL," +
                PageColumns.PAGENO + " INTEGER," +
                PageColumns.DATE_MODIFIED + " INTEGER," +
                PageColumns.WIDTH + " INTEGER," +
                PageColumns.HEIGHT + " INTEGER," +
                PageColumns.CONTENT_WIDTH + " INTEGER," +
                PageColumns.CONTENT_HEIGHT + " INTEGER," +
                PageColumns.PREVIEWID + " TEXT," +
                PageColumns.THUMBID + " TEXT," +
                PageColumns._THUMBNAIL + " TEXT," +
                PageColumns._PREVIEW + " TEXT)");

        // points is the only BLOB column in the schema and is required; width and color are stored
        // as TEXT.
        sqLiteDatabase.execSQL("CREATE TABLE " + Tables.PATHS + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SessionColumns.USERID + " TEXT NOT NULL," +
                PathColumns.PATHID + " TEXT NOT NULL," +
                PathColumns.PAGEID + " TEXT NOT NULL," +
                PathColumns.MODE + " TEXT NOT NULL," +
                PathColumns.POINTS + " BLOB NOT NULL," +
                PathColumns.TIMESTAMP + " TEXT NOT NULL," +
                PathColumns.WIDTH + " TEXT NOT NULL," +
                PathColumns.COLOR + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
    }

    /**
     * Each name equals the matching Contract path segment; for example, Contract.Assets URIs use
     * "assets", and this table is named "assets".
     */
    public interface Tables {
        String SYNC = "sync";
        String PROVIDERS = "providers";
        String ASSETS = "assets";
        String PAGES = "pages";
        /**
         * A FROM clause, not a table. The LEFT OUTER JOIN keeps every page, with asset columns set
         * to null when no asset row matches. Both tables have _id, userid, assetid and
         * dateModified, so queries over this join must qualify those names with a table prefix.
         */
        String PAGES_JOIN_ASSETS = PAGES +
                " LEFT OUTER JOIN " + ASSETS +
                " ON " + PAGES + "." + PageColumns.ASSETID +
                " = " + ASSETS + "." + AssetColumns.ASSETID;
        String PATHS = "paths";
        /**
         * Keeps every path even without a matching page row. paths and pages share _id, userid,
         * pageid and width, so those columns need a table prefix in queries over this join.
         */
        String PATHS_JOIN_PAGES = PATHS +
                " LEFT OUTER JOIN " + PAGES +
                " ON " + PATHS + "." + PathColumns.PAGEID +
                " = " + PAGES + "." + PageColumns.PAGEID;
    }
}
