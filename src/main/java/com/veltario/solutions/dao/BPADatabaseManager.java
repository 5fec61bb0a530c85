/*
 * Base class for the data-access managers that share one SQLite database. It holds the table and
 * column names, the DDL for all nine tables, and a private SQLiteOpenHelper that builds the schema
 * on first use and wipes and rebuilds it when the version changes. Constructing a manager only
 * creates the helper. open() stores a writable connection in the protected db field that
 * subclasses query directly, and close() releases it through the helper. Subclass methods
 * therefore either open and close around each call, or check db for null or closed first.
 */
package com.veltario.solutions.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class BPADatabaseManager {

	// Column names shared by the tables
	public static final String COL_NAME = "name";
	public static final String COL_TITLE = "title";
	/**
	 * Autoincrement primary-key column of most tables; sites is keyed by its url column instead.
	 */
	public static final String COL_ID = "col_id";
	public static final String COL_IS_SELECTED = "is_selected";
	public static final String COL_IS_FAVORITE = "is_favorite";
	public static final String COL_LASTUPDATE = "last_update";
	public static final String COL_SITE_ID = "site_id";
	public static final String COL_LIST_ID = "list_id";
	public static final String COL_FIELD_ID = "field_id";
	/**
	 * The synchronisation columns below are declared INTEGER with default 0 and are used as 0/1
	 * flags.
	 */
	public static final String COL_IS_SYNCHRONIZED = "is_synchronized";
	public static final String COL_TO_SYNCHRONIZE = "to_synchronize";
	public static final String COL_SYNCHRO_IS_FINISHED = "synchro_is_finished";
	public static final String COL_LASTPAGE_ID = "last_page_id";
	public static final String COL_SYNCHRO_ITEMS_COUNT = "synchro_items_count";

	public static final String COL_CHOICE_ID = "choice_id";

	/**
	 * Table names are protected, so only managers in the class hierarchy build queries against
	 * them.
	 */
	protected static final String TABLE_ACCOUNTS = "accounts";
	protected static final String TABLE_SITES = "sites";
	protected static final String TABLE_LISTS = "lists";
	protected static final String TABLE_FIELDS = "fields";
	protected static final String TABLE_VIEWS = "views";
	protected static final String TABLE_FAVORITES = "favorites";
	protected static final String TABLE_CHOICES = "choices";

	protected static final String TABLE_CHILDREN = "children";
	protected static final String TABLE_CONTENT_TYPES = "content_types";

	private static final String DB_NAME = "BPA_SOLUTION_DB";
	/**
	 * Raising this value makes the helper call onUpgrade on the next open, which drops every table
	 * with its data.
	 */
	private static final int DB_VERSION = 1;

	private BPASQLiteOpenHelper bpaDBHelper;
	/**
	 * Null until open() is first called. After close() it still refers to the closed connection,
	 * which is why subclasses test both db == null and db.isOpen().
	 */
	protected SQLiteDatabase db;
	private Context context;

	private static final String CREATE_TABLE_ACCOUNTS = "CREATE TABLE "
			+ TABLE_ACCOUNTS + " (" + COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT NOT NULL,"
			+ "password TEXT NOT NULL);";

	private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE "
			+ TABLE_FAVORITES
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT, list_id TEXT NOT NULL, site_id INTEGER, table_name TEXT);";

	/**
	 * Sites are keyed by url, and the site_id column of lists holds that url as TEXT.
	 */
	private static final String CREATE_TABLE_SITES = "CREATE TABLE "
			+ TABLE_SITES + " (url TEXT PRIMARY KEY, name TEXT NOT NULL, "
			+ COL_LASTUPDATE + " DATE, auth_mode TEXT, result_code INTEGER, "
			+ COL_IS_FAVORITE + " INTEGER DEFAULT 0, parent_id TEXT, account_id INTEGER," +
			"FOREIGN KEY(account_id) REFERENCES " + TABLE_ACCOUNTS + "(" + COL_ID + ")ON DELETE CASCADE);";

	/**
	 * Per-list sync settings and progress. Defaults such as a synchro_items_count of 1000 and
	 * wifi_only of 1 apply to any insert that omits those columns.
	 */
	private static final String CREATE_TABLE_LISTS = "CREATE TABLE "
			+ TABLE_LISTS
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, list_id TEXT NOT NULL, title TEXT, items_count INTEGER, "
			+ COL_LASTUPDATE
			+ " DATE, "
			+ COL_IS_FAVORITE
			+ " INTEGER, "
			+ COL_TO_SYNCHRONIZE
			+ " INTEGER DEFAULT 0, synchro_in_progress INTEGER DEFAULT 0, "
			+ COL_SYNCHRO_IS_FINISHED
			+ " INTEGER DEFAULT 0, last_view_id_tosynchro INTEGER, last_item_id_tosynchro TEXT, "
			+ COL_SITE_ID
			+ " TEXT NOT NULL, server_template TEXT, base_type TEXT, wifi_only INTEGER DEFAULT 1, offline_change INTEGER DEFAULT 1, num_offline_change INTEGER DEFAULT 0, "
			+ "synchro_type TEXT DEFAULT 'Viewed Pages', "
			+ "synchro_selected_view TEXT, "
			+ COL_SYNCHRO_ITEMS_COUNT
			+ " INTEGER DEFAULT 1000, synchro_last_update TEXT, versioning INTEGER, child_last_update DATE, " 
			+ "is_content_support INTEGER DEFAULT 0, current_pagination TEXT DEFAULT '', is_to_export INTEGER DEFAULT 0, " 
			+ "FOREIGN KEY("+COL_SITE_ID+") REFERENCES " + TABLE_SITES + "(url)ON DELETE CASCADE);";

	/**
	 * In this table is_selected is stored as TEXT with default 'FALSE', whereas the children table
	 * stores it as an INTEGER 0/1.
	 */
	private static final String CREATE_TABLE_VIEWS = "CREATE TABLE "
			+ TABLE_VIEWS
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_NAME
			+ " TEXT NOT NULL, view_id TEXT, "
			+ COL_LASTUPDATE
			+ "  DATE, is_default TEXT, "
			+ COL_IS_SELECTED
			+ " TEXT DEFAULT 'FALSE', "
			+ COL_LASTPAGE_ID
			+ " INTEGER, "
			+ COL_TO_SYNCHRONIZE
			+ " INTEGER DEFAULT 0, "
			+ COL_SYNCHRO_IS_FINISHED
			+ " INTEGER DEFAULT 0, "
			+ "synchro_mode TEXT DEFAULT 'Viewed Pages', "
			+ COL_SITE_ID
			+ " TEXT, "
			+ COL_LIST_ID
			+ " TEXT NOT NULL, use_wifi INTEGER, "
			+ COL_SYNCHRO_ITEMS_COUNT
			+ " INTEGER," +
			"FOREIGN KEY("+COL_SITE_ID+") REFERENCES " + TABLE_SITES + "(" + COL_ID + ")ON DELETE CASCADE," +
			"FOREIGN KEY("+COL_LIST_ID+") REFERENCES " + TABLE_LISTS + "(" + COL_ID + ")ON DELETE CASCADE);";

	/**
	 * Most of the flag columns here are TEXT; col_field_checked is an INTEGER defaulting to 1.
	 */
	private static final String CREATE_TABLE_FIELDS = "CREATE TABLE "
			+ TABLE_FIELDS
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_FIELD_ID
			+ " TEXT NOT NULL, display_name TEXT, internal_name TEXT, type TEXT, list TEXT, is_selected TEXT, is_search_field TEXT, show_field TEXT, site_id INTEGER, list_id TEXT NOT NULL, read_only TEXT, percent TEXT,required TEXT,content_type_id TEXT DEFAULT 'v',is_list_displayed TEXT DEFAULT 'FALSE', is_content_displayed TEXT DEFAULT 'FALSE', content_order_index INTEGER, col_field_checked INTEGER DEFAULT 1,"
			+ " FOREIGN KEY("+COL_SITE_ID+") REFERENCES " + TABLE_SITES + "(" + COL_ID + ")ON DELETE CASCADE," 
			+ "FOREIGN KEY("+COL_LIST_ID+") REFERENCES " + TABLE_LISTS + "(" + COL_ID + ")ON DELETE CASCADE);";

	/**
	 * Declares no foreign keys. ChoicesProviderManager finds rows by title, field_id and list_id
	 * rather than by choice_id.
	 */
	private static final String CREATE_TABLE_CHOICES = "CREATE TABLE "
			+ TABLE_CHOICES
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_CHOICE_ID
			+ " TEXT, title TEXT, "
			+ COL_FIELD_ID
			+ " TEXT, site_id TEXT NOT NULL, list_id TEXT NOT NULL" +
    		");";

	/**
	 * The parent column name comes from ChildrenProviderManager, so the DDL and that manager's
	 * queries stay in step.
	 */
	private static final String CREATE_TABLE_CHILDREN = "CREATE TABLE "
			+ TABLE_CHILDREN
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, is_selected INTEGER DEFAULT 0, "
			+ ChildrenProviderManager.COL_PARENT_LIST_ID
			+ " TEXT, list_id TEXT NOT NULL, site_id TEXT NOT NULL"
			+ ");";

	/**
	 * The content-type column names are taken from ContentTypesProviderManager's constants for the
	 * same reason.
	 */
	private static final String CREATE_TABLE_CONTENT_TYPES = "CREATE TABLE "
			+ TABLE_CONTENT_TYPES
			+ " ("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ContentTypesProviderManager.COL_CONTENT_ID
			+ " TEXT,"
			+ " name TEXT, "
			+ ContentTypesProviderManager.COL_DESCRIPTION
			+ " TEXT, "
			+ ContentTypesProviderManager.COL_SCOPE
			+ " TEXT, "
			+ ContentTypesProviderManager.COL_VERSION
			+ " TEXT, list_id TEXT NOT NULL" +
    		");";

	private static class BPASQLiteOpenHelper extends SQLiteOpenHelper {

		public BPASQLiteOpenHelper(Context context) {
			// Passes an absolute path rather than a bare name, and a null cursor factory so the
			// default cursors are used.
			super(context, getDatabasePath(context), null, DB_VERSION);
		}
		
		// The database file lives in the app's private databases directory
		private static String getDatabasePath(Context context) {
			return context.getDatabasePath(DB_NAME).getAbsolutePath();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created parent first: accounts, then sites, then lists, before the tables
			// whose DDL references them.
			db.execSQL(CREATE_TABLE_ACCOUNTS);
			db.execSQL(CREATE_TABLE_SITES);
			db.execSQL(CREATE_TABLE_LISTS);
			db.execSQL(CREATE_TABLE_VIEWS);
			db.execSQL(CREATE_TABLE_FIELDS);
			db.execSQL(CREATE_TABLE_FAVORITES);
			db.execSQL(CREATE_TABLE_CHOICES);
			db.execSQL(CREATE_TABLE_CHILDREN);
			db.execSQL(CREATE_TABLE_CONTENT_TYPES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade is destructive; no data is migrated between versions.
			Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SITES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIELDS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIEWS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHOICES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHILDREN);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENT_TYPES);

			// Rebuilds the same empty schema as a fresh install.
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public BPADatabaseManager(Context ctx) {
		this.context = ctx;
		// Nothing touches the disk here; the database file is created or upgraded only when open()
		// first asks for a writable database.
		bpaDBHelper = new BPASQLiteOpenHelper(context);
	}

	/**
	 * Open the BPA Solution database. If it cannot be opened, try to create a
	 * new instance of the database. If it cannot be created, throw an exception
	 * to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public BPADatabaseManager open() throws SQLException {
		// getWritableDatabase creates the file and runs onCreate or onUpgrade as needed. While the
		// helper stays open it hands back the same connection.
		db = bpaDBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Returns null before open() and a closed database after close().
	 */
	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}

	public void close() {
		// Closes the helper's connection; the db field is left pointing at it.
		bpaDBHelper.close();
	}
}
