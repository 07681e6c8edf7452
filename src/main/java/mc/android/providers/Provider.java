/*
 * Implements a content provider over a local SQLite store of providers, sync records, assets,
 * pages and paths, addressed by URIs under the mm.android authority. Each URI is turned into a
 * match code and then into a SelectionBuilder that names the table or join and adds the filter;
 * query, update and delete all share that builder. Rows are tied to a user id taken from a bound
 * SessionService. The provider binds that service when it is created, and until the service
 * connects a random UUID is used as the id instead. A custom call method reports the first empty
 * page of an asset and the asset's total page count.
 */
package mc.android.providers;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import mc.android.services.SessionService;
import mc.android.services.SessionState;
import mc.android.util.Util;

public class Provider extends ContentProvider
{
	private static final String TAG = "Provider";

	/**
	 * Created in onCreate; every CRUD call and call() asks it for a readable or writable database,
	 * so none of them can run before onCreate.
	 */
	private Database openHelper;

	/**
	 * Stays null until onServiceConnected runs and becomes null again after a disconnect;
	 * currentUserId checks it on every use.
	 */
	private SessionService sessionService;

	/**
	 * Lets doUnbindService unbind only after a bind and only once per bind.
	 */
	private boolean isBound;

	private ServiceConnection mConnection = new ServiceConnection()
	{

		// Keeps the bound service for user lookups and marks the session active as soon as the
		// connection exists.
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			sessionService = ((SessionService.LocalBinder) service).getService();
			sessionService.setState( SessionState.SESSION_ACTIVE );
		}

