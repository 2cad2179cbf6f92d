/*
 * Serves the app's local SQLite data through an Android ContentProvider, turning content URIs into
 * table reads and writes. initMatchers registers path patterns under sAuthority. query, insert,
 * update and delete map each matched code to a table and take row and parent ids from the path to
 * build an id-based selection. onCreate fills the static matcher and DBHelper, which every static
 * helper below also uses, so those helpers act only once a provider instance exists. DBHelper
 * builds the schema on a fresh database and migrates older ones by fall-through, and
 * dropAndReCreate repeats the same table definitions.
 */
package com.renmevex.renmevex.vibrentservice.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

public abstract class LocalDatabase extends ContentProvider {
	/**
	 * Static, so it is shared by all instances and rebuilt by every initMatchers call. For a URI
	 * that matches no pattern, match returns UriMatcher.NO_MATCH. That value hits no case in the
	 * switches below, so the table name stays "" and the id sentinels stay -1.
	 */
	protected static UriMatcher sMatcher;
	/**
	 * Null until a provider's onCreate runs, and each later onCreate replaces it. Every static
	 * method below that touches the database checks it for null and silently does nothing before
	 * then, except getSQLiteDatabase, which does not check.
	 */
	public static DBHelper mHelper;
	/**
	 * Prefix joined with sAuthority and a table path by every get...Uri builder.
	 */
	public static final String SCHEME = "content://";
	/**
	 * The get...Uri builders read this at call time, and initMatchers reads it once per run to
	 * register the patterns. If a subclass changes it, initMatchers has to run again afterwards,
	 * or the URIs built from the new authority will no longer match the registered patterns.
	 */
	protected static String sAuthority = "com.renmevex.renmevex";
	/**
	 * Read only when DBHelper is constructed in onCreate, so changing it afterwards does not
	 * affect the helper that is already open.
	 */
	protected static String sDbName = "FitNinja.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. When the file
	 * is older, it calls onUpgrade with the stored number, so raising this value needs a matching
	 * new step at the end of onUpgrade's fall-through chain.
	 */
	private static final int DB_VERSION = 23;
	// URI match codes
	private static final int FORM_MATCH = 0;
	/**
	 * Match codes must stay distinct, because match hands them back and every CRUD switch branches
	 * on them. insert also reuses the single-row code of each pair as its assetType tag.
	 */
	private static final int FORMS_MATCH = 1;
	private static final int JOURNAL_MATCH = 2;
	private static final int JOURNALS_MATCH = 3;
	private static final int REMINDER_MATCH = 4;
	private static final int REMINDERS_MATCH = 5;
	private static final int TRACKER_MATCH = 6;
	private static final int TRACKERS_MATCH = 7;
	private static final int TARGET_MATCH = 8;
	private static final int TARGETS_MATCH = 9;
	private static final int FORM_FIELD_MATCH = 10;
	private static final int FORM_FIELDS_MATCH = 11;
	private static final int JOURNAL_READING_MATCH = 12;
	private static final int JOURNAL_READINGS_MATCH = 13;
	private static final int ASSET_MATCH = 14;
	private static final int ASSETS_MATCH = 15;
	private static final int PROGRAM_MATCH = 16;
	private static final int PROGRAMS_MATCH = 17;

	/**
	 * In insert, these asset-link codes write the asset into the assets table first. They then
	 * write a link row into form_assets or journal_assets, keyed by the parent id taken from path
	 * segment 1.
	 */
	private static final int FORM_ASSET_MATCH = 18;
	private static final int FORM_ASSETS_MATCH = 19;
	private static final int JOURNAL_ASSET_MATCH = 20;
	private static final int JOURNAL_ASSETS_MATCH = 21;

	private static final int DEVICE_MATCH = 22;
	private static final int DEVICES_MATCH = 23;
	private static final int DEVICE_ASSET_MATCH = 24;
	private static final int DEVICE_ASSETS_MATCH = 25;

	private static final int CONVERSATION_MATCH = 26;
	private static final int CONVERSATIONS_MATCH = 27;
	private static final int COMMENT_MATCH = 28;
	private static final int COMMENTS_MATCH = 29;

	private static final int PROVIDER_MATCH = 30;
	private static final int PROVIDERS_MATCH = 31;
	private static final int USER_ASSET_MATCH = 32;
	private static final int USER_ASSETS_MATCH = 33;
	private static final int PROVIDER_ASSET_MATCH = 34;
	private static final int PROVIDER_ASSETS_MATCH = 35;

	private static final int OPTION_MATCH = 36;
	private static final int OPTIONS_MATCH = 37;

	private static final int FIELD_MATCH = 38;
	private static final int FIELDS_MATCH = 39;

    /**
     * The provider detail, custom food and stored hashmap codes are registered only for a bare
     * path with no id segment. query and insert therefore reach their tables without any id
     * filter, and delete has no case for them, so it returns 0.
     */
    private static final int PROVIDER_PERSONAL_DETAILS_MATCH = 40;
    private static final int PROVIDER_CONTACT_DETAILS_MATCH = 41;
    private static final int PROVIDER_OTHER_DETAILS_MATCH = 42;
    private static final int CUSTOM_FOOD_MATCH = 43;

	private static final int STORED_HASHMAP_MATCH = 44;
	private static final int TRACKER_TYPE_MATCH = 45;
	private static final int TRACKER_TYPES_MATCH = 46;
	private static final int GOAL_UNIT_MATCH = 47;
	private static final int GOAL_UNITS_MATCH = 48;
	private static final int PROGRAM_FORM_MAP_MATCH = 49;
	private static final int PROGRAM_FORM_MAPS_MATCH = 50;


	private static final int TRACKER_FORM_MAP_MATCH = 51;
	private static final int TRACKER_FORM_MAPS_MATCH = 52;

	/**
	 * Each builder joins SCHEME, the current sAuthority and one collection path, and parses a new
	 * Uri on every call. Appending "/5" gives ".../form/5", which matches the form/# pattern, so
	 * query, update and delete act on row 5.
	 */
	public static Uri getFormUri() {
		return Uri.parse(SCHEME + sAuthority + "/form");
	}

	/**
	 * Nested journal paths are built by appending to this URI. For example, .../journal/3/reading
	 * covers the readings of journal 3, and .../journal/3/asset covers its linked assets.
	 */
	public static Uri getJournalUri() {
		return Uri.parse(SCHEME + sAuthority + "/journal");
	}

	public static Uri getReminderUri() {
		return Uri.parse(SCHEME + sAuthority + "/reminder");
	}

	/**
	 * Target URIs are formed by appending to this one. For example, .../tracker/4/target/9 is read
	 * by query as target 9 restricted to tracker_id 4.
	 */
	public static Uri getTrackerUri() {
		return Uri.parse(SCHEME + sAuthority + "/tracker");
	}

	public static Uri getFieldUri() {
		return Uri.parse(SCHEME + sAuthority + "/field");
	}

	public static Uri getProgramUri() {
		return Uri.parse(SCHEME + sAuthority + "/program");
	}

	/**
	 * Passing .../asset/12 to delete removes asset 12 together with its journal_assets link rows.
	 */
	public static Uri getAssetUri() {
		return Uri.parse(SCHEME + sAuthority + "/asset");
	}

	public static Uri getDeviceUri() {
		return Uri.parse(SCHEME + sAuthority + "/device");
	}

	public static Uri getConversationUri() {
		return Uri.parse(SCHEME + sAuthority + "/conversation");
	}

	public static Uri getOptionUri() {
		return Uri.parse(SCHEME + sAuthority + "/option");
	}

	/**
	 * .../provider/<id>/asset resolves to the same user_assets table as .../user/<id>/asset, with
	 * the id stored in user_id.
	 */
	public static Uri getProviderUri() {
		return Uri.parse(SCHEME + sAuthority + "/provider");
	}

    public static Uri getProviderPersonalDetailsUri(){
        return Uri.parse(SCHEME + sAuthority + "/providerpersonaldetails");
    }

    public static Uri getProviderContactDetailsUri(){
        return Uri.parse(SCHEME + sAuthority + "/providercontactdetails");
    }

    public static Uri getProviderOtherDetailsUri(){
        return Uri.parse(SCHEME + sAuthority + "/providerotherdetails");
    }

    public static Uri getCustomFoodUri(){
        return Uri.parse(SCHEME + sAuthority + "/custom_food");
    }

    public static Uri getFormTypeUri() {
        return Uri.parse(SCHEME + sAuthority + "/form_type");
    }

    public static Uri getFormCategoryUri() {
        return Uri.parse(SCHEME + sAuthority + "/form_category");
    }

	public static Uri getStoredHashMapUri(){
		return Uri.parse(SCHEME + sAuthority + "/stored_hashmap");
	}

	public static Uri getTrackerTypeUri(){
		return Uri.parse(SCHEME + sAuthority + "/tracker_types");
	}

