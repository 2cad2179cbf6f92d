/*
 * Holds the table names and CREATE TABLE statements for the app's local database as string
 * constants. Each CREATE_* statement joins the private CREATE prefix, one of the padded table-name
 * constants and a column list, so a table is created under exactly the string used to name it.
 * Every statement says IF NOT EXISTS, so running them all again does no harm, but a table that
 * already exists keeps its old columns: a column added here does not reach an existing database by
 * itself.
 */
package com.renmevex.renmevex.vibrentservice.database;

public class DBConstants {
    /**
     * Table names carry a leading and trailing space so they can sit directly between SQL words.
     * CREATE has no trailing space, so CREATE + FORMS_TABLE + "(id ..." gives "CREATE TABLE IF NOT
     * EXISTS forms (id ...". Without the padding the name would run into the keyword.
     */
    public static final String FORMS_TABLE = " forms ";
    public static final String FIELDS_TABLE = " fields ";
    public static final String OPTIONS_TABLE = " options ";
    public static final String JOURNAL_TABLE = " journal ";
    public static final String JOURNAL_READINGS_TABLE = " journal_readings ";
    public static final String CONVERSATIONS_TABLE = " conversations ";
    public static final String COMMENTS_TABLE = " comments ";
    public static final String TRACKER_TYPE_TABLE = " tracker_types ";
    public static final String TARGETS_TABLE = " targets ";
    public static final String GOAL_UNIT_TABLE = " goal_unit ";
    public static final String PROGRAMS_TABLE = " programs ";
    public static final String PROVIDERS_TABLE = " providers ";
    public static final String REMINDERS_TABLE = " reminders ";
    public static final String CUSTOM_FOOD_TABLE = " custom_food ";
    public static final String TRACKER_TABLE = " trackers ";
    public static final String USER_ASSETS_TABLE = " user_assets ";
    public static final String ASSETS_TABLE = " assets ";
    public static final String FORM_ASSETS_TABLE = " form_assets ";
    public static final String JOURNAL_ASSETS_TABLE = " journal_assets ";
    public static final String DEVICE_ASSETS_TABLE = " device_assets ";
    public static final String DEVICE_TABLE = " devices ";
    /**
     * Names of the two link tables: one pairs a form id with a program code, the other a tracker
     * id with a form name.
     */
    public static final String M2M_PROGRAM_2_FORM = " m2m_program_2_form ";
    public static final String M2M_TRACKER_2_FORM = " m2m_tracker_2_form ";