		public void onServiceDisconnected( ComponentName className )
		{
			sessionService = null;
		}
	};

	/**
	 * The flag is set right after the bindService request, without waiting for the connection
	 * callback.
	 */
	void doBindService()
	{
		getContext().bindService( new Intent( getContext(), SessionService.class ), mConnection, Context.BIND_AUTO_CREATE );
		isBound = true;
	}

	void doUnbindService()
	{
		if (isBound)
		{
			getContext().unbindService( mConnection );
			isBound = false;
		}
	}

	private static final int SYNC = 200;

	private static final int SYNC_TYPE = 201;

	private static final int PROVIDER = 100;

	private static final int PROVIDER_ID = 101;

	private static final int ASSETS = 300;

	private static final int ASSETS_ID = 301;

	private static final int ASSETS_ID_THUMB = 302;

	private static final int ASSETS_ID_PAGES = 303;

	private static final int PAGES = 400;

	private static final int PAGES_ID = 401;

	private static final int PAGES_ID_PATHS = 402;

	private static final int PATHS = 500;

	private static final int PATHS_ID = 501;

	// maps content uris to their match codes
	private static final UriMatcher uriMatcher = buildUriMatcher();

	private static UriMatcher buildUriMatcher()
	{
		final UriMatcher matcher = new UriMatcher( UriMatcher.NO_MATCH );
		final String authority = "mm.android";

		matcher.addURI( authority, "sync", SYNC );
		matcher.addURI( authority, "sync/*", SYNC_TYPE );

		matcher.addURI( authority, "providers", PROVIDER );
		matcher.addURI( authority, "providers/*", PROVIDER_ID );

		matcher.addURI( authority, "assets", ASSETS );
		matcher.addURI( authority, "assets/*", ASSETS_ID );
		matcher.addURI( authority, "assets/*/thumb", ASSETS_ID_THUMB );
		matcher.addURI( authority, "assets/*/pages", ASSETS_ID_PAGES );

		matcher.addURI( authority, "pages", PAGES );
		matcher.addURI( authority, "pages/*", PAGES_ID );
		matcher.addURI( authority, "pages/*/paths", PAGES_ID_PATHS );

		matcher.addURI( authority, "paths", PATHS );
		matcher.addURI( authority, "paths/*", PATHS_ID );

		return matcher;
	}

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();

		openHelper = new Database( context );

		// Binding is asynchronous, so calls made before onServiceConnected fall back to a random
		// user id.
		doBindService();

		return true;
	}

	/**
	 * Any exception, including an unknown URI from buildSelection, is logged and turned into a
	 * null cursor rather than thrown.
	 */
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		Cursor c = null;
		try
		{
			final SQLiteDatabase db = openHelper.getReadableDatabase();

			final SelectionBuilder builder = buildSelection( uri );
			c = builder.where( selection, selectionArgs ).query( db, projection, sortOrder );
			// Ties the cursor to the request URI, so the notifyChange calls made on writes to that
			// URI can refresh it.
			c.setNotificationUri( getContext().getContentResolver(), uri );
		}
		catch (Exception ex)
		{
			Log.v( TAG, "query failed", ex );
			c = null;
		}
		return c;
	}

	public String getType( Uri uri )
	{
		final int match = uriMatcher.match( uri );
		switch (match)
		{
			case SYNC:
				return "vnd.android.cursor.dir/vnd.mm.sync";
			case SYNC_TYPE:
				return "vnd.android.cursor.item/vnd.mm.sync";

			case PROVIDER:
				return "vnd.android.cursor.dir/vnd.mm.provider";
			case PROVIDER_ID:
				return "vnd.android.cursor.item/vnd.mm.provider";

			case ASSETS:
				return "vnd.android.cursor.dir/vnd.mm.asset";
			case ASSETS_ID:
				return "vnd.android.cursor.item/vnd.mm.asset";
			// A thumbnail URI reports the same single-asset type as the asset itself, and
			// buildSelection selects the same asset row for both.
			case ASSETS_ID_THUMB:
				return "vnd.android.cursor.item/vnd.mm.asset";
			case ASSETS_ID_PAGES:
				return "vnd.android.cursor.dir/vnd.mm.proxy";

			case PAGES:
				return "vnd.android.cursor.dir/vnd.mm.proxy";
			case PAGES_ID:
				return "vnd.android.cursor.item/vnd.mm.proxy";
			case PAGES_ID_PATHS:
				return "vnd.android.cursor.dir/vnd.drg.path";

			case PATHS:
				return "vnd.android.cursor.dir/vnd.drg.path";
			case PATHS_ID:
				return "vnd.android.cursor.item/vnd.drg.path";

			default:
				throw new UnsupportedOperationException( "Unknown uri: " + uri );
		}
	}

	public Uri insert( Uri uri, ContentValues values )
	{
		long rowid = -1L;
		Uri newUri = null;

		// Writes the user id into the caller's ContentValues before the switch, so every table
		// gets a userid column value. This includes URIs that later throw as unsupported.
		values.put( "userid", currentUserId() );

		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final int match = uriMatcher.match( uri );
		switch (match)
		{

			case PROVIDER:
			{
				rowid = db.insertOrThrow( "providers", null, values );
				getContext().getContentResolver().notifyChange( uri, null );
				newUri = Contract.Providers.buildProviderUri( Long.toString( rowid ) );
				break;
			}

			case SYNC:
			{
				// The row id is not kept here; the returned URI is built from the row's "type"
				// value, which the caller must have supplied.
				db.insertOrThrow( "sync", null, values );
				getContext().getContentResolver().notifyChange( uri, null );
				newUri = Contract.Sync.buildSyncUri( values.getAsString( "type" ) );
				break;
			}

			case ASSETS:
			{
				rowid = db.insertOrThrow( "assets", null, values );
				getContext().getContentResolver().notifyChange( uri, null );
				newUri = Contract.Assets.buildAssetUri( Long.toString( rowid ) );
				break;
			}

			case PAGES:
			{
				rowid = db.insertOrThrow( "pages", null, values );
				getContext().getContentResolver().notifyChange( uri, null );
				newUri = Contract.Pages.buildPageUri( Long.toString( rowid ) );
				break;
			}

			case PATHS:
			{
				rowid = db.insertOrThrow( "paths", null, values );
				getContext().getContentResolver().notifyChange( uri, null );
				newUri = Contract.Paths.buildPathUri( Long.toString( rowid ) );
				break;
			}
			default:
				throw new UnsupportedOperationException( "Unknown uri: " + uri );
		}
		return newUri;
	}

	/**
	 * Observers of the URI are notified even when the filter matched zero rows.
	 */
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final SelectionBuilder builder = buildSelection( uri );
		final int retVal = builder.where( selection, selectionArgs ).delete( db );
		getContext().getContentResolver().notifyChange( uri, null );
		return retVal;
	}

	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		final SelectionBuilder builder = buildSelection( uri );
		int retVal = builder.where( selection, selectionArgs ).update( db, values );
		getContext().getContentResolver().notifyChange( uri, null );
		return retVal;
	}

	/**
	 * Only "findEmptyPage" is handled, and the name is compared without case. Any other method
	 * returns an empty Bundle.
	 */
	@Override
	public Bundle call( String method, String arg, Bundle extras )
	{
		final Bundle rv = new Bundle();

		if (method.equalsIgnoreCase( "findEmptyPage" ))
		{
			// call method="findEmptyPage", extras { assetid : 'id of asset' }
			final SQLiteDatabase db = openHelper.getReadableDatabase();
			final String assetid = extras.getString( "assetid" );

			// first param to return is the recordid which is an empty,
			// unsynced, unused page. if null then
			// 2nd param is the number of pages in total, so if 0 then we need
			// to sync.
			Cursor c = db.rawQuery( "select page._id from pages page where page.assetid = ? and page._preview is null and not exists (select * from paths path where path.pageid = page.pageid) order by page.pageno asc limit 1",
					new String[] { assetid } );
			// An empty page is one with no _preview and no paths, taken as the lowest pageno. If
			// there is none, "recordid" is left out of the bundle.
			if (c != null && c.moveToFirst())
			{
				rv.putString( "recordid", c.getString( 0 ) );
			}
			if (c != null)
			{
				c.close();
			}
			// "npages" counts every page of the asset. When it is 0 and recordid is absent, the
			// asset has no pages at all, as the comment above puts it.
			c = db.rawQuery( "select count(*) from pages where assetid = ?",
					new String[] { assetid } );
			if (c != null && c.moveToFirst())
			{
				rv.putInt( "npages", c.getInt( 0 ) );
			}
			if (c != null)
			{
				c.close();
			}
		}

		return rv;
	}

	/**
	 * Table-qualified id columns for where clauses on joined tables, where a bare _id would name
	 * columns in both tables.
	 */
	public interface Qualified
	{
		static final String ASSETS_RECORD_ID = "assets._id";

		static final String PAGES_RECORD_ID = "pages._id";
	}

	/**
	 * The signed-in user's id, which every row carries; before the service has connected, an id
	 * of no user, so nothing is matched and what is inserted belongs to no one.
	 */
	private String currentUserId()
	{
		return String.valueOf( sessionService != null ? sessionService.getUserId_2()
				: UUID.randomUUID().toString() );
	}

	/**
	 * Each caller's own selection is added on top of the filter set here, so it narrows the result
	 * and does not replace it.
	 */
	private SelectionBuilder buildSelection( Uri uri )
	{
		final int match = uriMatcher.match( uri );
		final SelectionBuilder builder = new SelectionBuilder();

		final String selection = "userid = ?";
		// Read once per call, so one builder uses the same id even if the service connects partway
		// through.
		final String userId = currentUserId();

		switch (match)
		{

			case PROVIDER:
			{
				return builder.table( "providers" ).where( selection, userId );
			}

			case PROVIDER_ID:
			{
				final String providerId = Contract.Providers.getProviderId( uri );
				return builder.table( "providers" ).where( "_id=?", providerId );
			}

			case SYNC:
			{
				return builder.table( "sync" ).where( selection, userId );
			}

			// The selection is the constant "userid = ?", so the second branch applies unless
			// Util.isEmpty treats it as empty. In that branch userId fills the first placeholder
			// and syncType the second.
			case SYNC_TYPE:
			{
				final String syncType = Contract.Sync.getSyncType( uri );
				return Util.isEmpty( selection ) ? builder.table( "sync" ).where( "type" + "=?", syncType )
						: builder.table( "sync" ).where( selection + " and " + "type" + "=?", userId, syncType );
			}

			case ASSETS:
			{
				return builder.table( "assets" ).where( selection, userId );
			}

			case ASSETS_ID:
			case ASSETS_ID_THUMB:
			{
				final String assetId = Contract.Assets.getAssetId( uri );
				return Util.isEmpty( selection ) ? builder.table( "assets" ).where( "_id" + "=?", assetId )
						: builder.table( "assets" ).where( selection + " and " + "_id" + "=?", userId, assetId );
			}

			// Pages joined to their asset, filtered on the asset's _id. The shared column names
			// are each mapped to pages, so the rows read as pages.
			case ASSETS_ID_PAGES:
			{
				final String assetId = Contract.Assets.getAssetId( uri );

				return builder.table( "pages LEFT OUTER JOIN assets ON pages.assetid = assets.assetid" ).mapToTable( "_id", "pages" ).mapToTable( "userid", "pages" ).mapToTable(
						"assetid", "pages" ).mapToTable( "dateModified", "pages" ).where( Qualified.ASSETS_RECORD_ID + " = ?", assetId );
			}

			// List and single-row URIs for pages and paths add no userid filter; only the caller's
			// selection limits them.
			case PAGES:
			{
				return builder.table( "pages" );
			}

			case PAGES_ID:
			{
				final String pageId = Contract.Pages.getPageId( uri );
				return builder.table( "pages" ).where( "_id=?", pageId );
			}

			case PAGES_ID_PATHS:
			{
				final String pageId = Contract.Pages.getPageId( uri );

				// Same pattern as for asset pages: paths joined to their page, filtered on the
				// page's _id, with the overlapping columns mapped to paths.
				return builder.table( "paths LEFT OUTER JOIN pages ON paths.pageid = pages.pageid" ).mapToTable( "_id", "paths" ).mapToTable( "userid", "paths" ).mapToTable( "pageid",
						"paths" ).mapToTable( "width", "paths" ).mapToTable( "_preview", "paths" ).where( Qualified.PAGES_RECORD_ID + " = ?", pageId );
			}

			case PATHS:
			{
				return builder.table( "paths" );
			}

			case PATHS_ID:
			{
				final String pathId = Contract.Paths.getPathId( uri );
				return builder.table( "paths" ).where( "_id=?", pathId );
			}
			// insert, getType and this method all throw for unmatched URIs, but query catches the
			// exception and returns null instead.
			default:
				throw new UnsupportedOperationException( "Unknown uri: " + uri );
		}
	}
}