	public static Uri getGoalUnitUri(){
		return Uri.parse(SCHEME + sAuthority + "/goal_unit");
	}

    /**
     * The m2m table behind this path has no id column, so its collection URI is the form that
     * query and insert work with.
     */
    public static Uri getProgramToFormMapUri(){
        return Uri.parse(SCHEME + sAuthority + "/m2m_program_2_form");
    }

	public static Uri getTrackerToFormMapUri(){
		return Uri.parse(SCHEME + sAuthority + "/m2m_tracker_2_form");
	}

	/**
	 * Sets the two static fields that the CRUD methods and static helpers depend on. Constructing
	 * DBHelper does not open the database. SQLiteOpenHelper creates or upgrades the file on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		initMatchers();
		mHelper = new DBHelper();
		return true;
	}

	/**
	 * Allocates a new UriMatcher on every call, so running it again discards the patterns
	 * registered under an earlier authority. In a pattern, "#" stands for one segment made only of
	 * digits, and the code a pattern returns decides the table and id handling in the CRUD
	 * methods.
	 */
	protected void initMatchers() {
		// Add "content://" + sAuthority + params to sMatcher
		sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add forms
		sMatcher.addURI(sAuthority, "form/#", FORM_MATCH);
		// Most resources register two forms. "form/#" carries the row id in its last segment, and
		// "form" addresses the whole table. In query, the single-row case falls through into the
		// collection case.
		sMatcher.addURI(sAuthority, "form", FORMS_MATCH);

		// Add form fields
		sMatcher.addURI(sAuthority, "form/#/field/#", FORM_FIELD_MATCH);
		// In nested patterns, path segment 1 holds the parent id. For example, form/2/field/5
		// names form 2 and field 5, and query turns that into "id = ? AND form_id = ?".
		sMatcher.addURI(sAuthority, "form/#/field", FORM_FIELDS_MATCH);

		// Add journal
		sMatcher.addURI(sAuthority, "journal/#", JOURNAL_MATCH);
		sMatcher.addURI(sAuthority, "journal", JOURNALS_MATCH);

		// Add reminder
		sMatcher.addURI(sAuthority, "reminder/#", REMINDER_MATCH);
		sMatcher.addURI(sAuthority, "reminder", REMINDERS_MATCH);

		// Add tracker
		sMatcher.addURI(sAuthority, "tracker/#", TRACKER_MATCH);
		sMatcher.addURI(sAuthority, "tracker", TRACKERS_MATCH);

		// Add target
		sMatcher.addURI(sAuthority, "tracker/#/target/#", TARGET_MATCH);
		// For target paths the parent segment is a tracker id, so query filters targets on
		// tracker_id.
		sMatcher.addURI(sAuthority, "tracker/#/target", TARGETS_MATCH);

		// Add cross matchers
		// Add journal readings
		sMatcher.addURI(sAuthority, "journal/#/reading", JOURNAL_READINGS_MATCH);
		// For reading paths, query filters on journal_id taken from segment 1. On the reading/#
		// form it also filters on the reading's own id.
		sMatcher.addURI(sAuthority, "journal/#/reading/#", JOURNAL_READING_MATCH);

		// Add assets matchers
		sMatcher.addURI(sAuthority, "asset/#", ASSET_MATCH);
		sMatcher.addURI(sAuthority, "asset/", ASSETS_MATCH);

		// Add program matchers
		sMatcher.addURI(sAuthority, "program/#", PROGRAM_MATCH);
		sMatcher.addURI(sAuthority, "program/", PROGRAMS_MATCH);

		// Add lookup table matchers for journal assets
		sMatcher.addURI(sAuthority, "journal/#/asset/#", JOURNAL_ASSET_MATCH);
		// query serves journal/#/asset with a join of assets and journal_assets. insert serves it
		// by adding an asset row plus a link row.
		sMatcher.addURI(sAuthority, "journal/#/asset", JOURNAL_ASSETS_MATCH);

		// Add lookup table matchers for form assets
		sMatcher.addURI(sAuthority, "form/#/asset/#", FORM_ASSET_MATCH);
		sMatcher.addURI(sAuthority, "form/#/asset", FORM_ASSETS_MATCH);

		// Add device matchers
		sMatcher.addURI(sAuthority, "device/", DEVICES_MATCH);
		sMatcher.addURI(sAuthority, "device/#", DEVICE_MATCH);

		// Add device asset matchers
		sMatcher.addURI(sAuthority, "device/#/asset", DEVICE_ASSETS_MATCH);
		sMatcher.addURI(sAuthority, "device/#/asset/#", DEVICE_ASSET_MATCH);

		// Add conversation matchers
		sMatcher.addURI(sAuthority, "conversation", CONVERSATIONS_MATCH);
		sMatcher.addURI(sAuthority, "conversation/#", CONVERSATION_MATCH);

		// Add comments matchers
		sMatcher.addURI(sAuthority, "conversation/#/comment", COMMENTS_MATCH);
		sMatcher.addURI(sAuthority, "conversation/#/comment/#", COMMENT_MATCH);

		// Add provider matchers
		sMatcher.addURI(sAuthority, "provider", PROVIDERS_MATCH);
		sMatcher.addURI(sAuthority, "provider/#", PROVIDER_MATCH);

		// Add user asset matchers
		sMatcher.addURI(sAuthority, "user/#/asset", USER_ASSETS_MATCH);
		// user/# and provider/# asset paths both read and write user_assets, with segment 1 stored
		// as user_id. The two prefixes therefore share one id space.
		sMatcher.addURI(sAuthority, "user/#/asset/#", USER_ASSET_MATCH);

		// Add provider asset matchers
		sMatcher.addURI(sAuthority, "provider/#/asset", PROVIDER_ASSETS_MATCH);
		// The singular provider/#/asset/# form is handled only by insert. There it behaves exactly
		// like the collection form and ignores the trailing id.
		sMatcher.addURI(sAuthority, "provider/#/asset/#", PROVIDER_ASSET_MATCH);

		// Add option matchers
		sMatcher.addURI(sAuthority, "option", OPTIONS_MATCH);
		sMatcher.addURI(sAuthority, "option/#", OPTION_MATCH);

		// Add field matchers
		sMatcher.addURI(sAuthority, "field", FIELDS_MATCH);
		sMatcher.addURI(sAuthority, "field/#", FIELD_MATCH);

        // Add provider personal details matcher
        sMatcher.addURI(sAuthority, "providerpersonaldetails",PROVIDER_PERSONAL_DETAILS_MATCH);

        // Add provider contact details matcher
        sMatcher.addURI(sAuthority, "providercontactdetails",PROVIDER_CONTACT_DETAILS_MATCH);

        // Add provider other details matcher
        sMatcher.addURI(sAuthority, "providerotherdetails",PROVIDER_OTHER_DETAILS_MATCH);

        // Add custom food matcher
        sMatcher.addURI(sAuthority, "custom_food",CUSTOM_FOOD_MATCH);

		// Add Stored hashmap matcher
		sMatcher.addURI(sAuthority, "stored_hashmap" ,STORED_HASHMAP_MATCH);

		// Add tracker types matchers
		sMatcher.addURI(sAuthority, "tracker_types#", TRACKER_TYPE_MATCH);
		sMatcher.addURI(sAuthority, "tracker_types", TRACKER_TYPES_MATCH);

		// Add goal unit matchers
		sMatcher.addURI(sAuthority, "goal_unit#", GOAL_UNIT_MATCH);
		sMatcher.addURI(sAuthority, "goal_unit", GOAL_UNITS_MATCH);

        // Add program to form map matchers
        sMatcher.addURI(sAuthority, "m2m_program_2_form#", PROGRAM_FORM_MAP_MATCH);
        sMatcher.addURI(sAuthority, "m2m_program_2_form", PROGRAM_FORM_MAPS_MATCH);

		// Add tracker to form map matchers
		sMatcher.addURI(sAuthority, "m2m_tracker_2_form#", TRACKER_FORM_MAP_MATCH);
		sMatcher.addURI(sAuthority, "m2m_tracker_2_form", TRACKER_FORM_MAPS_MATCH);

	}

	// Database definition helper class
	private class DBHelper extends SQLiteOpenHelper {