    /**
     * Private, so only this class builds statements with it. It ends without a space because the
     * padded table names supply one.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS";

    public static final String STORED_HASHMAP_TABLE = " stored_hashmap ";

    public static final String PROVIDER_CONTACT_DETAILS = " provider_contact_details ";
    public static final String PROVIDER_PERSONAL_DETAILS = " provider_personal_details ";
    public static final String PROVIDER_OTHER_DETAILS = " provider_other_details ";
    /**
     * Because of the defaults, a row inserted with only id and title reads back with active = 0,
     * is_completed = 0 and parent_id = -1.
     */
    public static final String CREATE_FORMS = CREATE + FORMS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "type_id INTEGER, data_source INTEGER, active INTEGER DEFAULT 0, category INTEGER, server_id INTEGER, " +
            "title text, name text," +
            "is_completed INTEGER DEFAULT 0, parent_id INTEGER DEFAULT -1);";
    /**
     * The default for max is Integer.MAX_VALUE spliced in through String.valueOf, so the SQL text
     * holds 2147483647. Link columns such as form_id, parent_id, reading_type_id and server_id
     * default to -1 rather than NULL, so an unset link reads back as -1.
     */
    public static final String CREATE_FIELDS = CREATE + FIELDS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, form_id INTEGER DEFAULT -1, parent_id INTEGER DEFAULT -1, " +
            "additional_text TEXT, reading_type_id INTEGER DEFAULT -1, exercise_type_id INTEGER DEFAULT -1, server_id INTEGER DEFAULT -1, " +
            "field_type TEXT, label TEXT, min INTEGER DEFAULT 0, max INTEGER DEFAULT " + String.valueOf(Integer.MAX_VALUE) + ", minLength INTEGER DEFAULT -1, maxLength INTEGER DEFAULT -1, " +
            "is_required INTEGER, show_subtitle INTEGER DEFAULT 0, is_disabled INTEGER, goal_unit INTEGER, default_index INTEGER DEFAULT -1, " +
            "icon_url TEXT, hint TEXT, default_value TEXT, title TEXT, show_label INTEGER DEFAULT 0, display_order INTEGER DEFAULT 0, default_value_type INTEGER);";
    public static final String CREATE_OPTIONS = CREATE + OPTIONS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "field_id INTEGER, label TEXT, value TEXT);";
    /**
     * mode defaults to 2 and sequence_no to 1. manufacturer and model default to NULL, while
     * server_id, parent_id, form_id, category, like_count and total_message_count default to -1.
     * date is an INTEGER column, so timestamps are stored as numbers, not text.
     */
    public static final String CREATE_JOURNAL = CREATE + JOURNAL_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "server_id INTEGER DEFAULT -1, parent_id INTEGER DEFAULT -1, unread_count INTEGER," +
            "messageThread_id INTEGER, like_count INTEGER DEFAULT -1, is_liked INTEGER," +
            " total_message_count INTEGER DEFAULT -1, message_content TEXT, " +
            "message_type INTEGER, read_status INTEGER, receiver_id INTEGER, form_id INTEGER DEFAULT -1, " +
            "category INTEGER DEFAULT -1, data TEXT, form_name TEXT, sequence_no INTEGER DEFAULT 1," +
            "date INTEGER, reading_type INTEGER, reading_value TEXT, note TEXT, provider_list TEXT, " +
            "mode INTEGER DEFAULT 2, manufacturer TEXT DEFAULT NULL, model TEXT DEFAULT NULL);";
    /**
     * Each reading row points to its journal row through journal_id. reading_value is TEXT, so a
     * number written there comes back as a string.
     */
    public static final String CREATE_JOURNAL_READINGS = CREATE + JOURNAL_READINGS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "journal_id INTEGER, server_id INTEGER DEFAULT -1, reading_type INTEGER, reading_value TEXT, field_id INTEGER DEFAULT -1, goal_unit INTEGER);";
    /**
     * id here has no declared type. Under SQLite's rules only a column declared INTEGER PRIMARY
     * KEY becomes the rowid, so this id gets no automatic value. Being NOT NULL, it has to be
     * supplied on every insert. The same holds for the comments, providers and user_assets tables.
     */
    public static final String CREATE_CONVERSATIONS = CREATE + CONVERSATIONS_TABLE + "(id PRIMARY KEY NOT NULL, " +
            "server_id INTEGER, journal_id INTEGER, provider_id INTEGER, title TEXT, created INTEGER, " +
            "modified INTEGER);";
    public static final String CREATE_COMMENTS = CREATE + COMMENTS_TABLE + "(id PRIMARY KEY NOT NULL, server_id INTEGER, " +
            "conversation_id INTEGER, sender_id INTEGER, message TEXT, created INTEGER);";
    /**
     * logtype_id and category_id are declared NUMBER, which SQLite gives numeric affinity. id is
     * INTEGER PRIMARY KEY without NOT NULL, so an insert that leaves it out gets the next rowid.
     */
    public static final String CREATE_TRACKER_TYPE = CREATE + TRACKER_TYPE_TABLE + "(id INTEGER PRIMARY KEY, logtype_id NUMBER, logtype_name TEXT, " +
            "data_source INTEGER, label TEXT, name TEXT, category_id NUMBER, category_label TEXT, badge_calculation INTEGER, is_weekly INTEGER);";
    /**
     * target, min_metric, max_metric and target_metric default to -1, and the last three have no
     * declared type. min, max and count have no default, so they are NULL when omitted.
     */
    public static final String CREATE_TARGETS = CREATE + TARGETS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, tracker_id INTEGER, " +
            "form_id INTEGER, goal_unit_id INTEGER, reading_type_id INTEGER, field_name TEXT, min INTEGER, max INTEGER, " +
            "count INTEGER, target INTEGER DEFAULT -1, min_metric DEFAULT -1, max_metric DEFAULT -1, target_metric DEFAULT -1," +
            " med_name TEXT, strength TEXT, strength_unit TEXT, medinfo_id INTEGER, prescribed_by TEXT, instructions TEXT, reason TEXT, set_number INTEGER );";
    public static final String CREATE_GOAL_UNIT = CREATE + GOAL_UNIT_TABLE + "(id INTEGER PRIMARY KEY, server_string TEXT, conv_formula TEXT, metric INTEGER);";
    /**
     * No column here has a default, so every omitted value is stored as NULL.
     */
    public static final String CREATE_PROGRAMS = CREATE + PROGRAMS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "name TEXT, description TEXT, price REAL, start INTEGER, end INTEGER, duration INTEGER, type TEXT, department TEXT, " +
            "partner_org TEXT, auto_renew INTEGER, display_price INTEGER, stingy INTEGER, payment_req INTEGER, profile_form_id INTEGER, " +
            "content_url TEXT, intro_url TEXT);";
    public static final String CREATE_PROVIDERS = CREATE + PROVIDERS_TABLE + "(id PRIMARY KEY NOT NULL, " +
            "program_id INTEGER, first_name TEXT, last_name TEXT, salutation TEXT, description TEXT, " +
            "phone_num TEXT, email TEXT);";
    public static final String CREATE_REMINDERS = CREATE + REMINDERS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, " +
            "title TEXT, display_time INTEGER, status TEXT, form_id INTEGER DEFAULT -1, form_name TEXT, " +
            "start_time INTEGER, rrule TEXT, tracker_id INTEGER DEFAULT -1, server_id INTEGER DEFAULT -1, is_active INTEGER, " +
            "is_notification INTEGER, reminder_modes INTEGER);";
    public static final String CREATE_TRACKERS = CREATE + TRACKER_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, name TEXT, " +
            "category_id INTEGER, module_id INTEGER, type_id INTEGER, updated_by TEXT, updated_on INTEGER, enabled INTEGER, " +
            "start INTEGER, end INTEGER, program_id INTEGER DEFAULT -1, description TEXT, display_message TEXT, " +
            "badge_title TEXT, tracker_goal TEXT, tracker_creator TEXT );";
    public static final String CREATE_USER_ASSETS = CREATE + USER_ASSETS_TABLE + "(id PRIMARY KEY NOT NULL, user_id INTEGER, " +
            "asset_id INTEGER);";
    /**
     * With no primary key or unique constraint, nothing in the schema stops two rows with the same
     * foodCode and userId.
     */
    public static final String CREATE_CUSTOM_FOOD = CREATE + CUSTOM_FOOD_TABLE + "(foodCode TEXT, userId INTEGER, food_name TEXT, " +
            "foodItemId INTEGER, portionDesc TEXT);";
    public static final String CREATE_ASSETS = CREATE + ASSETS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, location TEXT, " +
            "type TEXT, server_id INTEGER DEFAULT -1, is_deleted INTEGER);";
    public static final String CREATE_FORM_ASSETS = CREATE + FORM_ASSETS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, form_id INTEGER, " +
            "asset_id INTEGER)";
    public static final String CREATE_JOURNAL_ASSETS = CREATE + JOURNAL_ASSETS_TABLE + "(id INTEGER PRIMARY KEY NOT NULL, journal_id INTEGER, asset_id INTEGER)";
    public static final String CREATE_DEVICE_ASSETS = CREATE + DEVICE_ASSETS_TABLE + "(id INTEGER PRIMARY KEY, device_id INTEGER, asset_id INTEGER)";
    public static final String CREATE_DEVICES = CREATE + DEVICE_TABLE + "( id INTEGER PRIMARY KEY, make VARCHAR , type VARCHAR, model VARCHAR, " +
            "serial_no VARCHAR, battery_unit VARCHAR, mac_address VARCHAR);";
    /**
     * Keeps many named maps in one table, one row per (map_name, key, value). There is no primary
     * key or unique constraint, so writing the same key twice leaves two rows unless the old one
     * is deleted first.
     */
    public static final String CREATE_STORED_HASHMAP = CREATE + STORED_HASHMAP_TABLE + "(map_name TEXT, key TEXT, value TEXT);";
    /**
     * email is the only NOT NULL column, so inserting a contact row without an email fails. Rows
     * tie to a user only through userId, which is not unique.
     */
    public static final String CREATE_PROVIDER_CONTACT_DETAILS = CREATE + PROVIDER_CONTACT_DETAILS + "(email " +
            "TEXT NOT NULL, address TEXT NULL, mobilePrimaryNo TEXT NULL, mobileSecondaryNo TEXT NULL, landLineNo TEXT NULL, fax " +
            "TEXT NULL, userId INTEGER);";
    public static final String CREATE_PROVIDER_PERSONAL_DETAILS = CREATE + PROVIDER_PERSONAL_DETAILS + "(name TEXT, company TEXT, imgUrl TEXT, thumbImgUrl TEXT, userId INTEGER);";
    /**
     * role is the one column not marked NULL, but with no NOT NULL it still accepts NULL. An
     * explicit NULL constraint adds nothing in SQLite.
     */
    public static final String CREATE_PROVIDER_OTHER_DETAILS = CREATE + PROVIDER_OTHER_DETAILS + "(providerAwards TEXT NULL, providerBlogPost TEXT NULL, providerBooks TEXT NULL," +
            " providerCertifications TEXT NULL, providerEducations TEXT NULL, providerExperiences TEXT NULL, providerQuotes TEXT NULL, " +
            "providerSpecialities TEXT NULL, providerSpokenLanguages TEXT NULL, providerDiseases TEXT NULL, providerServicesOffered TEXT NULL," +
            " role TEXT, shortSummary TEXT NULL, longSummary TEXT NULL, approach TEXT NULL, website TEXT NULL, userId INTEGER);";
    /**
     * Neither link table has a key or unique constraint, so the same pair can be inserted more
     * than once.
     */
    public static final String CREATE_PROGRAM_FORM_MAP = CREATE + M2M_PROGRAM_2_FORM + "(form_id INTEGER  , program_code TEXT)";
    public static final String CREATE_TRACKER_FORM_MAP = CREATE + M2M_TRACKER_2_FORM + "(tracker_id  INTEGER  , form_name TEXT)";
}