		/**
		 * DBHelper is a non-static inner class, so this constructor can call the enclosing
		 * provider's getContext(), which is available once onCreate runs. The null argument
		 * selects the default cursor factory.
		 */
		public DBHelper() {
			super(getContext(), sDbName, null, DB_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this only for a database that has no stored version yet. Every
		 * statement uses IF NOT EXISTS, which is what lets onUpgrade call it again to add tables
		 * that are still missing. Existing tables and their rows are left untouched.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
            // Several INTEGER columns in this schema default to -1. onUpgrade writes the same -1
            // into columns it adds to older tables, so new rows and migrated rows agree.
            db.execSQL("CREATE TABLE IF NOT EXISTS forms (id INTEGER PRIMARY KEY NOT NULL, type_id INTEGER, " +
                    "data_source INTEGER, active INTEGER DEFAULT 0, category INTEGER, " +
                    "server_id INTEGER, title text, name text,is_completed INTEGER DEFAULT 0, " +
                    "parent_id INTEGER DEFAULT -1);");

			// The fields DDL comes from DBConstants.CREATE_FIELDS, which onUpgrade case 2 and
			// dropAndReCreate also run. Changing that constant changes all three places.
			db.execSQL(DBConstants.CREATE_FIELDS);

            db.execSQL("CREATE TABLE IF NOT EXISTS options (id INTEGER PRIMARY KEY NOT NULL, " +
                    "field_id INTEGER, label TEXT, value TEXT);");

            // reminders.tracker_id and targets.tracker_id refer to this id by value only, with no
            // foreign key. Related rows must therefore be removed table by table, as
            // deleteTracker, deleteTarget and deleteReminder do.
            db.execSQL("CREATE TABLE IF NOT EXISTS trackers (id INTEGER PRIMARY KEY NOT NULL, name TEXT, " +
                    "category_id INTEGER, module_id INTEGER, type_id INTEGER, updated_by TEXT, " +
                    "updated_on INTEGER, enabled INTEGER, start INTEGER, end INTEGER, program_id INTEGER DEFAULT -1, " +
                    "description TEXT, display_message TEXT, badge_title TEXT, tracker_goal TEXT, tracker_creator TEXT " +
                    ");");

            // tracker_id defaults to -1. clearTrackers deletes only reminders with tracker_id > 0,
            // so rows left at -1 survive it.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (id INTEGER PRIMARY KEY NOT NULL, title TEXT, " +
                    "display_time INTEGER, status TEXT, form_id INTEGER DEFAULT -1, form_name TEXT, " +
                    "start_time INTEGER, rrule TEXT, tracker_id INTEGER DEFAULT -1, server_id INTEGER DEFAULT -1, " +
                    "is_active INTEGER, is_notification INTEGER, reminder_modes INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS journal (id INTEGER PRIMARY KEY NOT NULL, " +
                    "server_id INTEGER DEFAULT -1, parent_id INTEGER DEFAULT -1, " +
                    "unread_count INTEGER,messageThread_id INTEGER, like_count INTEGER DEFAULT -1, " +
                    "is_liked INTEGER, total_message_count INTEGER DEFAULT -1, message_content TEXT, " +
                    "message_type INTEGER, read_status INTEGER, receiver_id INTEGER, " +
                    "form_id INTEGER DEFAULT -1, category INTEGER DEFAULT -1, data TEXT, " +
                    "form_name TEXT, sequence_no INTEGER DEFAULT 1,date INTEGER, " +
                    "reading_type INTEGER, reading_value TEXT, note TEXT, provider_list TEXT, " +
                    "mode INTEGER DEFAULT 2, manufacturer TEXT DEFAULT NULL, model TEXT DEFAULT NULL);");

            // min_metric, max_metric and target_metric are declared with no type. SQLite stores
            // whatever value type is written to them, and they default to -1.
            db.execSQL("CREATE TABLE IF NOT EXISTS targets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "tracker_id INTEGER, form_id INTEGER, goal_unit_id INTEGER, " +
                    "reading_type_id INTEGER, field_name TEXT, min INTEGER, " +
                    "max INTEGER, count INTEGER, target INTEGER DEFAULT -1, " +
                    "min_metric DEFAULT -1, max_metric DEFAULT -1, target_metric DEFAULT -1, " +
                    "med_name TEXT, strength TEXT, strength_unit TEXT, medinfo_id INTEGER, " +
                    "prescribed_by TEXT, instructions TEXT, reason TEXT, set_number INTEGER " +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS tracker_types (id INTEGER PRIMARY KEY, " +
                    "logtype_id NUMBER, logtype_name TEXT, data_source INTEGER, label TEXT, " +
                    "name TEXT, category_id NUMBER, category_label TEXT, badge_calculation INTEGER, " +
					"is_weekly INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS goal_unit (id INTEGER PRIMARY KEY, " +
                    "server_string TEXT, conv_formula TEXT, metric INTEGER" +
                    ");");

            // Both m2m tables lack an id and a primary key, so the same pair can be stored more
            // than once. Rows leave through deleteFormMapforTracker, which works by tracker_id, or
            // through the clear helpers, which empty the whole table.
            db.execSQL("CREATE TABLE IF NOT EXISTS m2m_program_2_form (form_id INTEGER  , " +
					"program_code TEXT" +
                    ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS m2m_tracker_2_form (tracker_id  INTEGER  , " +
					"form_name TEXT" +
					")");

            db.execSQL("CREATE TABLE IF NOT EXISTS programs (id INTEGER PRIMARY KEY NOT NULL, " +
                    "name TEXT, description TEXT, price REAL, start INTEGER, " +
                    "end INTEGER, duration INTEGER, type TEXT, " +
                    "department TEXT, partner_org TEXT, auto_renew INTEGER, " +
                    "display_price INTEGER, stingy INTEGER, payment_req INTEGER, " +
                    "profile_form_id INTEGER, content_url TEXT, intro_url TEXT);");

            // field_id defaults to -1 and server_id to -1. Readings hang off a journal row through
            // journal_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS journal_readings (id INTEGER PRIMARY KEY NOT NULL, " +
                    "journal_id INTEGER, server_id INTEGER DEFAULT -1, reading_type INTEGER, " +
                    "reading_value TEXT, field_id INTEGER DEFAULT -1, goal_unit INTEGER);");

            // assets.id is INTEGER PRIMARY KEY, so SQLite assigns it on insert. insert passes that
            // new rowid to the link tables as asset_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "location TEXT, type TEXT, server_id INTEGER DEFAULT -1, is_deleted INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS journal_assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "journal_id INTEGER, asset_id INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS form_assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "form_id INTEGER, asset_id INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS devices ( id INTEGER PRIMARY KEY, " +
                    "make VARCHAR , type VARCHAR, model VARCHAR, " +
                    "serial_no VARCHAR, battery_unit VARCHAR, mac_address VARCHAR" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS device_assets (id INTEGER PRIMARY KEY, " +
                    "device_id INTEGER, asset_id INTEGER)");

			// This id has no INTEGER type, so it is not a rowid alias and SQLite does not generate
			// it. Because it is also NOT NULL, every insert into conversations, comments or
			// providers must supply id in its values.
			db.execSQL("CREATE TABLE IF NOT EXISTS conversations (id PRIMARY KEY NOT NULL, " +
					"server_id INTEGER, journal_id INTEGER, provider_id INTEGER, title TEXT, " +
					"created INTEGER, modified INTEGER" +
					");");

			db.execSQL("CREATE TABLE IF NOT EXISTS comments (id PRIMARY KEY NOT NULL, " +
					"server_id INTEGER, conversation_id INTEGER, sender_id INTEGER, " +
					"message TEXT, created INTEGER" +
					");");

			db.execSQL("CREATE TABLE IF NOT EXISTS providers (id PRIMARY KEY NOT NULL, " +
					"program_id INTEGER, first_name TEXT, last_name TEXT, " +
					"salutation TEXT, description TEXT, phone_num TEXT, " +
					"email TEXT" +
					");");

            // SQL query for User Assets table
			db.execSQL("CREATE TABLE IF NOT EXISTS user_assets (id PRIMARY KEY NOT NULL, " +
					"user_id INTEGER, asset_id INTEGER" +
					");");

			// The three provider detail tables have no primary key and tie rows to a provider only
			// through userId.
			db.execSQL("CREATE TABLE IF NOT EXISTS provider_personal_details (name TEXT, company TEXT, " +
					"imgUrl TEXT, thumbImgUrl TEXT, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS provider_contact_details (email TEXT NOT NULL, address TEXT NULL, " +
					"mobilePrimaryNo TEXT NULL, mobileSecondaryNo TEXT NULL, landLineNo TEXT NULL, " +
					"fax TEXT NULL, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS provider_other_details (providerAwards TEXT NULL, " +
					"providerBlogPost TEXT NULL, providerBooks TEXT NULL, " +
					"providerCertifications TEXT NULL, providerEducations TEXT NULL, providerExperiences TEXT NULL, " +
					"providerQuotes TEXT NULL, providerSpecialities TEXT NULL, providerSpokenLanguages TEXT NULL, " +
					"providerDiseases TEXT NULL, providerServicesOffered TEXT NULL, " +
					"role TEXT, shortSummary TEXT NULL, longSummary TEXT NULL, " +
					"approach TEXT NULL, website TEXT NULL, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS custom_food (foodCode TEXT, userId INTEGER, food_name TEXT, " +
					"foodItemId INTEGER, portionDesc TEXT);");

            // No uniqueness is enforced on (map_name, key), so inserting the same key again adds a
            // row instead of replacing the old one. deleteStoredHashMapEntry removes every row
            // with that pair.
            db.execSQL("CREATE TABLE IF NOT EXISTS stored_hashmap (map_name TEXT, " +
						"key TEXT, " +
						"value TEXT" +
						");");

		}

		/**
		 * The cases have no breaks, so a database at version N runs every step from N up to 22 in
		 * order. For example, oldVersion 20 adds reminders.is_active, then server_id on
		 * journal_readings and assets, then assets.is_deleted. An oldVersion that matches no case
		 * changes nothing, and newVersion is never read. SQLiteOpenHelper runs this inside one
		 * transaction, so an exception rolls back all steps.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (oldVersion) {
                case 1:
                    // Add journal parent ID column and set all to -1
                    SQLiteStatement state = db.compileStatement("ALTER TABLE journal ADD COLUMN parent_id INTEGER");
					// Each compiled statement is executed once and closed right away to release
					// it.
					state.execute();
					state.close();
					// ALTER TABLE without a default leaves existing rows NULL. This update
					// therefore sets parent_id to -1 on every journal row.
					ContentValues values = new ContentValues(1);
					values.put("parent_id", -1);
					db.update("journal", values, null, null);
                // Version-2 databases gain the fields and options tables here.
                case 2:
                    db.execSQL(DBConstants.CREATE_FIELDS);
                    db.execSQL("CREATE TABLE IF NOT EXISTS options (id INTEGER PRIMARY KEY NOT NULL, " +
                            "field_id INTEGER, label TEXT, value TEXT);");
                // Version-3 databases gain the programs table here.
                case 3:
                    db.execSQL("CREATE TABLE IF NOT EXISTS programs (id INTEGER PRIMARY KEY NOT NULL, " +
                            "name TEXT, description TEXT, price REAL, start INTEGER, " +
                            "end INTEGER, duration INTEGER, type TEXT, " +
                            "department TEXT, partner_org TEXT, auto_renew INTEGER, " +
                            "display_price INTEGER, stingy INTEGER, payment_req INTEGER, " +
                            "profile_form_id INTEGER, content_url TEXT, intro_url TEXT);");
                case 4:
                    SQLiteStatement form1 = db.compileStatement("ALTER TABLE forms ADD COLUMN server_id INTEGER;");
                    form1.execute();
                    form1.close();
                    // Backfills -1 into the new forms.server_id column, which would otherwise be
                    // NULL on existing rows.
                    SQLiteStatement form2 = db.compileStatement("UPDATE forms SET server_id = -1;");
                    form2.execute();
                    form2.close();
                case 5:
                    // Adds reading_type and reading_value to journal as two separate ALTER
                    // statements, because SQLite adds only one column per ALTER.
                    SQLiteStatement journal1 = db.compileStatement("ALTER TABLE journal ADD COLUMN reading_type INTEGER;");
                    journal1.execute();
                    journal1.close();
                    SQLiteStatement journal2 = db.compileStatement("ALTER TABLE journal ADD COLUMN reading_value TEXT;");
                    journal2.execute();
                    journal2.close();
                case 6:
                    // Drops journal with all its rows, then onCreate recreates it with the current
                    // full definition. Tables that already exist are kept because of IF NOT
                    // EXISTS, and any table the database still lacks is created here as well.
                    db.execSQL("DROP TABLE journal");
                    onCreate(db);
                // Version-7 databases gain forms.parent_id with a -1 default, so existing rows
                // read -1 without a separate update.
                case 7:
                    // Add form parent ID column defaulting to -1
                    SQLiteStatement stateMigrate = db.compileStatement("ALTER TABLE forms ADD COLUMN parent_id INTEGER DEFAULT -1;");
                    stateMigrate.execute();
                    stateMigrate.close();
                case 8:
                    // Creates whatever tables of the current schema the database still lacks.
                    // Existing tables keep their columns and rows.
                    onCreate(db);
                case 9:
                    // Drops conversations with its rows, and onCreate then recreates it with the
                    // current columns.
                    SQLiteStatement conversations = db.compileStatement("DROP TABLE conversations ");
                    conversations.execute();
                    conversations.close();
                    onCreate(db);
                case 10:
                    SQLiteStatement fields = db.compileStatement("ALTER TABLE fields ADD COLUMN goal_unit INTEGER;");
                    fields.execute();
                    fields.close();
                case 11:
                    SQLiteStatement journalReading = db.compileStatement("ALTER TABLE journal_readings ADD COLUMN goal_unit INTEGER;");
                    journalReading.execute();
                    journalReading.close();
                case 12:
                    SQLiteStatement reminders = db.compileStatement("ALTER TABLE reminders ADD COLUMN server_id INTEGER DEFAULT -1;");
                    reminders.execute();
                    reminders.close();
                case 13:
                    SQLiteStatement target = db.compileStatement("ALTER TABLE targets ADD COLUMN target INTEGER DEFAULT -1;");
                    target.execute();
                    target.close();
                case 14:
                    SQLiteStatement reminder = db.compileStatement("ALTER TABLE reminders ADD COLUMN tracker_id INTEGER DEFAULT -1;");
                    reminder.execute();
                    reminder.close();
				case 15:
					SQLiteStatement fieldParent = db.compileStatement("ALTER TABLE fields ADD COLUMN parent_id INTEGER DEFAULT -1;");
					fieldParent.execute();
					fieldParent.close();
				case 16:
					// All three statements are compiled before any runs. Each adds one untyped
					// column that defaults to -1.
					SQLiteStatement minMetric = db.compileStatement("ALTER TABLE targets ADD COLUMN min_metric DEFAULT -1");
					SQLiteStatement maxMetric = db.compileStatement("ALTER TABLE targets ADD COLUMN max_metric DEFAULT -1");
					SQLiteStatement targetMetric = db.compileStatement("ALTER TABLE targets ADD COLUMN target_metric DEFAULT -1");
					minMetric.execute();
					maxMetric.execute();
					targetMetric.execute();
					minMetric.close();
					maxMetric.close();
					targetMetric.close();
				case 17:
					SQLiteStatement defIndex = db.compileStatement("ALTER TABLE fields ADD COLUMN default_index INTEGER DEFAULT -1");
					defIndex.execute();
					defIndex.close();
				case 18:
					SQLiteStatement fieldHint = db.compileStatement("ALTER TABLE fields ADD COLUMN hint TEXT");
					fieldHint.execute();
					fieldHint.close();
				case 19:
					SQLiteStatement trackerDesc = db.compileStatement("ALTER TABLE trackers ADD COLUMN description TEXT");
					SQLiteStatement trackerDisplay = db.compileStatement("ALTER TABLE trackers ADD COLUMN display_message TEXT");
					trackerDesc.execute();
					trackerDisplay.execute();
					trackerDesc.close();
					trackerDisplay.close();
				case 20:
					SQLiteStatement reminderActive = db.compileStatement("ALTER TABLE reminders ADD COLUMN is_active INTEGER");
					reminderActive.execute();
					reminderActive.close();
				case 21:
					// Version 21 adds server_id, defaulting to -1, to two tables: journal_readings
					// and then assets.
					SQLiteStatement readingServer = db.compileStatement("ALTER TABLE journal_readings ADD COLUMN server_id INTEGER DEFAULT -1");
					readingServer.execute();
					readingServer.close();

					SQLiteStatement assetServer = db.compileStatement("ALTER TABLE assets ADD COLUMN server_id INTEGER DEFAULT -1");
					assetServer.execute();
					assetServer.close();
				case 22:
					// The new column has no default, so existing asset rows read NULL for
					// is_deleted.
					SQLiteStatement isDeleted = db.compileStatement("ALTER TABLE assets ADD COLUMN is_deleted INTEGER");
					isDeleted.execute();
					isDeleted.close();
			}
		}
	}
	 
	/**
	 * Returns null for every URI, so no MIME type is reported for any path.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * query resolves the table and ids, replaces or extends the selection, and then runs either a
	 * plain table query or, for asset collections, a raw join. The caller owns the returned cursor
	 * and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String tableName = "";
		// -1 means "no id". A "#" segment is digits only, so a parsed id is never negative.
		// Integer.parseInt throws NumberFormatException for a digit string beyond int range.
		int index = -1;
		// Holds the parent id read from path segment 1 of nested URIs.
		long index2 = -1;
		boolean lookupTable = false;

		// Each single-row case parses the last segment into index and has no break. It falls into
		// its collection case to pick up the table name and, for nested paths, the parent id.
		switch (sMatcher.match(uri)) {
			case FORM_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case FORMS_MATCH:
				tableName = "forms";
				break;
			case JOURNAL_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case JOURNALS_MATCH:
				tableName = "journal";
				break;
			case REMINDER_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case REMINDERS_MATCH:
				tableName = "reminders";
				break;
			case TRACKER_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case TRACKERS_MATCH:
				tableName = "trackers";
				break;
			case TARGET_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case TARGETS_MATCH:
				// For tracker/4/target/9, getPathSegments() is [tracker, 4, target, 9]. Segment 1
				// gives tracker 4, while the last segment already gave target 9.
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "targets";
				break;
			case FORM_FIELD_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case FORM_FIELDS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "fields";
				break;
			case JOURNAL_READING_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case JOURNAL_READINGS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "journal_readings";
				break;
			case ASSET_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case ASSETS_MATCH:
				tableName = "assets";
				break;
			case PROGRAM_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case PROGRAMS_MATCH:
				tableName = "programs";
				break;
			// The form, journal and device asset collections set only the parent id here. The join
			// further down serves them, and the table name set here is not used on that path.
			case FORM_ASSETS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "form_assets";
				break;
			case JOURNAL_ASSETS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "journal_assets";
				break;
            case DEVICE_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
            case DEVICES_MATCH:
                tableName = "devices";
                break;
			case DEVICE_ASSETS_MATCH:
                index2 = Integer.parseInt(uri.getPathSegments().get(1));
                tableName = "device_assets";
                break;
			case CONVERSATION_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case CONVERSATIONS_MATCH:
				tableName = "conversations";
				break;
			case COMMENT_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case COMMENTS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "comments";
				break;
			case PROVIDER_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
            case PROVIDERS_MATCH:
                tableName = "providers";
                break;
			// User and provider asset collections share user_assets, and both are filtered on
			// user_id below.
			case USER_ASSETS_MATCH:
			case PROVIDER_ASSETS_MATCH:
				index2 = Integer.parseInt(uri.getPathSegments().get(1));
				tableName = "user_assets";
				break;
			case OPTION_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case OPTIONS_MATCH:
				tableName = "options";
				break;
			case FIELD_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case FIELDS_MATCH:
				tableName = "fields";
				break;
            case PROVIDER_PERSONAL_DETAILS_MATCH:
                // The spaces around these names end up unchanged in the FROM clause of the
                // generated SQL.
                tableName = " provider_personal_details ";
                break;
            case PROVIDER_CONTACT_DETAILS_MATCH:
                tableName = " provider_contact_details ";
                break;
            case PROVIDER_OTHER_DETAILS_MATCH:
                tableName = " provider_other_details ";
                break;
            case CUSTOM_FOOD_MATCH:
                tableName = " custom_food ";
                break;
			// With no id in the path, the caller's selection and selectionArgs pass through
			// unchanged.
			case STORED_HASHMAP_MATCH:
				tableName = "stored_hashmap";
				break;

			case TRACKER_TYPE_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case TRACKER_TYPES_MATCH:
				tableName = "tracker_types";
				break;
			case GOAL_UNIT_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case GOAL_UNITS_MATCH:
				tableName = "goal_unit";
				break;
            case PROGRAM_FORM_MAP_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
            case PROGRAM_FORM_MAPS_MATCH:
                tableName = "m2m_program_2_form";
                break;
			case TRACKER_FORM_MAP_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
			case TRACKER_FORM_MAPS_MATCH:
				tableName = "m2m_tracker_2_form";
				break;
		}

        // When a row id is present, the caller's selection and selectionArgs are discarded and
        // replaced, so a single-row URI cannot be narrowed any further.
        if (index != -1) {
            selection = "id = ?";
            if (index2 != -1) {
                // Only TARGET, JOURNAL_READING, COMMENT and FORM_FIELD set both ids. The final
                // else therefore handles FORM_FIELD_MATCH, whose parent is a form.
                if (sMatcher.match(uri) == TARGET_MATCH) {
                    selection += " AND tracker_id = ?";
                } else if (sMatcher.match(uri) == JOURNAL_READING_MATCH) {
                    selection += " AND journal_id = ?";
                } else if (sMatcher.match(uri) == COMMENT_MATCH) {
                    selection += " AND conversation_id = ?";
                } else {
                    selection += " AND form_id = ?";
                }
                // Arguments follow the placeholders: row id first, parent second. For
                // form/2/field/5 this gives ["5", "2"].
                selectionArgs = new String[2];
                selectionArgs[0] = String.valueOf(index);
                selectionArgs[1] = String.valueOf(index2);
            } else {
                selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(index);
            }
        } else if (index2 != -1) {
            if (selection == null) {
                selection = "";
            }
            if (sMatcher.match(uri) == TARGETS_MATCH) {
                selection += " tracker_id = ?";
            } else if (sMatcher.match(uri) == JOURNAL_READINGS_MATCH) {
                selection += " journal_id = ?";
            } else if (sMatcher.match(uri) == JOURNAL_ASSETS_MATCH) {
				selection += " journal_id = ?";
				// Marking the request as a lookup routes it to the assets join below instead of a
				// plain query on journal_assets.
				lookupTable = true;
			} else if (sMatcher.match(uri) == FORM_ASSETS_MATCH) {
				selection += " form_id = ?";
				lookupTable = true;
			} else if (sMatcher.match(uri) == DEVICE_ASSETS_MATCH) {
                selection += " device_id = ?";
                lookupTable = true;
            } else if (sMatcher.match(uri) == COMMENTS_MATCH) {
                selection += " conversation_id = ?";
            } else if (sMatcher.match(uri) == USER_ASSETS_MATCH) {
                selection += " user_id = ?";
				lookupTable = true;
			} else if (sMatcher.match(uri) == PROVIDER_ASSETS_MATCH) {
                selection += " user_id = ?";
				lookupTable = true;
			} else {
				// Only FORM_FIELDS_MATCH reaches this branch, and it filters fields by their form.
				selection += " form_id = ?";
            }
            selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(index2);
        }

		Cursor cr = null;
		if (lookupTable) {
			// Asset lookups join the assets table with the matching link table
			if (sMatcher.match(uri) == JOURNAL_ASSETS_MATCH) {
				// The join returns every column of assets followed by those of the link table. On
				// this path projection, selection, selectionArgs and sortOrder are all ignored,
				// and the parent id alone filters the rows.
				cr = mHelper.getReadableDatabase().rawQuery("SELECT * FROM assets INNER JOIN journal_assets ON " +
						"assets.id = journal_assets.asset_id WHERE journal_assets.journal_id = ?", new String[]{
						String.valueOf(index2)
				});
			} else if (sMatcher.match(uri) == FORM_ASSETS_MATCH) {
				cr = mHelper.getReadableDatabase().rawQuery("SELECT * FROM assets INNER JOIN form_assets ON " +
						"assets.id = form_assets.asset_id WHERE form_assets.form_id = ?", new String[]{
						String.valueOf(index2)
				});
			} else if (sMatcher.match(uri) == DEVICE_ASSETS_MATCH) {
                cr = mHelper.getReadableDatabase().rawQuery("SELECT * FROM assets INNER JOIN device_assets ON " +
                        "assets.id = device_assets.asset_id WHERE device_assets.device_id = ?", new String[]{
                        String.valueOf(index2)
                });
            } else if ((sMatcher.match(uri) == USER_ASSETS_MATCH) || (sMatcher.match(uri) == PROVIDER_ASSETS_MATCH)){
                cr = mHelper.getReadableDatabase().rawQuery("SELECT * FROM assets INNER JOIN user_assets ON " +
                        "assets.id = user_assets.asset_id WHERE user_assets.user_id = ?", new String[]{
                        String.valueOf(index2)
                });
            }
		} else {
			// Ordinary tables go through SQLiteDatabase.query, using the table name, selection and
			// arguments resolved above along with the caller's projection and sortOrder.
			cr = mHelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}
		return cr;
	}

	/**
	 * insert picks a table from the path and writes values into it. For asset-link paths it then
	 * adds a link row. It returns the request URI with the new row id appended.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = "";
		int index = -1;
		int assetType = -1;
		switch (sMatcher.match(uri)) {
			case FORM_MATCH:
			case FORMS_MATCH:
				tableName = "forms";
				// assetType records which single-row code the request belongs to. After the
				// insert, only the four asset-link values are read from it.
				assetType = FORM_MATCH;
				break;
			case JOURNAL_MATCH:
			case JOURNALS_MATCH:
				tableName = "journal";
				assetType = JOURNAL_MATCH;
				break;
			case REMINDER_MATCH:
			case REMINDERS_MATCH:
				tableName = "reminders";
				assetType = REMINDER_MATCH;
				break;
			case TRACKER_MATCH:
			case TRACKERS_MATCH:
				tableName = "trackers";
				assetType = TRACKER_MATCH;
				break;
			case TARGET_MATCH:
			case TARGETS_MATCH:
				tableName = "targets";
				assetType = TARGET_MATCH;
				break;
			case FORM_FIELD_MATCH:
			case FORM_FIELDS_MATCH:
				tableName = "fields";
				assetType = FORM_FIELD_MATCH;
				break;
			case JOURNAL_READING_MATCH:
			case JOURNAL_READINGS_MATCH:
				tableName = "journal_readings";
				assetType = JOURNAL_READING_MATCH;
				break;
			case ASSET_MATCH:
			case ASSETS_MATCH:
				tableName = "assets";
				assetType = ASSET_MATCH;
				break;
			case PROGRAM_MATCH:
			case PROGRAMS_MATCH:
				tableName = "programs";
				assetType = PROGRAM_MATCH;
				break;
			case FORM_ASSET_MATCH:
			case FORM_ASSETS_MATCH:
				tableName = "assets";
				// Segment 1 is the parent id. For example, form/7/asset and form/7/asset/3 both
				// give 7, and the trailing id is ignored.
				index = Integer.parseInt(uri.getPathSegments().get(1));
				assetType = FORM_ASSET_MATCH;
				break;
			case JOURNAL_ASSET_MATCH:
			case JOURNAL_ASSETS_MATCH:
				tableName = "assets";
				index = Integer.parseInt(uri.getPathSegments().get(1));
				assetType = JOURNAL_ASSET_MATCH;
				break;
            case DEVICE_MATCH:
            case DEVICES_MATCH:
                tableName = "devices";
                assetType = DEVICE_MATCH;
                break;
            case DEVICE_ASSET_MATCH:
            case DEVICE_ASSETS_MATCH:
                tableName = "assets";
                index = Integer.parseInt(uri.getPathSegments().get(1));
                assetType = DEVICE_ASSET_MATCH;
                break;
			case CONVERSATION_MATCH:
			case CONVERSATIONS_MATCH:
				tableName = "conversations";
				assetType = CONVERSATION_MATCH;
				break;
			case COMMENT_MATCH:
			case COMMENTS_MATCH:
				tableName = "comments";
				assetType = COMMENT_MATCH;
				break;
			case PROVIDER_MATCH:
			case PROVIDERS_MATCH:
				tableName = "providers";
				assetType = PROVIDER_MATCH;
				break;
			case USER_ASSET_MATCH:
			case USER_ASSETS_MATCH:
            // User and provider asset paths both link through user_assets, with user_id set to
            // segment 1.
            case PROVIDER_ASSET_MATCH:
            case PROVIDER_ASSETS_MATCH:
				tableName = "assets";
				index = Integer.parseInt(uri.getPathSegments().get(1));
				assetType = USER_ASSET_MATCH;
				break;
			case OPTION_MATCH:
			case OPTIONS_MATCH:
				tableName = "options";
				assetType = OPTION_MATCH;
				break;
			case FIELD_MATCH:
			case FIELDS_MATCH:
				tableName = "fields";
				assetType = FIELD_MATCH;
				break;
            // These tables get no assetType and no parent id, so the row is inserted as given with
            // no link step.
            case PROVIDER_PERSONAL_DETAILS_MATCH:
                tableName = "provider_personal_details";
                    break;
            case PROVIDER_CONTACT_DETAILS_MATCH:
                tableName = "provider_contact_details";
                break;
            case PROVIDER_OTHER_DETAILS_MATCH:
                tableName = "provider_other_details";
                break;
            case CUSTOM_FOOD_MATCH:
                tableName = "custom_food";
                break;
			case STORED_HASHMAP_MATCH:
				tableName = "stored_hashmap";
				break;
			case TRACKER_TYPES_MATCH:
			case TRACKER_TYPE_MATCH:
				tableName = "tracker_types";
				assetType = TRACKER_TYPE_MATCH;
				break;
			case GOAL_UNIT_MATCH:
			case GOAL_UNITS_MATCH:
				tableName = "goal_unit";
				assetType = GOAL_UNIT_MATCH;
				break;
            case PROGRAM_FORM_MAPS_MATCH:
            case PROGRAM_FORM_MAP_MATCH:
                tableName = "m2m_program_2_form";
                assetType = PROGRAM_FORM_MAP_MATCH;
                break;
			case TRACKER_FORM_MAP_MATCH:
			case TRACKER_FORM_MAPS_MATCH:
				tableName = "m2m_tracker_2_form";
				assetType = TRACKER_FORM_MAP_MATCH;
				break;
		}

		// SQLiteDatabase.insert returns -1 when the row cannot be written, and otherwise the new
		// rowid.
		long id = mHelper.getWritableDatabase().insert(tableName, null, values);
		// index is set only on asset-link paths. The link row is written in a separate call after
		// the asset, not in a transaction. For example, form/7/asset writes asset row 12, then a
		// form_assets row with form_id 7 and asset_id 12.
		if (index != -1) {
			if (assetType == FORM_ASSET_MATCH) {
				ContentValues values2 = new ContentValues();
				values2.put("form_id", index);
				values2.put("asset_id", id);
				mHelper.getWritableDatabase().insert("form_assets", null, values2);
			}
			if (assetType == JOURNAL_ASSET_MATCH) {
				ContentValues values2 = new ContentValues();
				values2.put("journal_id", index);
				values2.put("asset_id", id);
				mHelper.getWritableDatabase().insert("journal_assets", null, values2);
			}
            if (assetType == DEVICE_ASSET_MATCH) {
                ContentValues values2 = new ContentValues();
                values2.put("device_id", index);
                values2.put("asset_id", id);
                mHelper.getWritableDatabase().insert("device_assets", null, values2);
            }
			if (assetType == USER_ASSET_MATCH) {
                ContentValues values2 = new ContentValues();
                values2.put("user_id", index);
                values2.put("asset_id", id);
                mHelper.getWritableDatabase().insert("user_assets", null, values2);
            }
		}
		// Appends the id to the incoming URI. An insert on .../form/7/asset returns
		// .../form/7/asset/12, one on .../journal returns .../journal/<id>, and a failed insert
		// yields a URI ending in -1.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/**
	 * Removes every entry of the named map, and leaves other map names untouched.
	 */
	public static void deleteStoredHashMap(String hashmapName){
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("stored_hashmap","map_name=?",new String[]{hashmapName});
		}
	}

	/**
	 * Removes all rows matching both the map name and the key, including duplicates.
	 */
	public static void deleteStoredHashMapEntry(String hashmapName,String key){
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("stored_hashmap","map_name=? AND key=?",new String[]{hashmapName,key});
		}
	}

	/**
	 * The Integer argument is dereferenced by toString(), so passing null throws
	 * NullPointerException.
	 */
	public static void deleteGoalUnit(Integer goalUnitId){
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("goal_unit","id=?",new String[]{goalUnitId.toString()});
		}
	}

	/**
	 * As with deleteGoalUnit, passing a null id throws NullPointerException.
	 */
	public static void deleteTrackerType(Integer trackerTypeId){
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("tracker_types","id=?",new String[]{trackerTypeId.toString()});
		}
	}

	/**
	 * Deletes only the field row. Its sub-fields and options stay until deleteSubField and
	 * deleteOption are called for it.
	 */
	public static void deleteField(long fieldId) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("fields", "id=?", new String[]{String.valueOf(fieldId)});
		}
	}

	/**
	 * Deletes the form row and every field carrying its form_id. The options of those fields and
	 * the form's form_assets links are not touched here.
	 */
	public static void deleteForm(long formID) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("forms", "id=?", new String[]{String.valueOf(formID)});
			db.delete("fields", "form_id=?", new String[]{String.valueOf(formID)});
		}
	}

    /**
     * Deletes only the journal row. Its readings go through a delete on the journal/<id>/reading
     * URI.
     */
    public static void deleteJournal(long journalId) {
        if(mHelper!= null) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.delete("journal", "id=?", new String[]{String.valueOf(journalId)});
        }
    }

	/**
	 * Deletes the children of the field, meaning rows whose parent_id is this id, not the field
	 * itself.
	 */
	public static void deleteSubField(int fieldID) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("fields", "parent_id=?", new String[]{String.valueOf(fieldID)});
		}
	}

	/**
	 * Removes every form-name mapping row of the tracker.
	 */
	public static void deleteFormMapforTracker(int trackerId) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("m2m_tracker_2_form", "tracker_id=?", new String[]{String.valueOf(trackerId)});
		}
	}

	/**
	 * The parameter is a tracker id, and every target of that tracker is removed.
	 */
	public static void deleteTarget(long trackerId) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("targets", "tracker_id=?", new String[]{String.valueOf(trackerId)});
		}
	}

	/**
	 * Removes the tracker's reminders. Reminders left at the default tracker_id of -1 are
	 * unaffected.
	 */
	public static void deleteReminder(long trackerId) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("reminders", "tracker_id=?", new String[]{String.valueOf(trackerId)});
		}
	}

	/**
	 * Deletes only the tracker row. Its targets, reminders and form mappings need deleteTarget,
	 * deleteReminder and deleteFormMapforTracker.
	 */
	public static void deleteTracker(long trackerId) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("trackers", "id=?", new String[]{String.valueOf(trackerId)});
		}
	}

	/**
	 * Removes every option whose field_id matches the given field.
	 */
	public static void deleteOption(int fieldID) {
		if(mHelper!= null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete("options", "field_id=?", new String[]{String.valueOf(fieldID)});
		}
	}

    /**
     * Single-row URIs delete by id, and journal/<id>/reading deletes that entry's readings. Other
     * collection URIs, and any selection the caller passes, result in a return of 0 with no rows
     * removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only single-row codes set this. The parent id in a nested path is never checked, so
        // tracker/4/target/9 deletes target 9 whatever its tracker_id is.
        int index = -1;
        String tableName = "";
        switch (sMatcher.match(uri)) {
            case FORM_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "forms";
                break;
            case JOURNAL_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "journal";
                break;
            case REMINDER_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "reminders";
                break;
            case TRACKER_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "trackers";
                break;
            case TARGET_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "targets";
                break;
            case FORM_FIELD_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "fields";
                break;
            case JOURNAL_READING_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "journal_readings";
                break;
            case JOURNAL_READINGS_MATCH:
                // journal/<id>/reading: every reading of that entry, which Form.saveEntry writes anew
                return mHelper.getWritableDatabase().delete("journal_readings", "journal_id = ?",
                        new String[]{uri.getPathSegments().get(1)});
            case ASSET_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "assets";
                break;
            case PROGRAM_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "programs";
                break;
            case DEVICE_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "devices";
                break;
            case CONVERSATION_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "conversations";
                break;
            case COMMENT_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "comments";
                break;
            case PROVIDER_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "providers";
                break;
            case OPTION_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "options";
                break;
            case FIELD_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "fields";
                break;
			case TRACKER_TYPE_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
				tableName = "tracker_types";
				break;
			case GOAL_UNIT_MATCH:
				index = Integer.parseInt(uri.getLastPathSegment());
				tableName = "goal_unit";
				break;
            case PROGRAM_FORM_MAP_MATCH:
                index = Integer.parseInt(uri.getLastPathSegment());
                tableName = "m2m_program_2_form";
                break;
        }
        int count = 0;
        if (index != -1) {
			// Before an asset is deleted, its journal_assets link rows are removed. Links in
			// form_assets, device_assets and user_assets stay in place.
			if (sMatcher.match(uri) == ASSET_MATCH) {
				mHelper.getWritableDatabase().delete("journal_assets",
						"asset_id = ? ",
						new String[]{String.valueOf(index)});
			}
            // The caller's selection and arguments are overwritten with the parsed id.
            selectionArgs = new String[1];
            selectionArgs[0] = String.valueOf(index);
            selection = "id = ?";
            // count is the number of rows SQLiteDatabase.delete removed, which is 0 when no row
            // has that id.
            count = mHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
		}
		return count;
	}

	/**
	 * update changes rows only for single-row URIs. The caller's selection and selectionArgs are
	 * ignored, and collection URIs return 0 without touching the database.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int id = -1;
		String tableName = "";
		switch (sMatcher.match(uri)) {
			case FORM_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "forms";
				break;
			case JOURNAL_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "journal";
				break;
			case REMINDER_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "reminders";
				break;
			case TRACKER_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "trackers";
				break;
			// As in delete, the tracker id in tracker/4/target/9 is not checked, and only the
			// target id is used.
			case TARGET_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "targets";
				break;
			case FORM_FIELD_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "fields";
				break;
			case JOURNAL_READING_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "journal_readings";
				break;
			case ASSET_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "assets";
				break;
			case PROGRAM_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "programs";
				break;
			case DEVICE_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "devices";
				break;
			case CONVERSATION_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "conversations";
				break;
			case COMMENT_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "comments";
				break;
			case PROVIDER_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "providers";
				break;
			case OPTION_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "options";
				break;
			case FIELD_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "fields";
				break;
			case CUSTOM_FOOD_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "custom_food";
				break;
			case TRACKER_TYPE_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "tracker_types";
				break;
			case GOAL_UNIT_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "goal_unit";
				break;
            case PROGRAM_FORM_MAP_MATCH:
                id = Integer.parseInt(uri.getLastPathSegment());
                tableName = "m2m_program_2_form";
                break;
			case TRACKER_FORM_MAP_MATCH:
				id = Integer.parseInt(uri.getLastPathSegment());
				tableName = "m2m_tracker_2_form";
				break;
		}

		int count = 0;

		if (id != -1) {
			selectionArgs = new String[1];
			selectionArgs[0] = String.valueOf(id);
			selection = "id = ?";
			// Returns the number of rows SQLiteDatabase.update changed, 0 when no row has the id.
			count = mHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
		}

		return count;
	}


	// Direct access to the writable database.
	public static SQLiteDatabase getSQLiteDatabase() {
		// There is no null check, so calling this before onCreate throws NullPointerException.
		// Writes made through this handle bypass the URI routing above.
		return mHelper.getWritableDatabase();
	}

	/**
	 * Erases every row by dropping all tables and recreating them. The CREATE statements mirror
	 * DBHelper.onCreate one for one, so a schema change has to be made in both places. This runs
	 * without a transaction and leaves the stored database version unchanged.
	 */
	public static void dropAndReCreate() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// Every table is dropped before any is recreated, so the IF NOT EXISTS statements
			// below always build the current definitions.
			db.execSQL("DROP TABLE IF EXISTS  forms ");
			db.execSQL("DROP TABLE IF EXISTS  fields ");
			db.execSQL("DROP TABLE IF EXISTS  options ");
			db.execSQL("DROP TABLE IF EXISTS  trackers ");
			db.execSQL("DROP TABLE IF EXISTS  reminders ");
			db.execSQL("DROP TABLE IF EXISTS  journal ");
			db.execSQL("DROP TABLE IF EXISTS  targets ");
			db.execSQL("DROP TABLE IF EXISTS  tracker_types ");
			db.execSQL("DROP TABLE IF EXISTS  goal_unit ");
            db.execSQL("DROP TABLE IF EXISTS  m2m_program_2_form ");
			db.execSQL("DROP TABLE IF EXISTS  m2m_tracker_2_form ");
            db.execSQL("DROP TABLE IF EXISTS  programs ");
            db.execSQL("DROP TABLE IF EXISTS  journal_readings ");
            db.execSQL("DROP TABLE IF EXISTS  assets ");
			db.execSQL("DROP TABLE IF EXISTS  journal_assets ");
			db.execSQL("DROP TABLE IF EXISTS  form_assets ");
			db.execSQL("DROP TABLE IF EXISTS  devices ");
			db.execSQL("DROP TABLE IF EXISTS  device_assets ");
			db.execSQL("DROP TABLE IF EXISTS  conversations ");
			db.execSQL("DROP TABLE IF EXISTS  comments ");
			db.execSQL("DROP TABLE IF EXISTS  providers ");
            db.execSQL("DROP TABLE IF EXISTS  user_assets ");

            db.execSQL("DROP TABLE IF EXISTS  provider_personal_details ");
            db.execSQL("DROP TABLE IF EXISTS  provider_contact_details ");
            db.execSQL("DROP TABLE IF EXISTS  provider_other_details ");
            db.execSQL("DROP TABLE IF EXISTS  custom_food ");

			db.execSQL("DROP TABLE IF EXISTS  stored_hashmap ");

            db.execSQL("CREATE TABLE IF NOT EXISTS forms (id INTEGER PRIMARY KEY NOT NULL, type_id INTEGER, " +
                    "data_source INTEGER, active INTEGER DEFAULT 0, category INTEGER, " +
                    "server_id INTEGER, title text, name text,is_completed INTEGER DEFAULT 0, " +
                    "parent_id INTEGER DEFAULT -1);");

            // Uses the same DBConstants.CREATE_FIELDS as DBHelper.onCreate, so the fields table
            // matches a fresh install.
            db.execSQL(DBConstants.CREATE_FIELDS);
            db.execSQL("CREATE TABLE IF NOT EXISTS options (id INTEGER PRIMARY KEY NOT NULL, " +
                    "field_id INTEGER, label TEXT, value TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS trackers (id INTEGER PRIMARY KEY NOT NULL, name TEXT, " +
                    "category_id INTEGER, module_id INTEGER, type_id INTEGER, updated_by TEXT, " +
                    "updated_on INTEGER, enabled INTEGER, start INTEGER, end INTEGER, program_id INTEGER DEFAULT -1, " +
                    "description TEXT, display_message TEXT, badge_title TEXT, tracker_goal TEXT, tracker_creator TEXT " +
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (id INTEGER PRIMARY KEY NOT NULL, title TEXT, " +
                    "display_time INTEGER, status TEXT, form_id INTEGER DEFAULT -1, form_name TEXT, " +
                    "start_time INTEGER, rrule TEXT, tracker_id INTEGER DEFAULT -1, server_id INTEGER DEFAULT -1, " +
                    "is_active INTEGER, is_notification INTEGER, reminder_modes INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS journal (id INTEGER PRIMARY KEY NOT NULL, " +
                    "server_id INTEGER DEFAULT -1, parent_id INTEGER DEFAULT -1, " +
                    "unread_count INTEGER,messageThread_id INTEGER, like_count INTEGER DEFAULT -1, " +
                    "is_liked INTEGER, total_message_count INTEGER DEFAULT -1, message_content TEXT, " +
                    "message_type INTEGER, read_status INTEGER, receiver_id INTEGER, " +
                    "form_id INTEGER DEFAULT -1, category INTEGER DEFAULT -1, data TEXT, " +
                    "form_name TEXT, sequence_no INTEGER DEFAULT 1,date INTEGER, " +
                    "reading_type INTEGER, reading_value TEXT, note TEXT, provider_list TEXT, " +
                    "mode INTEGER DEFAULT 2, manufacturer TEXT DEFAULT NULL, model TEXT DEFAULT NULL);");
            db.execSQL("CREATE TABLE IF NOT EXISTS targets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "tracker_id INTEGER, form_id INTEGER, goal_unit_id INTEGER, " +
                    "reading_type_id INTEGER, field_name TEXT, min INTEGER, " +
                    "max INTEGER, count INTEGER, target INTEGER DEFAULT -1, " +
                    "min_metric DEFAULT -1, max_metric DEFAULT -1, target_metric DEFAULT -1, " +
                    "med_name TEXT, strength TEXT, strength_unit TEXT, medinfo_id INTEGER, " +
                    "prescribed_by TEXT, instructions TEXT, reason TEXT, set_number INTEGER " +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS tracker_types (id INTEGER PRIMARY KEY, " +
                    "logtype_id NUMBER, logtype_name TEXT, data_source INTEGER, label TEXT, " +
                    "name TEXT, category_id NUMBER, category_label TEXT, badge_calculation INTEGER, " +
					"is_weekly INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS goal_unit (id INTEGER PRIMARY KEY, " +
                    "server_string TEXT, conv_formula TEXT, metric INTEGER" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS m2m_program_2_form (form_id INTEGER  , " +
					"program_code TEXT" +
                    ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS m2m_tracker_2_form (tracker_id  INTEGER  , " +
					"form_name TEXT" +
					")");

            db.execSQL("CREATE TABLE IF NOT EXISTS programs (id INTEGER PRIMARY KEY NOT NULL, " +
                    "name TEXT, description TEXT, price REAL, start INTEGER, " +
                    "end INTEGER, duration INTEGER, type TEXT, " +
                    "department TEXT, partner_org TEXT, auto_renew INTEGER, " +
                    "display_price INTEGER, stingy INTEGER, payment_req INTEGER, " +
                    "profile_form_id INTEGER, content_url TEXT, intro_url TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS journal_readings (id INTEGER PRIMARY KEY NOT NULL, " +
                    "journal_id INTEGER, server_id INTEGER DEFAULT -1, reading_type INTEGER, " +
                    "reading_value TEXT, field_id INTEGER DEFAULT -1, goal_unit INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "location TEXT, type TEXT, server_id INTEGER DEFAULT -1, is_deleted INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS journal_assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "journal_id INTEGER, asset_id INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS form_assets (id INTEGER PRIMARY KEY NOT NULL, " +
                    "form_id INTEGER, asset_id INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS devices ( id INTEGER PRIMARY KEY, " +
                    "make VARCHAR , type VARCHAR, model VARCHAR, " +
                    "serial_no VARCHAR, battery_unit VARCHAR, mac_address VARCHAR" +
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS device_assets (id INTEGER PRIMARY KEY, " +
                    "device_id INTEGER, asset_id INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS conversations (id PRIMARY KEY NOT NULL, " +
					"server_id INTEGER, journal_id INTEGER, provider_id INTEGER, title TEXT, " +
					"created INTEGER, modified INTEGER" +
					");");
			db.execSQL("CREATE TABLE IF NOT EXISTS comments (id PRIMARY KEY NOT NULL, " +
					"server_id INTEGER, conversation_id INTEGER, sender_id INTEGER, " +
					"message TEXT, created INTEGER" +
					");");
			db.execSQL("CREATE TABLE IF NOT EXISTS providers (id PRIMARY KEY NOT NULL, " +
					"program_id INTEGER, first_name TEXT, last_name TEXT, " +
					"salutation TEXT, description TEXT, phone_num TEXT, " +
					"email TEXT" +
					");");
			db.execSQL("CREATE TABLE IF NOT EXISTS user_assets (id PRIMARY KEY NOT NULL, " +
					"user_id INTEGER, asset_id INTEGER" +
					");");

			db.execSQL("CREATE TABLE IF NOT EXISTS provider_personal_details (name TEXT, company TEXT, " +
					"imgUrl TEXT, thumbImgUrl TEXT, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS provider_contact_details (email TEXT NOT NULL, address TEXT NULL, " +
					"mobilePrimaryNo TEXT NULL, mobileSecondaryNo TEXT NULL, landLineNo TEXT NULL, " +
					"fax TEXT NULL, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS provider_other_details (providerAwards TEXT NULL, " +
					"providerBlogPost TEXT NULL, providerBooks TEXT NULL, " +
					"providerCertifications TEXT NULL, providerEducations TEXT NULL, providerExperiences TEXT NULL, " +
					"providerQuotes TEXT NULL, providerSpecialities TEXT NULL, providerSpokenLanguages TEXT NULL, " +
					"providerDiseases TEXT NULL, providerServicesOffered TEXT NULL, " +
					"role TEXT, shortSummary TEXT NULL, longSummary TEXT NULL, " +
					"approach TEXT NULL, website TEXT NULL, userId INTEGER);");

			db.execSQL("CREATE TABLE IF NOT EXISTS custom_food (foodCode TEXT, userId INTEGER, food_name TEXT, " +
					"foodItemId INTEGER, portionDesc TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS stored_hashmap (map_name TEXT, " +
						"key TEXT, " +
						"value TEXT" +
						");");

		}
	}

	/**
	 * Deletes the rows of the user-specific tables in one transaction and keeps the schema. Forms,
	 * fields, options, tracker types, goal units, both m2m maps, stored hashmaps, custom food and
	 * devices keep their rows.
	 */
	public static void clearUserData() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// Grouping the deletes in one transaction lets them commit together.
			db.beginTransaction();
			db.delete("journal", null, null);
			db.delete("journal_readings", null, null);
			db.delete("reminders", null, null);
			db.delete("trackers", null, null);
			db.delete("targets", null, null);
			db.delete("programs", null, null);
			db.delete("conversations", null, null);
			db.delete("comments", null, null);
			db.delete("providers", null, null);
			db.delete("assets", null, null);
			db.delete("journal_assets", null, null);
			db.delete("device_assets", null, null);
			db.delete("form_assets", null, null);
			db.delete("user_assets", null, null);
			db.delete("user_assets", null, null);
			db.delete("provider_personal_details", null, null);
			db.delete("provider_contact_details", null, null);
			db.delete("provider_other_details", null, null);
			// Marking the transaction successful before endTransaction makes it commit. Without
			// this mark, endTransaction would roll every delete back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Empties forms, fields, options and form_assets in one transaction. The asset rows behind
	 * those links remain in assets.
	 */
	public static void clearFormCache() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("forms", null, null);
			db.delete("fields", null, null);
			db.delete("options", null, null);
			db.delete("form_assets", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Empties every stored map at once, whereas deleteStoredHashMap clears a single map by name.
	 */
	public static void clearStoredHashMap() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("stored_hashmap", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Empties tracker_types in a transaction of its own.
	 */
	public static void clearTrackerType() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("tracker_types", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public static void clearGoalUnit() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("goal_unit", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public static void clearProgramFormMap() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("m2m_program_2_form", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public static void clearTrackerFormMap() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("m2m_tracker_2_form", null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Empties trackers and targets, and deletes only reminders linked to a tracker.
	 */
	public static void clearTrackers() {
		if (mHelper != null) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.beginTransaction();
			db.delete("trackers", null, null);
			db.delete("targets", null, null);
			// tracker_id > 0 keeps reminders whose tracker_id is still at the default of -1.
			db.delete("reminders", "tracker_id > 0", null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Implemented by concrete providers to set up their authorities.
	 */
	public abstract void setupAuthorities();
}
