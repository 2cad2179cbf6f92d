/*
 * Models a form definition and a journal entry built from it as two ordered maps of Field objects:
 * readings, which get per-reading rows, and meta, which is kept as JSON. It also holds child forms
 * and message, like and provider data. Static finders rebuild definitions from the forms, fields
 * and options tables through buildFormFromCursor, and buildForm with parseFields turns server JSON
 * into a Form. saveForm and saveFormList write definitions back by deleting any matching row and
 * then inserting. getJournalEntry loads an entry by taking its definition and laying row columns,
 * the JSON data column, stored readings and children over it, and saveEntry writes an entry back.
 * buildForm and parseFields share two static counters, so parseFields runs only inside buildForm's
 * section loop, after buildForm has reset them.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.R;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;
import com.renmevex.renmevex.vibrentservice.util.FoodItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * One class serves both as a form template and as a journal entry. mId is the forms-table row id
 * while fields are read or saved, and the journal row id once getJournalEntry or saveEntry has
 * run. The value -1 means the instance is not tied to a stored row.
 */
public class Form {
    private static final String TAG = "FormObj";
    private String mManufacturer;
    private String mModel;
    private String mFormName;
    /**
     * Read through getJournalId. buildFormFromCursor fills it with the forms row id only long
     * enough to query fields and children, then sets it back to -1. saveForm and saveEntry fill it
     * with the row id they insert, and saveField reads it as the owning form id.
     */
    private long mId;
    private FormCategory mCategory;
    private FormType mType;
    /**
     * Written to forms.server_id by saveForm and saveFormList. buildForm sets it only when the
     * type is CUSTOM_FORM, so other types built from JSON keep -1.
     */
    private long mFormId;
    /**
     * Server id of the journal row. If the local journal id finds nothing, saveEntry uses it to
     * find an existing row to replace.
     */
    private long mServerId;
    private String mTitle;
    private boolean isCompleted;
    /**
     * Both maps are LinkedHashMaps, so iteration in toJson, saveForm and saveEntry follows the
     * order in which fields were added. The map key may differ from the field's label:
     * buildFormFromCursor keys many readings by their reading type label.
     */
    private LinkedHashMap<String, Field> mReadings;
    private LinkedHashMap<String, Field> mMeta;
    /**
     * Filled by addChild and mergeWithChildren. saveEntry saves each child after the parent and
     * gives it the parent's new journal id.
     */
    private List<Form> mChildren = new ArrayList<>();
    private long mParentId;
    private int mPushNotificationReadCount;
    /**
     * Class-wide display-order state shared with parseFields. buildForm sets both to zero before
     * walking the sections, so their values only mean something during one buildForm pass.
     */
    private static int currentDisplayOrder = 0;
    private static int totalDisplayFieldCount = 0;
    private int mMessageThreadId;
    private int mNumberOfLikes;
    private boolean isStatusLiked;
    private int mTotalMessageCount;
    private Field mMessageContent;
    private Field mProviderList;
    private int mMessageType;
    private int mReceiverId;
    private boolean mReadStatus;
    /**
     * Starts at 1 in both constructors, is stored in the journal sequence_no column, and is read
     * back by the entry loaders.
     */
    private  int mImageSequenceNo;
    /**
     * Only held in memory. saveEntry never writes it, and reloading an entry leaves it null.
     */
    private List<Asset> mCachedAssetForJournalDisplay;


    /**
     * Defaults to MANUAL. It is stored as the mode id, and getFitNinjaJournalSorted's sensor
     * filters match rows whose mode is the AUTOMATIC id.
     */
    private LogModes mMode;

    public void setCachedAsset(List<Asset> asset){
       mCachedAssetForJournalDisplay = asset;

    }

    public List<Asset> getCachedAssetForJournalDisplay(){
       return  mCachedAssetForJournalDisplay;
    }
    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public FormCategory getCategory() {

        return mCategory;
    }

    public void setCategory(FormCategory category) {
        mCategory = category;
    }

    public void setProviderList(Field providertList) {
        mProviderList = providertList;
    }

    public Field getProviderList() {
        return mProviderList;
    }

    public void setMessageContent(Field messageContrnt) {
        mMessageContent = messageContrnt;
    }

    /**
     * Creates a TEXT holder labelled messageContent the first time it is called, so later calls
     * only replace that holder's value. The Field overload above replaces the holder itself.
     */
    public void setMessageContent(String messageString) {
        if(mMessageContent == null)
        {
            mMessageContent = new Field(false, "messageContent", FieldType.TEXT);
        }
            mMessageContent.setValue(messageString);
    }
    public Field getMessageContent() {
        return mMessageContent;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    public int getMessageType() {
        return mMessageType;
    }


    public void setReceiverId(int receiverId) {
        mReceiverId = receiverId;
    }

    public int getReceiverId() {
        return mReceiverId;
    }

    public void setReadStatus(boolean mReadStatus) {
        this.mReadStatus = mReadStatus;
    }

    public boolean getReadStatus() {
        return mReadStatus;
    }



    public void setTotalMessageCount(int mMessageCount) {
        this.mTotalMessageCount = mMessageCount;
    }

    public int getTotalMessageCount() {
        return mTotalMessageCount;
    }

    public void setStatusLiked(boolean statusLiked) {
        isStatusLiked = statusLiked;
    }

    public boolean isStatusLiked() {
        return isStatusLiked;
    }

    public void setNumberOfLikes(int mNumberOfLikes) {
        this.mNumberOfLikes = mNumberOfLikes;
    }

    public int getNumberOfLikes() {
        return mNumberOfLikes;
    }

    public int getPushNotificationReadCount() {
        return mPushNotificationReadCount;
    }

    public void setPushNotificationReadCount(int mPushNotificationReadCount) {
        this.mPushNotificationReadCount = mPushNotificationReadCount;
    }

    public int getMessageThreadId() {
        return mMessageThreadId;
    }

    public void setMessageThreadId(int mMessageThread_Id) {
        this.mMessageThreadId = mMessageThread_Id;
    }

    /**
     * Every id is set to -1, meaning not stored or not assigned, and mType stays null. saveForm
     * returns -1 without writing anything until a type is set, and getName needs a type, so
     * callers must call setType before using either.
     */
    public Form() {
        this.mId = -1;
        this.mType = null;
        this.mServerId = -1;
        this.mReadings = new LinkedHashMap<>();
        this.mMeta = new LinkedHashMap<>();
        this.mParentId = -1;
        this.mMessageThreadId = -1;
        this.mNumberOfLikes = 0;
        this.mTotalMessageCount = -1;
        this.isStatusLiked = false;
        this.mMessageContent = null;
        this.mMessageType = -1;
        this.mReceiverId = -1;
        this.mReadStatus = false;
        this.mMessageContent = null;
        this.mProviderList = null;

        this.mFormId = -1;
        this.mImageSequenceNo = 1;
        this.isCompleted = false;
        this.mMode = LogModes.MANUAL;
    }

    /**
     * Same defaults as the no-argument constructor, but with the type and category given, which is
     * enough for getName, saveForm and saveEntry's category lookup.
     */
    public Form(FormType mType, FormCategory category) {
        this.mType = mType;
        this.mId = -1;
        this.mReadings = new LinkedHashMap<>();
        this.mMeta = new LinkedHashMap<>();
        this.mChildren = new ArrayList<>();
        this.mServerId = -1;
        this.mParentId = -1;
        this.mMessageThreadId = -1;
        this.mNumberOfLikes = 0;
        this.mTotalMessageCount = -1;
        this.isStatusLiked = false;
        this.mMessageContent = null;
        this.mMessageType = -1;
        this.mReceiverId = -1;
        this.mReadStatus = false;
        this.mMessageContent = null;
        this.mProviderList = null;
        this.mCategory = category;
        this.mFormId = -1;
        this.mImageSequenceNo = 1;
        this.isCompleted = false;
        this.mMode = LogModes.MANUAL;
    }

    public FormType getType() {
        return mType;
    }

    public void setType(FormType mType) {
        this.mType = mType;
    }

    /**
     * Returns the live map, so fields that callers add or remove change this form directly.
     * getJournalEntry and populateFields fill values through it.
     */
    public LinkedHashMap<String, Field> getReadings() {
        return mReadings;
    }

    public LinkedHashMap<String, Field> getMeta() {
        return mMeta;
    }

    public long getFormId() {
        return mFormId;
    }

    public LogModes getMode() {
        return mMode;
    }

    public void setMode(LogModes mMode) {
        this.mMode = mMode;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getModel() {
        return mModel;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public void setFormId(long mId) {
        mFormId = mId;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long mServerId) {
        this.mServerId = mServerId;
    }

    public int getImageSequenceNo() {
        return mImageSequenceNo;
    }

    public void setImageSequenceNo(int mImageSequenceNo) {
        this.mImageSequenceNo = mImageSequenceNo;
    }

    /**
     * Empties both field maps but leaves children and the header values such as ids and type
     * unchanged.
     */
    public void clearFields()
    {
        mReadings.clear();
        mMeta.clear();
    }

    /**
     * put replaces any field already stored under the same key, so two fields whose keys collide
     * keep only the one added last. buildForm adds numeric suffixes to avoid this.
     */
    public void addField(String name, Field data, boolean isReading) {
        if (isReading)
            mReadings.put(name, data);
        else
            mMeta.put(name, data);
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    /**
     * A child with journal id -1 is always appended. A stored child replaces an earlier child with
     * the same journal id in place. For example, with children of ids 4 and 7, adding another id-7
     * child overwrites index 1 and leaves the size at 2. This means repeated merges of the same
     * rows do not duplicate children.
     */
    public void addChild(Form child) {
        if(child.getJournalId() != -1) {
            for (int i = 0; i < mChildren.size(); i++) {
                if (mChildren.get(i).getJournalId() == child.getJournalId()) {
                    mChildren.set(i, child);
                    return;
                }
            }
            mChildren.add(child);
        }
        else{
            mChildren.add(child);
        }
    }

    public void clearChildren()
    {
        mChildren.clear();
    }

    public List<Form> getChildren() {
        return mChildren;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setName(String formName){
        mFormName = formName;
    }

    /**
     * For a type whose name is CUSTOM_FORM, in any letter case, the form's own name is returned.
     * For every other type the type name is returned. A survey built by buildFormFromCursor
     * therefore reports SURVEY here, which is why deleteForm and saveForm read mFormName directly
     * for surveys.
     */
    public String getName() {
        return mType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0 ? mFormName : mType.getName();
    }

    /**
     * Finds a definition row by its server id within the category, builds it with fields, and
     * returns the first row only. It returns null when category is null, when no row matches, or
     * when building throws; the exception is logged. The journal id is set to -1 so the result
     * stays a template and is not linked to storage.
     */
    public static Form findCustomFormById(Context context, Long id, FormCategory category, boolean includeChildren) {
        Cursor cursor;
        Form form = null;

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null,
                    "server_id=? AND category=?",
                    new String[]{id.toString(), String.valueOf(category.getId())}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        form = buildFormFromCursor(cursor, context, true, includeChildren);
                        if (form != null)
                            form.setJournalId(-1);
                    }
                    catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }

                cursor.close();
            }
        }

        return form;
    }

    /**
     * Returns the forms.id of the first row matching type, name and category, or -1 when category
     * is null, nothing matches, or the query fails. deleteForm uses this result to pick the row to
     * drop.
     */
    public static long findFormStorageId(Context context, Long typeId, String name, FormCategory category)
    {
        Cursor cursor;
        long storageId = -1;

        if (category != null) {
            try {
                cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null,
                        "type_id=? AND name=? AND category=?",
                        new String[]{typeId.toString(), name, String.valueOf(category.getId())}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        try {
                            storageId = cursor.getLong(cursor.getColumnIndex("id"));
                        }
                        catch (Exception exp){
                            LogManager.getLogManager(context).log(LogType.ERROR, exp);
                        }
                    }

                    cursor.close();
                }
            }
            catch (Exception exp){
                LogManager.getLogManager(context).log(LogType.ERROR, exp);
                storageId = -1;
            }
        }
        return storageId;
    }

    /**
     * Matches on type_id and category with no sort order and no parent_id condition. When several
     * rows share a type, the first row the provider returns is the one built.
     */
    public static Form findFormById(Context context, Long id, FormCategory category, boolean includeChildren) {
        Cursor cursor;
        Form form = null;

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null,
                    "type_id=? AND category=?",
                    new String[]{id.toString(), String.valueOf(category.getId())}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        form = buildFormFromCursor(cursor, context, true, includeChildren);
                        if (form != null)
                            form.setJournalId(-1);
                    }
                    catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }

                cursor.close();
            }
        }

        return form;
    }

    /**
     * Loads the top-level definitions of one category, sorted by title, as shells without fields
     * or children. buildFormFromCursor skips the field and child queries when includeFields is
     * false. A row that fails to build is logged and left out, and the rest are still returned.
     */
    public static List<Form> findFormsByCategory(Context context, FormCategory category, boolean includeChildren) {
        Cursor cursor;
        Form form;
        List<Form> formList = new ArrayList<>();

        cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "category=? AND parent_id=-1",
                new String[]{String.valueOf(category.getId())}, "title ASC");
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        form = buildFormFromCursor(cursor, context, false, false);
                        if(form != null) {
                            form.setJournalId(-1);
                            formList.add(form);
                        }
                    }
                    catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return formList;
    }

    /**
     * Only top-level rows (parent_id -1) match. A null name or category returns null without
     * querying, which saveEntry's custom-form paths rely on when no name was set.
     */
    public static Form findFormByName(Context context, String name, FormCategory category, boolean includeChildren) {
        Cursor cursor;
        Form form = null;

        if (category != null) {
            if(name != null) {

                cursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "name=? AND category=? AND parent_id=-1",
                        new String[]{name, String.valueOf(category.getId())}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        try {
                            form = buildFormFromCursor(cursor, context, true, includeChildren);
                            if (form != null)
                                form.setJournalId(-1);
                        }
                        catch (Exception exp){
                            LogManager.getLogManager(context).log(LogType.ERROR, exp);
                        }
                    }

                    cursor.close();
                }
            }
        }

        return form;
    }

    /**
     * Turns one forms row into a Form. With includeFields it also rebuilds every field, its
     * options and MULTI_DROPDOWN subfields from the fields and options tables, and with
     * includeChildren it rebuilds child form rows recursively. The forms row id is kept in mId
     * only while these queries need it.
     */
    private static Form buildFormFromCursor(Cursor cursor, Context context, boolean includeFields, boolean includeChildren) {

        Form form;
        Cursor rCursor;

        form = new Form();
        // This is temporary: the field and child queries below use getJournalId as the forms row
        // key. It is reset to -1 on both exits.
        form.setJournalId(cursor.getInt(cursor.getColumnIndex("id")));
        int typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
        form.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        form.setCompleted(cursor.getInt(cursor.getColumnIndex("is_completed")) == 1);

        FormCategory category = FormCategory.getCategoryFromId(cursor.getInt(cursor.getColumnIndex("category")));

        String name = cursor.getString(cursor.getColumnIndex("name"));
        form.setName(name);
        form.setCategory(category);
        int dataSource = cursor.getInt(cursor.getColumnIndex("data_source"));
        boolean isActive = cursor.getInt(cursor.getColumnIndex("active")) == 1;

        FormType formType;

        // The type is chosen by id. The custom and survey ids get fixed names that the rest of the
        // class compares against, and the survey form also takes the row's server id. Any other id
        // takes the row's name as its type name, so getName returns that name.
        if(FormType.CUSTOM_FORM_ID == typeId){
            formType = new FormType(typeId, "CUSTOM_FORM", dataSource, isActive);
        }
        else if (FormType.SURVEY_FORM_ID == typeId){
            formType = new FormType(typeId, "SURVEY", dataSource, isActive);
            form.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
        }
        else
            formType= new FormType(typeId, name, dataSource, isActive);

        form.setType(formType);
        // Applied to every type, so a survey's server_id ends up both as its server id and as its
        // form id.
        form.setFormId(cursor.getInt(cursor.getColumnIndex("server_id")));
        // With includeFields false the shell is returned with only the header columns. The
        // child-form query sits inside the else branch, so includeChildren has no effect in this
        // case.
        if (!includeFields)
            form.setJournalId(-1);
        else {
                rCursor = context.getContentResolver().query(LocalDatabase.getFieldUri(), null, "form_id=?",
                        new String[]{String.valueOf(form.getJournalId())}, null);

                if (rCursor != null) {
                    if (rCursor.getCount() > 0) {
                        rCursor.moveToFirst();
                        while (!rCursor.isAfterLast()) {
                            boolean isRequired = rCursor.getInt(rCursor.getColumnIndex("is_required")) == 1;
                            boolean isShowTitle = rCursor.getInt(rCursor.getColumnIndex("show_subtitle")) == 1;
                            // FieldType.valueOf throws on an unknown stored name. The exception
                            // leaves this method, and the calling finder catches and logs it, so
                            // the whole form is dropped rather than just that field.
                            final FieldType type = FieldType.valueOf(rCursor.getString(rCursor.getColumnIndex("field_type")));
                            final String label = rCursor.getString(rCursor.getColumnIndex("label"));
                            Field field = new Field(isRequired, label, type);

                            int isDisabledValue = rCursor.getInt(rCursor.getColumnIndex("is_disabled"));
                            if (isDisabledValue == 1) {
                                field.setDisabled(true);
                            }

                            field.setDisplayOrder(rCursor.getInt(rCursor.getColumnIndex("display_order")));
                            field.setMin(rCursor.getInt(rCursor.getColumnIndex("min")));
                            field.setMax(rCursor.getInt(rCursor.getColumnIndex("max")));

                            field.setFieldValueType(FieldValueType.getTypeById(rCursor.getInt(rCursor.getColumnIndex("default_value_type"))));

                            // getColumnIndex returns -1 for a column missing from the result, so
                            // these lengths are read only when the table provides them. Otherwise
                            // the field keeps its own defaults.
                            if(rCursor.getColumnIndex("minLength") != -1)
                                field.setMinLength(rCursor.getInt(rCursor.getColumnIndex("minLength")));

                            if(rCursor.getColumnIndex("maxLength") != -1)

                                field.setMaxLength(rCursor.getInt(rCursor.getColumnIndex("maxLength")));
                            field.setServerId(rCursor.getLong(rCursor.getColumnIndex("server_id")));
                            final int readingTypeId = rCursor.getInt(rCursor.getColumnIndex("reading_type_id"));

                            // Only positive ids are looked up. Tracker forms resolve ids through
                            // the tracker reading type table, and all other categories use the
                            // general one.
                            if (readingTypeId > 0) {
                                if ((form.getCategory().getId() == FormCategory.getCategoryFromName("TRACKER_FORM").getId())) {
                                    field.setReadingType(ReadingType.getTrackerReadingTypeById(context, readingTypeId));
                                } else {
                                    field.setReadingType(ReadingType.getReadingTypeById(context, readingTypeId));
                                }
                            }
                            field.setExerciseType(ExerciseType.getExerciseTypeById(context, rCursor.getInt(rCursor.getColumnIndex("exercise_type_id"))));
                            field.setIconUrl(rCursor.getString(rCursor.getColumnIndex("icon_url")));

                            final int unitId = rCursor.getInt(rCursor.getColumnIndex("goal_unit"));
                            if(unitId > 0) {
                                field.setUnit(GoalUnit.getUnitById(context, unitId));
                            }
                            field.setShowSubtitle(isShowTitle);
                            field.setId(rCursor.getInt(rCursor.getColumnIndex("id")));
                            field.setHint(rCursor.getString(rCursor.getColumnIndex("hint")));

                            // Stored -1 means no default index, so the default becomes null. Any
                            // other value is boxed as an Integer index.
                            field.setDefault(rCursor.getInt(rCursor.getColumnIndex("default_index")) == -1 ? null :
                                    rCursor.getInt(rCursor.getColumnIndex("default_index")));

                            // A stored default_value replaces the index default and is parsed by
                            // field type: DECIMAL and SLIDER as Double, NUMBER as Integer, and
                            // anything else as String. If parsing fails, for example NUMBER with
                            // "2.5", the error is logged and the index default stays.
                            String defaultValue = rCursor.getString(rCursor.getColumnIndex("default_value"));
                            if(defaultValue != null) {
                                try {
                                    switch (field.getType()) {
                                        case DECIMAL:
                                        case SLIDER:
                                            Double value = Double.parseDouble(defaultValue);
                                            field.setDefault(value);
                                            break;
                                        case NUMBER:
                                            field.setDefault(Integer.parseInt(defaultValue));
                                            break;
                                        default:
                                            field.setDefault(defaultValue);
                                    }
                                } catch (Exception exp) {
                                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                                }
                            }
                            field.showLabel(rCursor.getInt(rCursor.getColumnIndex("show_label")) == 1);
                            field.setAdditionalText(rCursor.getString(rCursor.getColumnIndex("additional_text")));

                            final String fieldDefaultTitle = rCursor.getString(rCursor.getColumnIndex("title"));
                            field.setTitle(fieldDefaultTitle);

                            // Decides which map the field goes into and under which key. Tracker
                            // readings are keyed by label. Other readings are keyed by reading
                            // type label, except the MEDICATION strengthValue field, which keeps
                            // its label so it does not overwrite the Dose field that
                            // setReadingTypes also files under the MEDICATION label.
                            if (field.getReadingType() != null) {
                                if ((form.getCategory().getId() == FormCategory.getCategoryFromName("TRACKER_FORM").getId()))
                                    form.addField(field.getLabel(), field, true);
                                else {
                                    if (field.getLabel().compareToIgnoreCase("strengthValue") == 0 && field.getReadingType() != null &&
                                            field.getReadingType().getLabel().compareToIgnoreCase("MEDICATION") == 0) {
                                        form.addField(field.getLabel(), field, true);
                                    } else
                                        form.addField(field.getReadingType().getLabel(), field, true);
                                }
                            } else if (field.getLabel().compareToIgnoreCase("dateTime") == 0) {
                                if (form.getCategory() == FormCategory.getCategoryFromName("USER_PROFILE_FORM")) {
                                    form.addField(field.getLabel(), field, false);
                                } else
                                    form.addField(field.getLabel(), field, true);
                            } else if ((form.getCategory().getId() == FormCategory.getCategoryFromName("TRACKER_FORM").getId())
                                    && (form.getType().getName().compareToIgnoreCase("MEDICATION_TRACKER") != 0) &&
                                    ((field.getLabel().compareToIgnoreCase("startDate")== 0) ||
                                            field.getLabel().compareToIgnoreCase("endDate")== 0)) {
                                form.addField(field.getLabel(), field, true);
                            } else
                                form.addField(field.getLabel(), field, false);

                            // Loads the option labels for this field by its local row id, in the
                            // order the provider returns them. A field with no option rows keeps
                            // whatever option list Field starts with.
                            Cursor oCursor = context.getContentResolver().query(LocalDatabase.getOptionUri(), null,
                                    "field_id = ?", new String[]{String.valueOf(field.getId())}, null);

                            if(oCursor != null) {
                                if (oCursor.getCount() > 0) {
                                    oCursor.moveToFirst();
                                    List<String> options = new ArrayList<>(oCursor.getCount());

                                    while (!oCursor.isAfterLast()) {
                                        options.add(oCursor.getString(oCursor.getColumnIndex("label")));
                                        oCursor.moveToNext();
                                    }
                                    field.setOptions(options);
                                }
                                oCursor.close();
                            }

                            // MULTI_DROPDOWN subfields are stored as field rows whose parent_id is
                            // this field's row id; saveField writes them that way. They have no
                            // form_id, so the form's own field query above never returns them.
                            if (field.getType() == FieldType.MULTI_DROPDOWN) {
                                Cursor sfCursor = context.getContentResolver().query(LocalDatabase.getFieldUri(), null,
                                        "parent_id = ?", new String[]{String.valueOf(field.getId())}, null);


                                if (sfCursor.getCount() > 0) {
                                    sfCursor.moveToFirst();

                                    while (!sfCursor.isAfterLast()) {
                                        Field subField;

                                        boolean isSubErequired = sfCursor.getInt(sfCursor.getColumnIndex("is_required")) == 1;
                                        boolean isSubShowTitle = sfCursor.getInt(sfCursor.getColumnIndex("show_subtitle")) == 1;

                                        final FieldType subType = FieldType.valueOf(sfCursor.getString(sfCursor.getColumnIndex("field_type")));
                                        final String subLabel = sfCursor.getString(sfCursor.getColumnIndex("label"));
                                        subField = new Field(isSubErequired, subLabel, subType);
                                        subField.setMin(sfCursor.getInt(sfCursor.getColumnIndex("min")));
                                        subField.setMax(sfCursor.getInt(sfCursor.getColumnIndex("max")));

                                        // Unlike the top-level field, the reading type and unit
                                        // lookups here run even for id 0 or -1, so the result of
                                        // those lookups decides what a subfield without a type
                                        // gets.
                                        if (form.getCategory().getId() == FormCategory.getCategoryFromName("TRACKER_FORM").getId())
                                            subField.setReadingType(ReadingType.getTrackerReadingTypeById(context, sfCursor.getInt(sfCursor.getColumnIndex("reading_type_id"))));
                                        else
                                            subField.setReadingType(ReadingType.getReadingTypeById(context, sfCursor.getInt(sfCursor.getColumnIndex("reading_type_id"))));
                                        subField.setExerciseType(ExerciseType.getExerciseTypeById(context, sfCursor.getInt(sfCursor.getColumnIndex("exercise_type_id"))));
                                        subField.setUnit(GoalUnit.getUnitById(context, sfCursor.getInt(sfCursor.getColumnIndex("goal_unit"))));
                                        subField.setHint(sfCursor.getString(sfCursor.getColumnIndex("hint")));
                                        subField.setId(sfCursor.getInt(sfCursor.getColumnIndex("id")));
                                        subField.setDefault(sfCursor.getInt(sfCursor.getColumnIndex("default_index")) == -1 ? null :
                                                sfCursor.getInt(sfCursor.getColumnIndex("default_index")));
                                        subField.setShowSubtitle(isSubShowTitle);
                                        field.addSubField(subField);

                                        // Option rows are loaded only for choice-style subfields.
                                        // Other subfield types keep the options Field starts with
                                        // even if option rows exist.
                                        if (subField.getType() == FieldType.DROP_DOWN
                                                || subField.getType() == FieldType.OPTION
                                                || subField.getType() == FieldType.MULTISELECT
                                                || subField.getType() == FieldType.RADIO
                                                || subField.getType() == FieldType.CHECKBOX) {
                                            oCursor = context.getContentResolver().query(LocalDatabase.getOptionUri(), null,
                                                    "field_id = ?", new String[]{String.valueOf(subField.getId())}, null);

                                            if (oCursor != null) {
                                                if (oCursor.getCount() > 0) {
                                                    oCursor.moveToFirst();
                                                    List<String> options = new ArrayList<>(oCursor.getCount());

                                                    while (!oCursor.isAfterLast()) {
                                                        options.add(oCursor.getString(oCursor.getColumnIndex("label")));
                                                        oCursor.moveToNext();
                                                    }
                                                    subField.setOptions(options);
                                                }

                                                oCursor.close();
                                            }
                                        }

                                        sfCursor.moveToNext();
                                    }
                                }

                                sfCursor.close();
                            }

                            rCursor.moveToNext();
                        }
                    }

                    rCursor.close();
                }

            // Child definitions are rows whose parent_id is this form's row id. Each one is built
            // with fields and the same includeChildren flag, so the whole tree comes back. A child
            // that fails to build is logged and skipped, and its siblings still load.
            if(includeChildren) {
                rCursor = context.getContentResolver().query(LocalDatabase.getFormUri(), null, "parent_id=?",
                        new String[]{String.valueOf(form.getJournalId())}, null);
                if (rCursor != null) {
                    if (rCursor.getCount() > 0) {
                        rCursor.moveToFirst();
                        while (!rCursor.isAfterLast()) {
                            try {
                                Form childform = buildFormFromCursor(rCursor, context, true, includeChildren);
                                if (childform != null) {
                                    childform.setJournalId(-1);
                                    form.addChild(childform);
                                }
                            }
                            catch (Exception exp) {
                                LogManager.getLogManager(context).log(LogType.ERROR, exp);
                            }
                            rCursor.moveToNext();
                        }
                    }
                    rCursor.close();
                }
            }

            // Resets the id after the field and child queries, so a definition returned from here
            // never carries a storage id.
            form.setJournalId(-1);
        }

        return form;
    }

    public long getJournalId() {
        return mId;
    }

    public void setJournalId(long id) {
        mId = id;
    }


    /**
     * Scans the set for entries that contain label. If label itself is present and label+"2" is
     * not, it returns 1. Otherwise it parses the last character of the last match in the set's
     * iteration order. For example, a set containing weight, weight2 and weight3 and iterated in
     * that order gives 3, while a set holding only bodyweight gives 't', which fails to parse, so
     * -1 is returned and the error logged. No match also gives -1.
     */
    static int getLatestIndexOfDuplicateField(Set<String> setOfDuplicateFields, String label){
        int index = -1;
        String latestFieldLabel = "";
        for (String field: setOfDuplicateFields) {

            if (field.contains(label)) {
                latestFieldLabel = field;
                if(label.equals(field)){
                    if(!setOfDuplicateFields.contains(field+"2")){
                        index = 1;
                        return index;
                    }

                }
            }
        }

        if(latestFieldLabel != null && !latestFieldLabel.isEmpty()) {
            try {
                // Only the final character is read, so a label ending in 12 yields 2.
                String lastchar = latestFieldLabel.substring((latestFieldLabel.length()-1));
                index = Integer.parseInt(lastchar);
            }
            catch (Exception exp){
                index = -1;
                LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
            }

        }



        return index;

    }
/**
 * Builds a definition from server JSON. The sections are sorted by displayOrder, each section's
 * fields are parsed through parseFields, and section headers, where present, go in front of their
 * fields in meta. A null category returns null. If no type is passed, it is looked up by formId.
 * The form is marked completed.
 */
public static Form buildForm(JSONObject json, FormCategory category, FormType surveyFormType, Context context) throws JSONException {

    if (category == null)
        return null;

    JSONArray sections;
    List<Field> fields;

    Form form = new Form();
    long formId = (json.optLong("formId"));
    FormType formType = surveyFormType;
    if (formType == null)
        formType = FormType.getTypeById(formId, category, context);

    // The server form id is stored only for CUSTOM_FORM types. The other types are identified by
    // type id, so mFormId stays -1 for them.
    if (formType != null) {
        if (formType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0)
            form.setFormId(formId);
    }

    form.setType(formType);
    form.setCategory(category);
    form.setTitle(json.optString("formTitle"));
    form.setName(json.optString("formName"));
    form.setCompleted(true);

    sections = json.optJSONArray("sections");

    if (sections != null) {

        // Sections are keyed by displayOrder, and a taken key is bumped to the next free integer.
        // For example, orders 1, 1, 2 become keys 1, 2, 3, so the third section moves after both
        // copies of 1.
        Map<Integer, JSONObject> sortedSections = new HashMap<>();
        List<Integer> displayOrderKeysList = new ArrayList<>();

        for (int i = 0; i < sections.length(); i++) {
            JSONObject currentSection = sections.getJSONObject(i);
            Integer displayOrder = currentSection.optInt("displayOrder");

            while (sortedSections.get(displayOrder) != null) {
                displayOrder++;
            }

            sortedSections.put(displayOrder, currentSection);
            displayOrderKeysList.add(displayOrder);
        }

        Collections.sort(displayOrderKeysList);

        Map<String,Integer> fieldIndex= new HashMap<>();
        // Zeroed here because the counters are static and keep values from the previous buildForm
        // call. Every display order that parseFields assigns is relative to them.
        currentDisplayOrder = 0;
        totalDisplayFieldCount = 0;
        for (int i = 0; i < displayOrderKeysList.size(); i++) {
            Field field;
            JSONObject sectionJSON = sortedSections.get(displayOrderKeysList.get(i));
            int orderNo = 0;

            // A titled section reserves the next slot for its header before its fields are
            // numbered. For a native form whose first section is titled and has two fields:
            // currentDisplayOrder becomes 1, parseFields gives the fields 1+1=2 and 2+1=3, the
            // header is set to 1, and the total ends at 3.
            if (!sectionJSON.optString("sectionTitle").equals("")) {
                currentDisplayOrder = totalDisplayFieldCount + 1;
                orderNo = currentDisplayOrder;
            } else {
                currentDisplayOrder = totalDisplayFieldCount;
            }

            // Must run after currentDisplayOrder is set and before the header increments the
            // total, because parseFields numbers fields from both counters.
            fields = parseFields(sectionJSON.optJSONArray("fields"), form.getType());

            if (!sectionJSON.optString("sectionTitle").equals("")) {
                // The sectionTypeId value decides whether the title becomes a SECTION_CONTAINER or
                // a SECTION_HEADER field. Both are plain, not-required meta fields keyed by the
                // title.
                if (sectionJSON.optInt("sectionTypeId", -1) == 5) {
                    field = new Field(false, sectionJSON.getString("sectionTitle"), FieldType.SECTION_CONTAINER);
                } else {
                    field = new Field(false, sectionJSON.getString("sectionTitle"), FieldType.SECTION_HEADER);
                }

                // Only native and custom forms number the header and advance the total. For other
                // types the header keeps Field's default order and the fields use their sorted
                // keys instead.
                if (formType != null && (FormType.isNativeForm((int) form.getType().getTypeId()) || form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0)) {
                    field.setDisplayOrder(orderNo);
                    totalDisplayFieldCount++;
                }
                form.addField(field.getLabel(), field, false);
            } else if(form.getCategory() == FormCategory.getCategoryFromName("TRACKER_FORM")){
                field = new Field(false, "", FieldType.SECTION_HEADER);
                form.addField("section" + i, field, false);
            }

            if (fields != null) {
                for (Field fieldObj: fields) {
                    // A repeated label gets a counter suffix kept per original label across the
                    // whole form. For example, three fields named pain become pain, pain2 and
                    // pain3: the first repeat finds no counter and takes 2, and the next one takes
                    // 3.
                    if (form.getMeta().get(fieldObj.getLabel()) != null) // repeated field names get a numeric suffix
                    {
                        Integer labelId = fieldIndex.get(fieldObj.getLabel());
                        if(labelId == null || labelId == 0)
                            labelId = 2;
                        else labelId++;
                        fieldIndex.put(fieldObj.getLabel(),labelId);
                        fieldObj.setLabel(fieldObj.getLabel() + labelId);
                    }

                    // If the suffixed label is still taken, for example by a field really named
                    // pain2, the section id is appended to the map key only. The field's own label
                    // stays pain2.
                    if(form.getMeta().containsKey(fieldObj.getLabel())) {
                        form.addField(fieldObj.getLabel() + sectionJSON.optString("sectionId"), fieldObj, false);
                    }
                    else{
                        form.addField(fieldObj.getLabel(), fieldObj, false);
                    }
                }
            }
        }
    }

    return form;
}

    /**
     * Parses one section's field array into Field objects sorted by display order, together with
     * their options, subfields and slider settings. It returns null when the type or the array is
     * null. Each field is parsed inside its own try block, so a malformed field is logged and
     * skipped while the others are kept.
     */
    private static List<Field> parseFields(JSONArray fieldArray, FormType surveyFormType) {
        JSONObject fieldObj;
        Field field;
        Field subField;

        if (surveyFormType == null)
            return null;

        if (fieldArray == null)
            return null;

        Map<Integer, JSONObject> sortedJSONArray = new HashMap<>();
        List<Integer> displayOrderKeysList = new ArrayList<>();
        List<String> options;
        JSONObject optionJson;
        List<Field> fields = new ArrayList<>();

        for (int i = 0; i < fieldArray.length(); i++) {
            try {
                JSONObject currentField = fieldArray.getJSONObject(i);
                // If displayOrder is already taken, the entry is keyed by fieldId plus
                // displayOrder instead. For example, two fields at order 3 with ids 10 and 11 get
                // keys 3 and 14, so the second one sorts much later.
                if (sortedJSONArray.get(currentField.optInt("displayOrder")) != null) {
                    sortedJSONArray.put(currentField.optInt("fieldId", -1) + currentField.optInt("displayOrder"), currentField);
                    displayOrderKeysList.add(currentField.optInt("fieldId", -1) + currentField.optInt("displayOrder"));
                } else {
                    sortedJSONArray.put(currentField.optInt("displayOrder"), currentField);
                    displayOrderKeysList.add(currentField.optInt("displayOrder"));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing field", e);
                LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
            }
        }

        // sort the hashmap keys
        Collections.sort(displayOrderKeysList);

        for (int i = 0; i < displayOrderKeysList.size(); i++) {
            try {
                fieldObj = sortedJSONArray.get(displayOrderKeysList.get(i));

                field = new Field(fieldObj.optBoolean("required"), fieldObj.optString("fieldName"), FieldType.getFieldTypeFromServer(fieldObj.optInt("fieldTypeId"), fieldObj.optString("renderingTypeEnum")));

                // Native and custom forms number fields one after another from the shared
                // counters. Every other type uses the sorted key as the display order, so a
                // collision key such as 14 becomes the order.
                if (surveyFormType != null && (FormType.isNativeForm(surveyFormType.getTypeId()) || surveyFormType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0)) {
                    totalDisplayFieldCount++;
                    field.setDisplayOrder(totalDisplayFieldCount + currentDisplayOrder);
                } else {
                    field.setDisplayOrder(displayOrderKeysList.get(i));
                }
                if (surveyFormType != null && surveyFormType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
                    boolean showSubTitle = fieldObj.optBoolean("showSubtitle");
                    field.setShowSubtitle(showSubTitle);
                }
                if (fieldObj.optString("additionalText").length() > 0) {
                    field.setAdditionalText(fieldObj.optString("additionalText"));
                }
                if (fieldObj.optString("fieldTitle").length() > 0) {
                    field.showLabel(true);
                    field.setTitle(fieldObj.optString("fieldTitle"));
                }
                field.setDisabled(fieldObj.optBoolean("disabled"));
                field.setIconUrl(fieldObj.optString("iconUrl"));
                field.setHint(fieldObj.optString("hintText"));
                // When the server sends no bounds, min defaults to 0 and max to 10000. slider
                // handling below replaces both.
                field.setMin(fieldObj.optInt("minValue", 0));
                field.setMax(fieldObj.optInt("maxValue", 10000));
                field.setMinLength(fieldObj.optInt("minLength"));
                field.setMaxLength(fieldObj.optInt("maxLength"));
                field.setServerId(fieldObj.optInt("fieldId", -1));

                // A defaultIndex is applied first, and a non-empty defaultValue string then
                // replaces it, so the value wins when both are present.
                if (fieldObj.optInt("defaultIndex", -1) != -1) {
                    field.setDefault(fieldObj.getInt("defaultIndex"));
                }

                if (!fieldObj.optString("defaultValue").equals("")) {
                    field.setDefault(fieldObj.optString("defaultValue"));
                }

                // Each fieldOptionValue entry becomes a DROP_DOWN subfield that shares the
                // parent's required flag and server id. Its options come either from a numeric
                // range or from optionValueTexts.
                if (field.getType() == FieldType.MULTI_DROPDOWN) {
                    if(fieldObj.optJSONArray("fieldOptionValue") != null) {
                        JSONArray fieldOptionValueArray = fieldObj.getJSONArray("fieldOptionValue");
                        for (int j = 0; j < fieldOptionValueArray.length(); j++) {
                            optionJson = fieldOptionValueArray.getJSONObject(j);
                            subField = new Field(field.isRequired(), "", FieldType.DROP_DOWN);
                            subField.setServerId(fieldObj.optInt("fieldId", -1));

                            if (optionJson.optInt("defaultIndex", -1) != -1) {
                                subField.setDefault(optionJson.getInt("defaultIndex"));
                            }

                            if (optionJson.has("incrementalValue")) {
                                double optionValue = optionJson.getDouble("incrementalValue");
                                // For steps of 1 or more, the loop adds the step to k and
                                // truncates to int. For example, min 0, max 10, step 2.5 gives 0,
                                // 2, 4, 6, 8, 10, because (int)(0+2.5) is 2.
                                if (optionValue >= 1 && field.getType() == FieldType.MULTI_DROPDOWN) {// whole-number steps
                                    options = new ArrayList<>();
                                    for (int k = optionJson.getInt("minValue"); k <= optionJson.getInt("maxValue"); k = (int) (k + optionValue)) {
                                        options.add(String.valueOf(k));
                                    }
                                    subField.setOptions(options);
                                } else { // fractional steps
                                    options = new ArrayList<>();
                                    // Fractional steps are built as doubles and formatted to at
                                    // most one decimal place. The step is added repeatedly, so the
                                    // last option depends on where the running sum lands against
                                    // maxValue.
                                    DecimalFormat df = new DecimalFormat(".#"); // round off to 1st place after decimal point
                                    for (double k = optionJson.getDouble("minValue"); k <= optionJson.getDouble("maxValue"); k = k + optionValue) {
                                        options.add(String.valueOf(df.format(k)));
                                    }
                                    subField.setOptions(options);
                                }

                                if (optionJson.optInt("defaultIndex", -1) != -1) {
                                    subField.setDefault(optionJson.getInt("defaultIndex"));
                                }
                            } else {
                                JSONArray optionTextsJson = optionJson.getJSONArray("optionValueTexts");
                                options = new ArrayList<>(optionTextsJson.length());

                                for (int k = 0; k < optionTextsJson.length(); k++) {
                                    options.add(optionTextsJson.getString(k));
                                }
                                subField.setOptions(options);

                                if (optionJson.optInt("defaultIndex", -1) != -1) {
                                    subField.setDefault(optionJson.getInt("defaultIndex"));
                                }
                            }

                            field.addSubField(subField);
                        }
                    }
                } else if (fieldObj.optJSONArray("fieldOptionValue") != null) {
                    try
                    {
                        JSONArray namesTextsJson = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0).optJSONArray("optionValueTexts");
                        JSONObject namesNumbers =  fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0);

                        String maxValueLabel = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0).optString("maxValueLabel");
                        String minValueLabel = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0).optString("minValueLabel");

                        if (namesTextsJson != null) {
                            options = new ArrayList<>(namesTextsJson.length());

                            for (int i2 = 0; i2 < namesTextsJson.length(); i2++) {
                                options.add(namesTextsJson.getString(i2));
                            }

                            field.setOptions(options);
                        } else if (namesNumbers.optInt("incrementalValue", -1) != -1) {
                            field.setDefault(namesNumbers.optInt("defaultIndex"));

                            if ( field.getType() != FieldType.SLIDER && field.getType() != FieldType.HORIZONTAL_SCROLL_WHEEL) {
                                int minValue =  namesNumbers.optInt("minValue");
                                int maxValue =  namesNumbers.optInt("maxValue");
                                double incrementalValue = namesNumbers.optDouble("incrementalValue");
                                // Range options show whole numbers as integers and fractional
                                // steps as double strings. For example, min 1, max 5, step 1 gives
                                // 1 to 5, while step 0.5 gives 1.0, 1.5, up to 5.0.
                                if (incrementalValue > 0) {
                                    boolean containsDecimal = false;

                                    if (incrementalValue % 1 != 0)
                                        containsDecimal = true;

                                    options = new ArrayList<>();

                                    for (double k = minValue; k <= maxValue; k = k + incrementalValue) {
                                        if (containsDecimal)
                                            options.add(String.valueOf(k));
                                        else
                                            options.add(String.valueOf((int) (k)));
                                    }

                                    field.setOptions(options);
                                }
                            } else {// slider settings are packed into the options list
                                Double minValue =  namesNumbers.optDouble("minValue");
                                Double maxValue =  namesNumbers.optDouble("maxValue");
                                Double incrementalValue = namesNumbers.optDouble("incrementalValue");
                                Double majorTickIncrement = namesNumbers.optDouble("majorTickIncrement");
                                ArrayList<String> sliderOptions = new ArrayList<>();

                                Double thresholdValue = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0).optDouble("thresholdValue", -1);
                                String thresholdValueLabel = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(0).optString("thresholdValueLabel");
                                sliderOptions.add(String.valueOf(incrementalValue));
                                sliderOptions.add(String.valueOf(thresholdValue));
                                sliderOptions.add(String.valueOf(majorTickIncrement));
                                sliderOptions.add(thresholdValueLabel);
                                sliderOptions.add(minValueLabel);
                                sliderOptions.add(maxValueLabel);

                                if(field.getLabel() != null && field.getLabel().equalsIgnoreCase("weight")){
                                    JSONArray unitJsonArray = fieldObj.getJSONArray("fieldOptionValue").getJSONObject(1).optJSONArray("optionValueTexts");
                                    if(unitJsonArray != null && unitJsonArray.length() > 0){
                                        for (int u = 0; u < unitJsonArray.length(); u++) {
                                            sliderOptions.add(unitJsonArray.getString(u));
                                        }
                                        String unitString = unitJsonArray.getString(0);
                                        if(unitString != null && !unitString.isEmpty()) {
                                            field.setUnit(GoalUnit.getUnitByServerString(ApplicationData.getAppContext(), unitString));
                                        }
                                    }
                                }
                                field.setOptions(sliderOptions);
                                // Min and max are stored multiplied by 100 and rounded, so 0.5
                                // becomes 50. This keeps two decimal places in the int bounds.
                                field.setMin((int)Math.round(minValue*100));
                                field.setMax((int)Math.round(maxValue*100));

                                float interval = Float.parseFloat(sliderOptions.get(0)); // increment value

                                // The default index from above becomes a value: for example, min
                                // 1.0, increment 0.5 and defaultIndex 4 give 1.0 + 4 × 0.5 = 3.0.
                                // The increment is read back from option 0 as a float.
                                Double currentValue = minValue + Integer.parseInt(field.getDefault().toString()) * interval;
                                field.setDefault(currentValue);

                            }
                        }
                    } catch (Exception exp)
                    {
                        LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
                    }
                }
                String renderTypeEnumAsString = fieldObj.optString("renderingTypeEnum", null);
                // The type is computed again from fieldTypeId read as a string. If fieldTypeId is
                // missing, the string is empty and parseInt throws, so the outer catch drops the
                // field.
                field.setType(FieldType.getFieldTypeFromServer(Integer.parseInt(fieldObj.optString("fieldTypeId")), renderTypeEnumAsString));

                // The default value category is applied only when present and non-empty. Otherwise
                // the field keeps Field's own value type, which saveField stores as
                // default_value_type.
                if( (fieldObj.optString("defaultValueCategryEnum") != null ) && !(fieldObj.optString("defaultValueCategryEnum").isEmpty())){
                    FieldValueType defaultValueCategory = FieldValueType.getTypeByName(fieldObj.optString("defaultValueCategryEnum"));
                    field.setFieldValueType(defaultValueCategory);
                }
                fields.add(field);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing field", e);
                LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
            }
        }

        return fields;
    }

    /**
     * Writes readings and then meta as one flat JSON object keyed by map key. Values go in as
     * returned by getValue, so a key appearing in both maps would be written twice.
     */
    public String toJson() throws JSONException {
        JSONStringer json = new JSONStringer();

        json.object();

        for (String label : mReadings.keySet())
            json.key(label).value(mReadings.get(label).getValue());

        for (String label : mMeta.keySet()) {
            json.key(label).value(mMeta.get(label).getValue());
        }

        json.endObject();

        return json.toString();
    }
    /**
     * Returns LOG_ENTRY_FORM journal entries grouped by local calendar day, newest first, as a
     * list of per-day lists. The rows come from the profile's form or sensor filters, or, when
     * neither is set, from date-paged queries for either ordinary entries or message threads. Meal
     * entries also have to pass the meal-time or calorie filter. Failures are logged and the
     * groups built so far are returned.
     */
    public static List<List<Form>> getFitNinjaJournalSorted(Context context, boolean excludeMessageList, long lastItemTimestamp) {
        Cursor cursor = null;
        Profile profile = Profile.fromPreferences(context);
        FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

        List<List<Form>> outerList = new ArrayList<>();
        List<Form> entries = new ArrayList<>();
        Form entry;
        Date currentDate, entryDate;
        int page = 1;
        int selectionCount = 1;
        String selectionFormsQuery = "category=?";
        boolean manualConditionAdded = false;
        Map<String, Object> formFilters = profile.getFilters();
        Map<String, Object> sensorFilters = profile.getSensorFilters();
        try {
            // Filtered queries ignore lastItemTimestamp and the page number and return every
            // matching row. Form filters take priority: sensor filters apply only when no form
            // filter is set.
            if ((formFilters != null && formFilters.size() > 0) || (sensorFilters != null && sensorFilters.size() > 0)) {
                List<String> formFilterValues = new ArrayList<>();
                formFilterValues.add(String.valueOf(category.getId()));
                if (formFilters != null && formFilters.size() > 0) {
                    Set<String> formFiltersKeySet = formFilters.keySet();
                    // With the message filter selected, the query opens a parenthesised OR group.
                    // For example, the message filter plus a form filter Meal gives: category=?
                    // AND ((parent_id = -1 AND form_id <> 22 AND messageThread_id > 0) OR
                    // form_name in (?)), with the arguments being the category id and Meal.
                    if(formFiltersKeySet !=null && formFiltersKeySet.size()>0 && formFiltersKeySet.contains(FilterType.Journal_with_msg.getLabel())){
                        selectionFormsQuery = "category=? AND ((parent_id = -1 AND form_id <> 22  AND messageThread_id > 0)";
                        manualConditionAdded = true;
                    }
                    for (Map.Entry<String, Object> entries1 : formFilters.entrySet()) {
                        if (entries1 != null && !entries1.getKey().trim().isEmpty()) {
                            long filterId = Long.parseLong(String.valueOf(entries1.getValue()));
                            // The filter whose value equals the message log type id is handled by
                            // the group above and is kept out of the form_name list. Every other
                            // key adds one placeholder and one argument.
                            if ((filterId != FilterType.Journal_with_msg.getLogTypeId())) {
                                if (selectionCount == 1){
                                    if(manualConditionAdded)
                                        selectionFormsQuery += " OR form_name in (?";
                                    else
                                        selectionFormsQuery += " AND form_name in (?";
                                }
                                else
                                    selectionFormsQuery += ",?";
                                formFilterValues.add(entries1.getKey());
                                selectionCount++;
                            }
                        }
                    }

                    if (selectionCount > 1)
                        selectionFormsQuery += ")";

                    if(formFiltersKeySet.contains(FilterType.Journal_with_msg.getLabel()))
                        selectionFormsQuery += ")";

                } else if (sensorFilters != null && sensorFilters.size() > 0) {
                    boolean isFitbitFilter = false;
                    for (Map.Entry<String, Object> entries1 : sensorFilters.entrySet()) {
                        // The FITBIT key matches automatic rows whose data text contains FitBit
                        // and needs no argument. Any other sensor key adds an automatic-mode
                        // condition on manufacturer with a placeholder, closed after the loop.
                        if (entries1.getKey().equals("FITBIT")) {
                            isFitbitFilter = true;
                            selectionFormsQuery += " AND mode=" + LogModes.AUTOMATIC.getId() + " AND data LIKE '%FitBit%'";
                        } else {
                            selectionFormsQuery += " AND mode=" + LogModes.AUTOMATIC.getId() + " AND manufacturer in (";
                            selectionFormsQuery += "?";
                            formFilterValues.add(entries1.getKey());
                        }
                    }
                    if (!isFitbitFilter)
                        selectionFormsQuery += ")";
                }

                String[] formsMetadata = formFilterValues.toArray(new String[formFilterValues.size()]);
                cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null, selectionFormsQuery, formsMetadata, "date DESC");
            } else {
                // Without filters, a lastItemTimestamp of 0 starts from the newest row. Any other
                // value returns only rows older than it, which is how a caller fetches the next
                // page.
                if (excludeMessageList) {
                    if (lastItemTimestamp == 0) {
                        cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id"},
                                "parent_id = ? AND form_id <> 22 AND category = ?",
                                new String[]{"-1", String.valueOf(category.getId())},
                                "date DESC");
                    } else {
                        cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id", "date"},
                                "parent_id = ? AND date < ? AND form_id <> 22 AND category = ?",
                                new String[]{"-1", lastItemTimestamp + "", String.valueOf(category.getId())},
                                "date DESC");
                    }
                } else {
                    // In message mode the page number from preferences limits how many rows are
                    // read; see the 20-row check at the end of the loop.
                    page = AppPrefs.getInstance(context).getInt("message_page_number");
                    if (lastItemTimestamp == 0) {
                        cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id"},
                                "parent_id = ? AND messageThread_id > 0 AND category = ?",
                                new String[]{"-1", String.valueOf(category.getId())},
                                "date DESC");
                    } else {
                        cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id", "date"},
                                "parent_id = ? AND date < ? AND messageThread_id > 0 AND category = ?",
                                new String[]{"-1", lastItemTimestamp + "", String.valueOf(category.getId())},
                                "date DESC");
                    }
                }
            }

            final Calendar calendar = Calendar.getInstance();

            if (cursor == null)
                return outerList;

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Column 0 is read as the journal id. Rows whose entry cannot be built are skipped
                // until one succeeds, and if none does, the empty list is returned.
                entry = getJournalEntry(context, cursor.getInt(0), category);
                while (entry == null) {
                    cursor.moveToNext();
                    if (cursor.isAfterLast()) {
                        cursor.close();
                        return outerList;
                    }
                    entry = getJournalEntry(context, cursor.getInt(0), category);
                }

                currentDate = new Date(System.currentTimeMillis());
                String dateLabel = entry.getType().getDateTimeFieldName();
                if (entry.getReadings().get(dateLabel) != null)
                    currentDate = new Date((Long) (entry.getReadings().get(dateLabel)).getValue());

                // The first entry's dateTime reading, or the current time when it has none, is
                // truncated to local midnight and becomes the day being filled.
                calendar.setTime(currentDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                currentDate = calendar.getTime();
                long timeFromMidnight = (entry.getReadings().get(dateLabel) != null ? (Long) (entry.getReadings().get(dateLabel)).getValue() : System.currentTimeMillis()) - currentDate.getTime();
                // A Meal entry is kept if the meal-time filter passes or the calorie filter
                // passes. Because || short-circuits, the calorie check never runs when no meal
                // filters exist, and that check expects a non-null filter map.
                if (entry.getName().compareToIgnoreCase("Meal") == 0) {
                    if (isFilteredMealType(context, timeFromMidnight) || isFilteredCaloriesFilter(context, entry)) {
                        entries.add(entry);
                    }
                } else
                    entries.add(entry);

                cursor.moveToNext();
                while (!cursor.isAfterLast()) {
                    entry = getJournalEntry(context, cursor.getInt(0), category);
                    if (entry == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    entryDate = new Date(System.currentTimeMillis());
                    dateLabel = entry.getType().getDateTimeFieldName();
                    if (entry.getReadings().get(dateLabel) != null)
                        entryDate = new Date((Long) (entry.getReadings().get(dateLabel)).getValue());

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(entryDate);
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    cal1.set(Calendar.MILLISECOND, 0);
                    entryDate = cal1.getTime();
                    // Rows come in date-descending order, so a midnight earlier than the current
                    // day means a new day. For example, entries at D 18:00, D 09:00 and D-1 20:00
                    // give [[D 18:00, D 09:00], [D-1 20:00]]. A day whose entries were all
                    // filtered out is not closed as an empty group.
                    if (currentDate.after(entryDate)) {
                        currentDate = entryDate;
                        if (entries != null && entries.size() > 0) {
                            outerList.add(entries);
                            entries = new ArrayList<>();
                        }
                    }
                    timeFromMidnight = (entry.getReadings().get(dateLabel) != null ? (Long) (entry.getReadings().get(dateLabel)).getValue() : System.currentTimeMillis()) - currentDate.getTime();
                    if (entry.getName().compareToIgnoreCase("Meal") == 0) {
                        if (isFilteredMealType(context, timeFromMidnight) || isFilteredCaloriesFilter(context, entry))
                            entries.add(entry);
                    } else
                        entries.add(entry);
                    cursor.moveToNext();

                    //check for top 20 records when message list is being processed.
                    if (!excludeMessageList && cursor.getPosition() >= (page * 20))
                        break;
                }
                // The last day is always added, so it can be an empty list when every one of its
                // Meal entries was filtered out.
                outerList.add(entries);
            }

            cursor.close();
        } catch (Exception exp) {
            LogManager.getLogManager(context).log(LogType.ERROR, exp);

            if (cursor != null)
                cursor.close();
        }
        return outerList;
    }

    /**
     * With no meal type filters, every time passes. Otherwise the time must fall strictly inside
     * the window of a selected meal: (0, Breakfast), (Breakfast, Lunch), (Lunch, Snacks) or
     * (Snacks, Dinner), compared against MealType.getTime values. A time exactly on a boundary or
     * after Dinner never matches.
     */
    public static boolean isFilteredMealType(Context context, long timeFromMidnight) {
        Profile profile = Profile.fromPreferences(context);
        boolean isMeanTypeFilter = false;
        Map<String, Object> filters = profile.getMealTypeFilters();
        if (filters == null || filters.size() == 0) {
            isMeanTypeFilter = true;
        } else {
            if (timeFromMidnight > 0 && timeFromMidnight < MealType.Breakfast.getTime() && filters.containsKey(MealType.Breakfast.getLabel()))
                isMeanTypeFilter = true;
            if (timeFromMidnight > MealType.Breakfast.getTime() && timeFromMidnight < MealType.Lunch.getTime() && filters.containsKey(MealType.Lunch.getLabel()))
                isMeanTypeFilter = true;
            if (timeFromMidnight > MealType.Lunch.getTime() && timeFromMidnight < MealType.Snacks.getTime() && filters.containsKey(MealType.Snacks.getLabel()))
                isMeanTypeFilter = true;
            if (timeFromMidnight > MealType.Snacks.getTime() && timeFromMidnight < MealType.Dinner.getTime() && filters.containsKey(MealType.Dinner.getLabel()))
                isMeanTypeFilter = true;
        }
        return isMeanTypeFilter;
    }

    /**
     * Adds up the calories of every child's food item and compares the total with the profile's
     * less-than or greater-than threshold. Every child must carry the food item meta field. Its
     * value may be a FoodItem or the JSON string that saveEntry stores, which is parsed with Gson.
     */
    public static boolean isFilteredCaloriesFilter(Context context, Form entry) {
        Profile profile = Profile.fromPreferences(context);
        boolean isMealCaloriesFilter = false;
        Map<String, Object> filters = profile.getMealTypeFilters();
        double calories = 0;
        double filteredCalories = 0;
        // With no calorie key the test defaults to less than 0, which fails for any non-negative
        // total. If both calorie keys are present, whichever the map iterates last wins.
        boolean filterCondition = true;

        for (Map.Entry<String, Object> entries : filters.entrySet()) {
            if (entries.getKey().compareToIgnoreCase(context.getString(R.string.lbl_calories_less_than)) == 0) {
                filteredCalories = Double.parseDouble(entries.getValue().toString());
                filterCondition = true;
            } else if (entries.getKey().compareToIgnoreCase(context.getString(R.string.lbl_calories_greater_than)) == 0) {
                filteredCalories = Double.parseDouble(entries.getValue().toString());
                filterCondition = false;
            }
        }

        List<Form> children = entry.getChildren();
        FoodItem foodItemObj;
        String foodItemKey = context.getString(R.string.food_item_object_label);
        for (Form childEntry : children) {
            if (childEntry.getMeta().get(foodItemKey).getValue() instanceof FoodItem){
                foodItemObj = (FoodItem) childEntry.getMeta().get(foodItemKey).getValue();
            } else {
                foodItemObj = new Gson().fromJson(childEntry.getMeta().get(foodItemKey).getValue().toString(), FoodItem.class);
            }

            calories += foodItemObj.getCalories();
        }

        // For example, children of 200 and 350 calories with a less-than threshold of 600: 550 <
        // 600, so the meal passes.
        if (filterCondition) {
            if (calories < filteredCalories)
                isMealCaloriesFilter = true;
        } else {
            if (calories > filteredCalories)
                isMealCaloriesFilter = true;
        }

        return isMealCaloriesFilter;
    }

    /**
     * Returns the provider profile entries whose program meta value equals program, ignoring case,
     * in form_id order. A null or blank program closes the cursor and returns an empty list
     * without loading any entry.
     */
    public static List<Form> getMapProgramProviderList(Context context, String program) {
        Cursor cursor;
        Form entry;
        FormCategory category = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");
        List<Form> entries = new ArrayList<>();

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "category=?", new String[]{String.valueOf(category.getId())}, "form_id ASC");
            if (cursor != null && (program == null || program.trim().isEmpty()))
                cursor.close();
            if (program != null && !program.trim().isEmpty() && cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    entry = getJournalEntry(context, cursor.getInt(0), category);
                    if (entry != null && entry.getMeta().containsKey("program") && entry.getMeta().get("program") != null
                            && entry.getMeta().get("program").getValue() != null) {

                        if (entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(program)) {
                            entries.add(entry);
                        }

                    }


                    // The first row was checked before the loop. Each pass moves to the next row
                    // and stops at the end, so every row is checked exactly once.
                    while (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast())
                            break;

                        entry = getJournalEntry(context, cursor.getInt(0), category);

                        if (entry != null && entry.getMeta().containsKey("program") && entry.getMeta().get("program") != null
                                && entry.getMeta().get("program").getValue() != null) {

                            if (entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(program)) {
                                entries.add(entry);
                            }

                        }

                    }
                }
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Returns provider profile entries whose selected meta value parses as true. Boolean.valueOf
     * accepts only true in any letter case, so other text counts as not selected.
     */
    public static List<Form> getMapActiveProviderList(Context context) {
        Cursor cursor;
        Form entry;
        FormCategory category = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");
        List<Form> entries = new ArrayList<>();

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "category=?", new String[]{String.valueOf(category.getId())}, "form_id ASC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    entry = getJournalEntry(context, cursor.getInt(0), category);
                    if (entry != null && entry.getMeta().containsKey("selected") && entry.getMeta().get("selected") != null
                            && entry.getMeta().get("selected").getValue() != null) {

                        if ((Boolean.valueOf(entry.getMeta().get("selected").getValue().toString()))) {
                            entries.add(entry);
                        }

                    }

                    while (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast())
                            break;

                        entry = getJournalEntry(context, cursor.getInt(0), category);

                        if (entry != null && entry.getMeta().containsKey("selected") && entry.getMeta().get("selected") != null
                                && entry.getMeta().get("selected").getValue() != null) {

                            if ((Boolean.valueOf(entry.getMeta().get("selected").getValue().toString()))) {
                                entries.add(entry);
                            }

                        }

                    }
                }
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * For each non-blank program the cursor is rewound and every provider entry is checked, so the
     * rows are scanned once per program. Matching entries go through deleteForm. Any exception is
     * logged after the cursor is closed.
     */
    public static void deleteMapProgramProviderList(Context context, Set<String> programsSet) {
        Cursor cursor;
        Form entry;
        FormCategory category = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "category=?", new String[]{String.valueOf(category.getId())}, "form_id ASC");
            if (cursor != null) {
                try {
                    for (String program : programsSet) {
                        if (program != null && !program.trim().isEmpty()) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                entry = getJournalEntry(context, cursor.getInt(0), category);
                                if (entry != null && entry.getMeta().containsKey("program") && entry.getMeta().get("program") != null
                                        && entry.getMeta().get("program").getValue() != null) {

                                    if (entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(program)) {
                                        deleteForm(context, entry);
                                    }

                                }

                                while (!cursor.isAfterLast()) {
                                    cursor.moveToNext();
                                    if (cursor.isAfterLast())
                                        break;

                                    entry = getJournalEntry(context, cursor.getInt(0), category);

                                    if (entry != null && entry.getMeta().containsKey("program") && entry.getMeta().get("program") != null
                                            && entry.getMeta().get("program").getValue() != null) {

                                        if (entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(program)) {
                                            deleteForm(context, entry);
                                        }

                                    }

                                }
                            }
                        }
                    }
                    cursor.close();
                }
                catch (Exception exp){
                    if(cursor != null)
                        cursor.close();

                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }
            }
        }
    }

    /**
     * Removes the field, subfield and option rows for each field in both maps, then the forms row
     * found by type, name and category. Surveys pass mFormName directly because getName returns
     * SURVEY for them.
     */
    public static void deleteForm(Context context, Form form){
        if(form != null){
            for (Field field: form.getReadings().values()) {
                LocalDatabase.deleteSubField(field.getId());
                LocalDatabase.deleteOption(field.getId());
                for (Field subField: field.getSubFields())
                    LocalDatabase.deleteOption(subField.getId());
            }

            for (Field field: form.getMeta().values()) {
                LocalDatabase.deleteSubField(field.getId());
                LocalDatabase.deleteOption(field.getId());
                for (Field subField: field.getSubFields())
                    LocalDatabase.deleteOption(subField.getId());
            }

            LocalDatabase.deleteForm(Form.findFormStorageId(context, form.getType().getTypeId(), form.getType().getTypeId() == FormType.SURVEY_FORM_ID ? form.mFormName : form.getName(), form.getCategory()));
        }
    }

    /**
     * Expired program codes come from the expired_programs preference set. Nothing is deleted when
     * the set is null or empty.
     */
    public static void deleteExpiredProgramProviders(Context context) {
        try {
            Set<String> programsSet = AppPrefs.getInstance(context).getStringSet("expired_programs");

            if (programsSet != null && programsSet.size() > 0) {
                deleteMapProgramProviderList(context, programsSet);
            }
        }
        catch (Exception exp){
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }
    }

    /**
     * Returns true if any stored provider entry has the same integer providerId and, ignoring
     * case, the same program as entry, and stops at the first match. entry must carry numeric
     * providerId and non-null program values, because they are parsed with no guard here.
     */
    public static boolean isProviderExists(Context context, Form entry, String programId) {
        Cursor cursor;
        Form existingProviderEntry;
        boolean isExists = false;
        FormCategory category = FormCategory.getCategoryFromName("PROVIDER_PROFILE_FORM");

        if (category != null) {
            cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "category=?", new String[]{String.valueOf(category.getId())}, "form_id ASC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    existingProviderEntry = getJournalEntry(context, cursor.getInt(0), category);

                    if (existingProviderEntry != null && existingProviderEntry.getMeta().containsKey("providerId") && existingProviderEntry.getMeta().get("providerId") != null
                            && existingProviderEntry.getMeta().get("providerId").getValue() != null) {

                        int newProviderId = Integer.parseInt(entry.getMeta().get("providerId").getValue().toString()) ;
                        int existingProviderId = Integer.parseInt( existingProviderEntry.getMeta().get("providerId").getValue().toString());

                        if (newProviderId == existingProviderId &&
                                entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(existingProviderEntry.getMeta().get("program").getValue().toString())) {
                            isExists = true;
                        }
                    }


                    while (!isExists) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast())
                            break;

                        existingProviderEntry = getJournalEntry(context, cursor.getInt(0), category);

                        if (existingProviderEntry != null && existingProviderEntry.getMeta().containsKey("providerId") && existingProviderEntry.getMeta().get("providerId") != null
                                && existingProviderEntry.getMeta().get("providerId").getValue() != null) {
                            int newProviderId = Integer.parseInt(entry.getMeta().get("providerId").getValue().toString());
                            int existingProviderId = Integer.parseInt(existingProviderEntry.getMeta().get("providerId").getValue().toString());
                            if (newProviderId == existingProviderId &&
                                    entry.getMeta().get("program").getValue().toString().equalsIgnoreCase(existingProviderEntry.getMeta().get("program").getValue().toString())) {
                                isExists = true;
                            }
                        }

                    }
                }
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Builds one journal entry. It loads the matching definition as a template, copies the row's
     * columns onto it, types the JSON data values into the template's meta fields, and then fills
     * readings and children from their own rows. It returns null when category is null, when no
     * row matches, or when no template is found.
     */
    public static Form getJournalEntry(Context context, long id, FormCategory category) {
        Form entry = null;

        if (category == null)
            return null;

        Calendar.getInstance();
        Cursor cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                "id=? AND category=?",
                new String[]{String.valueOf(id), String.valueOf(category.getId())}, null);


        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Custom log entries are found by their stored form name, survey rows by their
                // server id, and all other rows by form_id as a type id. The template comes back
                // without children, which mergeWithChildren adds later.
                if(category.getCategoryName().compareToIgnoreCase("LOG_ENTRY_FORM") == 0 && FormType.getTypeById(cursor.getLong(cursor.getColumnIndex("form_id")), category, context).getName().compareToIgnoreCase("CUSTOM_FORM")==0)
                    entry = findFormByName(context, cursor.getString(cursor.getColumnIndex("form_name")), category, false);
                else if(cursor.getLong(cursor.getColumnIndex("form_id")) == FormType.SURVEY_FORM_ID)
                    entry = findCustomFormById(context, cursor.getLong(cursor.getColumnIndex("server_id")), category, false);
                else
                    entry = findFormById(context, cursor.getLong(cursor.getColumnIndex("form_id")), category, false);

                if (entry == null) {
                    Log.w(TAG, String.format("Form type %d not supported", cursor.getLong(cursor.getColumnIndex("form_id"))));
                    entry = null;
                    cursor.close();
                    return entry;
                }
                entry.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));
                entry.setJournalId(cursor.getLong(cursor.getColumnIndex("id")));
                entry.setParentId(cursor.getLong(cursor.getColumnIndex("parent_id")));
                entry.setPushNotificationReadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
                entry.setMessageThreadId(cursor.getInt(cursor.getColumnIndex("messageThread_id")));
                entry.setMode(LogModes.getModeById(cursor.getInt(cursor.getColumnIndex("mode"))));
                entry.setManufacturer(cursor.getString(cursor.getColumnIndex("manufacturer")));
                entry.setModel(cursor.getString(cursor.getColumnIndex("model")));
                entry.setStatusLiked(cursor.getInt(cursor.getColumnIndex("is_liked")) == 1);
                entry.setNumberOfLikes(cursor.getInt(cursor.getColumnIndex("like_count")));
                entry.setTotalMessageCount(cursor.getInt(cursor.getColumnIndex("total_message_count")));

                Field messageContentField = new Field(false, "messageContent", FieldType.TEXT);
                messageContentField.setReadingId(cursor.getInt(cursor.getColumnIndex("messageThread_id")));
                messageContentField.setValue(cursor.getString(cursor.getColumnIndex("message_content")));
                entry.setMessageContent(messageContentField);

                // A stored list such as 1,2,3 becomes a HIDDEN providerList field holding [1, 2,
                // 3]. If any part is not a number, the error is logged and the entry gets no
                // provider list.
                String providerIds = cursor.getString(cursor.getColumnIndex("provider_list"));
                if (providerIds != null && providerIds.length() > 0) {
                    try {
                        String[] providerListStr = providerIds.split(",");
                        ArrayList<Integer> providerIdsArr = new ArrayList<>();

                        for (int index = 0; index < providerListStr.length; index++) {
                            providerIdsArr.add(Integer.parseInt(providerListStr[index]));

                        }

                        Field providerField = new Field(false, "providerList", null);
                        providerField.setType(FieldType.HIDDEN);
                        providerField.setValue(providerIdsArr);
                        providerField.setRequired(false);

                        entry.setProviderList(providerField);
                    }
                    catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }

                entry.setMessageType(cursor.getInt(cursor.getColumnIndex("message_type")));
                entry.setReceiverId(cursor.getInt(cursor.getColumnIndex("receiver_id")));
                entry.setImageSequenceNo(cursor.getInt(cursor.getColumnIndex("sequence_no")));
                entry.setReadStatus(cursor.getInt(cursor.getColumnIndex("read_status")) == 1);

                // The row's date column fills the type's date-time reading, if the template has
                // one.
                String dateLabel = entry.getType().getDateTimeFieldName();
                if (entry.getReadings().get(dateLabel) != null) {

                    (entry.getReadings().get(dateLabel)).setValue(cursor.getLong(cursor.getColumnIndex("date")));
                }

                String json = cursor.getString(cursor.getColumnIndex("data"));
                if (json != null && !TextUtils.isEmpty(json)) {
                    try {
                        JSONTokener tokener = new JSONTokener(json);
                        JSONObject root = (JSONObject) tokener.nextValue();
                        Iterator<String> i = root.keys();
                        if (root.names().length() > 0) {
                            do {
                                Field field;
                                String key = i.next();

                                if (entry.getMeta().get(key) != null) {
                                    field = entry.getMeta().get(key);
                                    switch (field.getType()) {
                                        case NUMBER:
                                        case DATE:
                                        case TIME:
                                        case DATE_TIME:
                                            // saveEntry stores meta values as strings, so they are
                                            // parsed back by type here. Numbers and dates drop any
                                            // fraction: 1699.75 becomes 1699. A value starting
                                            // with a dot, such as .5, becomes 0. Empty strings are
                                            // skipped, except for DESCRIPTION, which keeps them.
                                            if (!root.getString(key).equals("")) {
                                                String val = "0";

                                                if (root.getString(key).contains(".")) {
                                                    int indexOfDot = root.getString(key).indexOf(".");
                                                    if (indexOfDot > 0)
                                                        val = root.getString(key).substring(0, indexOfDot);
                                                } else
                                                    val = root.getString(key);

                                                field.setValue(Long.parseLong(val));
                                            }
                                            break;
                                        case DECIMAL:
                                            if (!root.getString(key).equals("")) {
                                                field.setValue(Double.parseDouble(root.getString(key)));
                                            }
                                            break;
                                        case BOOLEAN:
                                        case BOOLEAN_YES_NO:
                                            if (!root.getString(key).equals("")) {
                                                field.setValue(Boolean.parseBoolean(root.getString(key)));
                                            }
                                            break;
                                        case DESCRIPTION:
                                            field.setValue(root.getString(key));
                                            break;
                                        default:
                                            if (!root.getString(key).equals("")) {
                                                field.setValue(root.getString(key));
                                            }
                                    }
                                } else {
                                    // A key the template does not know is kept as a TEXT meta
                                    // field holding the raw JSON value, so saveEntry writes it out
                                    // again.
                                    field = new Field(false, key, FieldType.TEXT);
                                    field.setValue(root.get(key));
                                    entry.addField(key, field, false);
                                }
                            }

                            while (i.hasNext());
                        }
                    } catch (JSONException exp) {
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }
                // Readings run first so reading rows overwrite the template defaults, and then
                // child entries are loaded recursively under the CHILD_FORM category.
                populateFields(entry, context);
                mergeWithChildren(entry, context);
            }
            cursor.close();
        }

        return entry;
    }

    /**
     * Uses the first journal row with this server id in the category. saveEntry calls it when the
     * local id finds nothing.
     */
    public static Form getJournalEntryByServerId(Context context, long id, FormCategory category) {
        Form entry = null;

        if (category != null) {
            Cursor cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "server_id=? AND category=?",
                    new String[]{String.valueOf(id), String.valueOf(category.getId())}, null);

            if (cursor != null) {
                entry = getJournalEntryFromCursor(context, category, cursor);
                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Uses the first journal row whose message thread id matches, built the same way as
     * getJournalEntryByServerId.
     */
    public static Form getJournalEntryByMessageThreadId(Context context, long messageThread_Id, FormCategory category) {
        Form entry = null;

        if (category != null) {
            Cursor cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), null,
                    "messageThread_id=? AND category=?",
                    new String[]{String.valueOf(messageThread_Id), String.valueOf(category.getId())}, null);

            if (cursor != null) {
                entry = getJournalEntryFromCursor(context, category, cursor);
                cursor.close();
            }
        }

        return entry;
    }

    /**
     * Works like getJournalEntry with three differences. Custom types are matched by name in any
     * category. JSON values are assigned raw, without conversion by field type. The provider_list
     * column is not read. It returns null for an empty cursor or a missing template.
     */
    private static Form getJournalEntryFromCursor(Context context, FormCategory category, Cursor cursor) {

        final Calendar calendar = Calendar.getInstance();
        Form entry = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Date logDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            calendar.setTime(logDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            logDate = calendar.getTime();
            FormType entryType = FormType.getTypeById(cursor.getLong(cursor.getColumnIndex("form_id")), category, context);


            // A null type falls through to the type id lookup, and that returns null if no
            // definition has this id.
            if(entryType != null && entryType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0){
                entry = findFormByName(context, cursor.getString(cursor.getColumnIndex("form_name")), category, false);
            }
            else if(entryType != null && entryType.getTypeId() == FormType.SURVEY_FORM_ID)
                entry = findCustomFormById(context, cursor.getLong(cursor.getColumnIndex("server_id")), category, false);
            else
                entry = findFormById(context, cursor.getLong(cursor.getColumnIndex("form_id")), category, false);

            if (entry == null) {
                Log.e(TAG, "Entry is null with id : " + cursor.getInt(cursor.getColumnIndex("form_id")));
                entry = null;

                cursor.close();
                return entry;
            }

            entry.setServerId(cursor.getLong(cursor.getColumnIndex("server_id")));
            entry.setJournalId(cursor.getLong(cursor.getColumnIndex("id")));
            entry.setParentId(cursor.getLong(cursor.getColumnIndex("parent_id")));
            entry.setPushNotificationReadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
            entry.setMessageThreadId(cursor.getInt(cursor.getColumnIndex("messageThread_id")));
            entry.setMode(LogModes.getModeById(cursor.getInt(cursor.getColumnIndex("mode"))));
            entry.setManufacturer(cursor.getString(cursor.getColumnIndex("manufacturer")));
            entry.setModel(cursor.getString(cursor.getColumnIndex("model")));
            entry.setStatusLiked(cursor.getInt(cursor.getColumnIndex("is_liked")) == 1);
            entry.setNumberOfLikes(cursor.getInt(cursor.getColumnIndex("like_count")));
            entry.setTotalMessageCount(cursor.getInt(cursor.getColumnIndex("total_message_count")));

            Field messageContentField = new Field(false, "messageContent", FieldType.TEXT);
            messageContentField.setReadingId(cursor.getInt(cursor.getColumnIndex("messageThread_id")));
            messageContentField.setValue(cursor.getString(cursor.getColumnIndex("message_content")));
            entry.setMessageContent(messageContentField);

            entry.setMessageType(cursor.getInt(cursor.getColumnIndex("message_type")));
            entry.setReceiverId(cursor.getInt(cursor.getColumnIndex("receiver_id")));
            entry.setImageSequenceNo(cursor.getInt(cursor.getColumnIndex("sequence_no")));
            entry.setReadStatus(cursor.getInt(cursor.getColumnIndex("read_status")) == 1);

            final String dateLabel = entry.getType().getDateTimeFieldName();
            if (entry.getReadings().get(dateLabel) != null) {
                (entry.getReadings().get(dateLabel)).setValue(cursor.getLong(cursor.getColumnIndex("date")));
            }

            String json = cursor.getString(cursor.getColumnIndex("data"));
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONTokener tokener = new JSONTokener(json);
                    JSONObject root = (JSONObject) tokener.nextValue();
                    Iterator<String> i = root.keys();

                    do {
                        Field field;
                        String key = i.next();
                        if (entry.getMeta().get(key) != null) {
                            field = entry.getMeta().get(key);
                            // Values keep their JSON types here. A number saved as a string stays
                            // a String, unlike in getJournalEntry.
                            field.setValue(root.get(key));
                        } else {
                            field = new Field(false, key, FieldType.TEXT);
                            field.setValue(root.get(key));
                            entry.addField(key, field, false);
                        }
                    }
                    while (i.hasNext());
                } catch (JSONException exp) {
                    LogManager.getLogManager(context).log(LogType.ERROR, exp);
                }
            }
            populateFields(entry, context);
            mergeWithChildren(entry, context);
        }
        return entry;
    }


    /**
     * Reads the entry's reading rows and gives each one to the first reading field whose reading
     * type id and server id match. Rows with no matching field are ignored. The value is typed by
     * field type, the unit is replaced only when the row's unit resolves, and the row's server id
     * becomes the reading id, which saveEntry writes back. Nothing happens for an unsaved entry
     * (id -1).
     */
    private static void populateFields(Form entry, Context context) {
        Cursor fieldCursor;

        if (entry.getJournalId() != -1) {
            fieldCursor = context.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/reading", entry.getJournalId())), null, null, null, null);
            if (fieldCursor != null) {
                if (fieldCursor.getCount() > 0) {
                    fieldCursor.moveToFirst();

                    while (!fieldCursor.isAfterLast()) {
                        for (Field field : entry.getReadings().values()) {
                            if (field.getReadingType() != null && fieldCursor.getInt(fieldCursor.getColumnIndex("reading_type")) == field.getReadingType().getId() &&
                                    fieldCursor.getInt(fieldCursor.getColumnIndex("field_id")) == field.getServerId()) {
                                switch (field.getType()) {
                                    case NUMBER:
                                    case DATE:
                                    case TIME:
                                    case DATE_TIME:
                                        field.setValue(fieldCursor.getLong(fieldCursor.getColumnIndex("reading_value")));
                                        break;
                                    case DECIMAL:
                                        field.setValue(fieldCursor.getFloat(fieldCursor.getColumnIndex("reading_value")));
                                        break;
                                    case BOOLEAN:
                                    case BOOLEAN_YES_NO:
                                        field.setValue(Boolean.parseBoolean(fieldCursor.getString(fieldCursor.getColumnIndex("reading_value"))));
                                        break;
                                    default:
                                        field.setValue(fieldCursor.getString(fieldCursor.getColumnIndex("reading_value")));
                                }

                                if( GoalUnit.getUnitById(context, fieldCursor.getInt(fieldCursor.getColumnIndex("goal_unit"))) != null)
                                    field.setUnit(GoalUnit.getUnitById(context, fieldCursor.getInt(fieldCursor.getColumnIndex("goal_unit"))));

                                field.setReadingId(fieldCursor.getInt(fieldCursor.getColumnIndex("server_id")));
                                break;
                            }
                        }

                        fieldCursor.moveToNext();
                    }
                }
                fieldCursor.close();
            }

        }
    }

    /**
     * Child journal rows are loaded through getJournalEntry with the CHILD_FORM category, which in
     * turn merges their own children. A child that fails to build is skipped, and addChild keeps
     * stored children unique by journal id.
     */
    private static void mergeWithChildren(Form currentEntry, Context context) {
        Cursor cursor = context.getContentResolver().query(LocalDatabase.getJournalUri(), new String[]{"id"}, "parent_id = ?",
                new String[]{String.valueOf(currentEntry.getJournalId())}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                FormCategory childCategory = FormCategory.getCategoryFromName("CHILD_FORM");
                while (!cursor.isAfterLast()) {
                    Form childForm = getJournalEntry(context, cursor.getInt(0), childCategory);
                    if (childForm == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    currentEntry.addChild(childForm);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Reloads this instance from its journal row. It replaces the header fields, takes the
     * template's field maps, then lays the date, the JSON data, the readings and freshly loaded
     * children over them. Nothing happens when mId is -1 or the row is gone. If no template is
     * found, the header values are updated but the fields are left as they were.
     */
    public void syncValues(Context context) throws JSONException {
        if (mId != -1) {
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.valueOf(mId)),
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    FormCategory category = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");
                    mServerId = cursor.getLong(cursor.getColumnIndex("server_id"));
                    mPushNotificationReadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    mMessageThreadId = cursor.getInt(cursor.getColumnIndex("messageThread_id"));
                    mMode = LogModes.getModeById(cursor.getInt(cursor.getColumnIndex("mode")));
                    mManufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
                    mModel = cursor.getString(cursor.getColumnIndex("model"));
                    setStatusLiked(cursor.getInt(cursor.getColumnIndex("is_liked")) == 1);
                    setNumberOfLikes(cursor.getInt(cursor.getColumnIndex("like_count")));
                    setTotalMessageCount(cursor.getInt(cursor.getColumnIndex("total_message_count")));

                    // The category comes from the row, but the type lookup on the next lines
                    // always uses LOG_ENTRY_FORM.
                    mCategory = FormCategory.getCategoryFromId(cursor.getInt(cursor.getColumnIndex("category")));

                    Field messageContentField = new Field(false, "messageContent", FieldType.TEXT);
                    messageContentField.setReadingId(cursor.getInt(cursor.getColumnIndex("messageThread_id")));
                    messageContentField.setReadingId(mMessageThreadId);
                    messageContentField.setValue(cursor.getString(cursor.getColumnIndex("message_content")));
                    setMessageContent(messageContentField);

                    setMessageType(cursor.getInt(cursor.getColumnIndex("message_type")));
                    setReceiverId(cursor.getInt(cursor.getColumnIndex("receiver_id")));
                    setImageSequenceNo(cursor.getInt(cursor.getColumnIndex("sequence_no")));
                    setReadStatus(cursor.getInt(cursor.getColumnIndex("read_status")) == 1);
                    mType = FormType.getTypeById(cursor.getLong(cursor.getColumnIndex("form_id")), category, context);

                    Form entry = null;
                    // Custom data-source types are found by getName, which uses this instance's
                    // mFormName. Every other type is found by type id.
                    if (mType.getDataSourceId() == FormType.DataSource.CUSTOM.getId())
                        entry = findFormByName(context, getName(), mCategory, false);
                    else
                        entry = findFormById(context, mType.getTypeId(), mCategory, false);

                    if (entry == null) {
                        cursor.close();
                        return;
                    }
                    // The template's maps are taken as they are, not copied, so the values filled
                    // in below live in maps that no other object holds.
                    mReadings = entry.getReadings();
                    mMeta = entry.getMeta();

                    final String dateLabel = mType.getDateTimeFieldName();
                    if (mReadings.get(dateLabel) != null) {
                        mReadings.get(dateLabel).setValue(cursor.getLong(cursor.getColumnIndex("date")));
                    } else {
                        Field field = new Field(true, "Date/Time", FieldType.DATE_TIME);
                        field.setValue(cursor.getLong(cursor.getColumnIndex("date")));
                        mReadings.put("Date/Time", field);
                    }

                    String json = cursor.getString(cursor.getColumnIndex("data"));
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONTokener tokener = new JSONTokener(json);
                            JSONObject root = (JSONObject) tokener.nextValue();
                            Iterator<String> i = root.keys();
                            if (root.names().length() > 0) {
                                do {
                                    Field field;
                                    String key = i.next();
                                    if (mMeta.get(key) != null) {
                                        field = mMeta.get(key);
                                        switch (field.getType()) {
                                            case NUMBER:
                                            case DATE:
                                            case TIME:
                                            case DATE_TIME:
                                                if (!root.getString(key).equals("")) {
                                                    String val = "0";

                                                    if (root.getString(key).contains(".")) {
                                                        int indexOfDot = root.getString(key).indexOf(".");
                                                        if (indexOfDot > 0)
                                                            val = root.getString(key).substring(0, indexOfDot);
                                                    } else
                                                        val = root.getString(key);

                                                    field.setValue(Long.parseLong(val));
                                                }
                                                break;
                                            case DECIMAL:
                                                if (!root.getString(key).equals("")) {
                                                    field.setValue(Double.parseDouble(root.getString(key)));
                                                }
                                                break;
                                            case BOOLEAN:
                                            case BOOLEAN_YES_NO:
                                                if (!root.getString(key).equals("")) {
                                                    field.setValue(Boolean.parseBoolean(root.getString(key)));
                                                }
                                                break;
                                            default:
                                                if (!root.getString(key).equals("")) {
                                                    field.setValue(root.getString(key));
                                                }
                                        }
                                    } else {
                                        field = new Field(false, key, FieldType.TEXT);
                                        field.setValue(root.get(key));
                                        addField(key, field, false);
                                    }
                                }
                                while (i.hasNext());
                            }
                        } catch (JSONException exp) {
                            LogManager.getLogManager(context).log(LogType.ERROR, exp);
                        }
                    }

                    populateFields(this, context);
                    // Children are cleared before merging so that in-memory children with journal
                    // id -1, which addChild would append again, do not pile up.
                    clearChildren();
                    mergeWithChildren(this, context);
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns Urge for type 2, Smoking for type 13 and an empty string for every other id.
     */
    public static String getFormNameById(Context context, long formTypeId) {
        String formName = "";

        switch ((int) formTypeId) {
            case 2:
                formName = "Urge";
                break;
            case 13:
                formName = "Smoking";
                break;
        }
        return formName;
    }

    /**
     * Removes by map key, which for reading fields can be the reading type label rather than the
     * field's label.
     */
    public void removeField(String label, boolean isReading) {
        if (isReading)
            mReadings.remove(label);
        else
            mMeta.remove(label);
    }

    /**
     * Saves several definitions in one transaction. Each form replaces any stored definition with
     * the same custom name or the same type id, then is inserted with its fields. A form that
     * throws is logged and the loop goes on. The transaction is always marked successful, so rows
     * a failed form inserted before the error are committed with the rest.
     */
    public static void saveFormList(Context context, List<Form> list) {
        ContentValues formValues;
        LocalDatabase.getSQLiteDatabase().beginTransaction();

        for (Form form : list) {
            try {
                formValues = new ContentValues();
                formValues.put("parent_id", form.getParentId());
                formValues.put("title", form.getTitle());
                formValues.put("category", form.getCategory().getId());
                formValues.put("server_id", form.getFormId());
                formValues.put("type_id", form.getType().getTypeId());
                formValues.put("active", form.getType().isActive() ? 1 : 0);
                formValues.put("data_source", form.getType().getDataSourceId());
                formValues.put("is_completed", form.isCompleted() ? 1 : 0);

                Form dbForm;
                if(form.getType().getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
                    formValues.put("name", form.getName());
                    dbForm = findFormByName(context, form.mFormName, form.getCategory(), false);
                }
                else {
                    formValues.put("name", form.getType().getName());
                    dbForm = findFormById(context, form.getType().getTypeId(), form.getCategory(), false);
                }

                if (dbForm != null)
                    deleteForm(context, dbForm);

                // Writes to the forms table. The new row id goes into mId so that saveField links
                // each field row to it.
                form.setJournalId(LocalDatabase.getSQLiteDatabase().insert(" forms ".trim(), "", formValues));
                formValues.clear();

                for (Field field : form.getReadings().values())
                    form.saveField(field, context);


                for (Field field : form.getMeta().values())
                    form.saveField(field, context);
            } catch (Exception exp) {
                LogManager.getLogManager(context).log(LogType.ERROR, exp);
            }
        }
        LocalDatabase.getSQLiteDatabase().setTransactionSuccessful();
        LocalDatabase.getSQLiteDatabase().endTransaction();
    }

    /**
     * Replaces this definition's stored copy in one transaction and returns its type id. It
     * returns -1 when there is no type or when saving fails; in that case the transaction ends
     * without being marked successful, so nothing is committed. Custom forms are matched by name,
     * surveys by server form id, and other types by type id.
     */
    public long saveForm(Context context) {
        long formTypeId = -1;
        if (mType == null)
            return formTypeId;

        LocalDatabase.getSQLiteDatabase().beginTransaction();
        try
        {
            ContentValues formValues = new ContentValues();
            formValues.put("parent_id", mParentId);
            formValues.put("title", mTitle);
            formValues.put("category", mCategory.getId());
            formValues.put("server_id", mFormId);
            formValues.put("type_id", mType.getTypeId());
            formValues.put("active", mType.isActive() ? 1 : 0);
            formValues.put("data_source", mType.getDataSourceId());
            formValues.put("is_completed", isCompleted ? 1 : 0);

            Form dbForm;
            if(mType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0) {
                formValues.put("name", mFormName);
                dbForm = findFormByName(context, mFormName, mCategory, false);
            }
            else if(mType.getTypeId() == FormType.SURVEY_FORM_ID) {
                formValues.put("name", mFormName);
                dbForm = findCustomFormById(context, mFormId, mCategory, false);
            }
            else {
                formValues.put("name", mType.getName());
                dbForm = findFormById(context, mType.getTypeId(), mCategory, false);
            }

            if (dbForm != null)
                deleteForm(context, dbForm);

            // mId becomes the new forms row id, and the field inserts below depend on it.
            mId = LocalDatabase.getSQLiteDatabase().insert(" forms ".trim(), "", formValues);
            formValues.clear();

            for (Field field : mReadings.values())
                saveField(field, context);


            for (Field field : mMeta.values())
                saveField(field, context);

            LocalDatabase.getSQLiteDatabase().setTransactionSuccessful();
        }
        catch (Exception exp){
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
            LocalDatabase.getSQLiteDatabase().endTransaction();
            return formTypeId;
        }
        LocalDatabase.getSQLiteDatabase().endTransaction();
        formTypeId = mType.getTypeId();
        return formTypeId;
    }
    /**
     * Inserts one field row under the form row in mId, followed by its option rows and its
     * subfields, each subfield with its own options. It must run after mId holds a forms row id,
     * as saveForm and saveFormList ensure. The default is stored as its toString text, which
     * buildFormFromCursor parses back by type.
     */
    public void saveField(Field field, Context context) {
        long fieldId;
        ContentValues formValues;
        Field subField;
        List<String> options;
        formValues = new ContentValues();
        formValues.put("form_id", mId);
        formValues.put("reading_type_id", field.getReadingType() == null ? -1 : field.getReadingType().getId());
        formValues.put("exercise_type_id", field.getExerciseType() == null ? -1 : field.getExerciseType().getId());
        formValues.put("goal_unit", field.getUnit() == null ? -1 : field.getUnit().getId());
        formValues.put("field_type", field.getType().name());
        formValues.put("label", field.getLabel());
        formValues.put("is_required", field.isRequired() ? 1 : 0);
        formValues.put("show_subtitle", field.isShowSubtitle() ? 1 : 0);
        formValues.put("is_disabled", field.isDisabled() ? 1 : 0);
        formValues.put("max", field.getMax());
        formValues.put("min", field.getMin());
        formValues.put("hint", field.getHint());
        formValues.put("minLength", field.getMinLength());
        formValues.put("maxLength", field.getMaxLength());
        formValues.put("icon_url", field.getIconUrl());
        formValues.put("server_id", field.getServerId());
        formValues.put("show_label", field.hasLabel() ? 1 : 0);
        formValues.put("display_order", field.getDisplayOrder());
        formValues.put("default_value_type", field.getFieldValueType().getId());
        formValues.put("additional_text", field.getAdditionalText());

        if((field.getTitle() != null) && (field.getTitle().trim().length() > 0))
            formValues.put("title", field.getTitle());

        if (field.getDefault() != null)
            formValues.put("default_value", field.getDefault().toString());

        fieldId = LocalDatabase.getSQLiteDatabase().insert(" fields ".trim(), null, formValues);

        // Every option is stored with the same text as label and value. buildFormFromCursor reads
        // only the label.
        if (field.getOptions().size() > 0) {
            for (String option : field.getOptions()) {
                formValues.clear();
                formValues.put("field_id", fieldId);
                formValues.put("label", option);
                formValues.put("value", option);
                LocalDatabase.getSQLiteDatabase().insert(" options ".trim(), null, formValues);
            }
        }

        // Subfields are linked by parent_id and have no form_id. Their unit, value type and
        // default_value come from the parent field, and the default index is cast to int, so a
        // subfield default must be an Integer or null.
        if (field.getSubFields().size() > 0) {
            for (Field tempField : field.getSubFields()) {
                subField = tempField;
                formValues.clear();
                formValues.put("reading_type_id", subField.getReadingType() == null ? -1 : subField.getReadingType().getId());
                formValues.put("exercise_type_id", subField.getExerciseType() == null ? -1 : subField.getExerciseType().getId());
                formValues.put("goal_unit", field.getUnit() == null ? -1 : field.getUnit().getId());
                formValues.put("field_type", subField.getType().name());
                formValues.put("label", subField.getLabel());
                formValues.put("is_required", subField.isRequired() ? 1 : 0);
                formValues.put("show_subtitle", subField.isShowSubtitle() ? 1 : 0);
                formValues.put("max", subField.getMax());
                formValues.put("min", subField.getMin());
                formValues.put("parent_id", fieldId);
                formValues.put("hint", subField.getHint());
                formValues.put("server_id", subField.getServerId());
                formValues.put("default_index", subField.getDefault() == null ? -1 : (int) subField.getDefault());
                formValues.put("default_value_type", field.getFieldValueType().getId());
                formValues.put("title", subField.getTitle());
                if (field.getDefault() != null)
                    formValues.put("default_value", field.getDefault().toString());

                long subFieldId = LocalDatabase.getSQLiteDatabase().insert(" fields ".trim(), null, formValues);

                if (subField.getOptions().size() > 0) {
                    options = subField.getOptions();
                    for (String option : options) {
                        formValues.clear();
                        formValues.put("field_id", subFieldId);
                        formValues.put("label", option);
                        formValues.put("value", option);
                        LocalDatabase.getSQLiteDatabase().insert(" options ".trim(), null, formValues);
                    }
                }
            }
        }
    }

    /**
     * Writes this entry as a journal row and returns its id. Any stored copy, found by journal id
     * and then by server id, is deleted with its children, readings and assets and then inserted
     * again under the same id. After that, the reading rows, the meta JSON in the data column and
     * the children are written. Nothing here runs inside a database transaction.
     */
    public long saveEntry(Context context) {
        ContentValues values = new ContentValues();

        values.put("server_id", mServerId);
        values.put("parent_id", mParentId);
        values.put("form_id", mType.getTypeId());
        if(mType.getName().compareToIgnoreCase("CUSTOM_FORM") == 0)
            values.put("form_name", mFormName);
        else
            values.put("form_name", mType.getName());
        values.put("unread_count", mPushNotificationReadCount);
        values.put("messageThread_id", mMessageThreadId);
        values.put("mode", mMode.getId());
        values.put("manufacturer", mManufacturer);
        values.put("model", mModel);

        // An ArrayList provider value such as [1, 2, 3] is joined as 1,2,3. The column is set only
        // when the list is non-empty.
        if((mProviderList != null) && (mProviderList.getValue() != null)) {
            if(mProviderList.getValue() instanceof ArrayList) {
                ArrayList<Integer> providerIds = (ArrayList<Integer>) mProviderList.getValue();
                String providerIdsStr = "";

                for (Integer id : providerIds) {
                    providerIdsStr = providerIdsStr + id.toString() + ",";
                }

                if (providerIdsStr.length() > 0) {
                    providerIdsStr = providerIdsStr.substring(0, providerIdsStr.length() - 1);

                    values.put("provider_list", providerIdsStr);
                }
            }
        }

        values.put("is_liked", isStatusLiked ? 1 : 0);
        values.put("like_count", mNumberOfLikes);
        values.put("total_message_count", mTotalMessageCount);
        values.put("category", mCategory.getId());
        if(mMessageContent != null && mMessageContent.getValue() != null)
            values.put("message_content", mMessageContent.getValue().toString());
        values.put("message_type", mMessageType);
        values.put("receiver_id", mReceiverId);
        values.put("sequence_no", mImageSequenceNo);
        values.put("read_status", mReadStatus ? 1 : 0);

        // The date column comes only from the reading keyed dateTime, not from the type's
        // date-time field name used when loading.
        if (mReadings.get("dateTime") != null)
            values.put("date", (Long) (mReadings.get("dateTime")).getValue());

        Form existing = null;

        if (mId != -1)
            existing = getJournalEntry(context, mId, mCategory);

        if (existing == null && mServerId != -1)
            existing = getJournalEntryByServerId(context, mServerId, mCategory);

        if (existing != null) {
            mId = existing.getJournalId();
            // For each stored child, its readings and its journal row are deleted, and the assets
            // are deleted using this entry's own id.
            for (Form child : existing.getChildren()) {
                context.getContentResolver().delete(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/reading", child.getJournalId())), null, null);
                context.getContentResolver().delete(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/asset", mId)), null, null);
                context.getContentResolver().delete(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.valueOf(child.getJournalId())), null, null);
            }

            context.getContentResolver().delete(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/reading", mId)), "journal_id = ?", new String[]{String.valueOf(mId)});
            LocalDatabase.deleteJournal(mId);
        }

        // Reusing a known id keeps the journal id stable across saves, so callers holding the id
        // still find the row. A new entry lets the provider pick the id, which is parsed from the
        // returned path.
        if (mId != -1)
            values.put("id", mId);


        mId = Long.parseLong(context.getContentResolver().insert(LocalDatabase.getJournalUri(), values).getLastPathSegment());

        JSONStringer json = new JSONStringer();

        try {
            for (Field field : mReadings.values()) {
                // Only fields with a reading type and a non-empty value become reading rows. The
                // reading id and server field id go with the value, so populateFields can match
                // the row again.
                if (field.getReadingType() == null || field.getValue() == null || field.getValue().toString().isEmpty())
                    continue;

                values.clear();
                values.put("journal_id", mId);
                values.put("reading_type", field.getReadingType().getId());
                values.put("reading_value", String.valueOf(field.getValue()));
                values.put("server_id", String.valueOf(field.getReadingId()));
                values.put("field_id", String.valueOf(field.getServerId()));
                if(field.getUnit() != null) {
                    values.put("goal_unit", field.getUnit().getId());
                }
                Long.parseLong(context.getContentResolver().insert(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.format("%d/reading", mId)), values).getLastPathSegment());

                // For LAST_ENTERED fields, the template row's default_value is updated to the
                // entered value, so the next time the definition is loaded it starts from this
                // value.
                if(field.getFieldValueType() == FieldValueType.LAST_ENTERED){
                    values.clear();
                    values.put("default_value", field.getValue().toString());
                    LocalDatabase.getSQLiteDatabase().update(" fields ".trim(), values, "id=?", new String[]{String.valueOf(field.getId())});
                }
            }

        json.object();

        for (Field field : mMeta.values()) {
            // The date-time field is left out of the JSON because it is saved in the date column.
            // A food item is serialised with Gson when it is a FoodItem object and otherwise
            // stored as its text. Other meta values are written as strings, and null values are
            // left out.
            if (!field.getLabel().equals(mType.getDateTimeFieldName())) {
                if(field.getLabel().equals(context.getString(R.string.food_item_object_label))) {
                    if (field.getValue() instanceof FoodItem){
                        json.key(field.getLabel()).value(new Gson().toJson(field.getValue()));
                    } else {
                        json.key(field.getLabel()).value(String.valueOf(field.getValue()));
                    }
                }
                else
                {
                    if(field.getValue() != null)
                        json.key(field.getLabel()).value(String.valueOf(field.getValue()));
                }

                if(field.getFieldValueType() == FieldValueType.LAST_ENTERED && field.getValue() != null ){
                    try {
                        values.clear();

                        values.put("default_value", field.getValue().toString());
                        LocalDatabase.getSQLiteDatabase().update(" fields ".trim(), values, "id=?", new String[]{String.valueOf(field.getId())});
                    }
                    catch (Exception exp){
                        exp.printStackTrace();
                    }
                }
            }
        }

        json.endObject();

        // An entry with no meta values does not touch the data column, so any existing data stays
        // as it was.
        if (!json.toString().equals("{}")) {
            values.clear();
            values.put("data", json.toString());
            context.getContentResolver().update(Uri.withAppendedPath(LocalDatabase.getJournalUri(), String.valueOf(mId)), values, null, null);
        }
    }catch (JSONException e)
    {
        LogManager.getLogManager(context).log(LogType.ERROR, e);
    }

        // Children are saved after the parent so each one gets the parent's final journal id as
        // its parent_id.
        for (Form child : getChildren()) {
        child.setParentId(mId);
        child.saveEntry(context);
    }
        return mId;
}

    /**
     * Inserts one form-to-program mapping row. An insert failure is logged rather than thrown.
     */
    public static void saveFormToProgramMap( Context context, Long formId,  String program_Code)
    {
        ContentValues values = new ContentValues();
        values.put("form_id", formId);
        values.put("program_code", program_Code);
        try {
            context.getContentResolver().insert(LocalDatabase.getProgramToFormMapUri(), values).getLastPathSegment();
        }
        catch (Exception exp){
            LogManager.getLogManager(context).log(LogType.ERROR, exp);
        }
    }

   /**
    * Returns the distinct, non-empty program codes mapped to formId, in provider order. A null
    * formId or -1 returns null, while a form with no mappings returns an empty list.
    */
   public static List<String> getProgramListFromForm( Context context,  Long formId)
    {
        List<String> programList = new ArrayList<>();
        if(formId == null || formId == -1) {
            return null;
        }
        try {
            int id;
            String programId;
            Cursor cursor = context.getContentResolver().query(LocalDatabase.getProgramToFormMapUri(), null,
                    "form_id=?", new String[]{String.valueOf(formId)}, null);
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        while (!cursor.isAfterLast()) {
                            try {
                                id = cursor.getInt(cursor.getColumnIndex("form_id"));
                                programId = cursor.getString(cursor.getColumnIndex("program_code"));
                                if (id != -1 && programId != null && programId.length() > 0 && !programList.contains(programId)) {
                                    programList.add(programId);
                                }
                            }
                            catch (Exception exp){
                                LogManager.getLogManager(context).log(LogType.ERROR, exp);
                            }
                            cursor.moveToNext();
                        }
                    }
                    catch (Exception exp){
                        LogManager.getLogManager(context).log(LogType.ERROR, exp);
                    }
                }
                cursor.close();
            }
        }
       catch (Exception e)
       {
           e.printStackTrace();
       }
        return programList;
    }
    /**
     * Searches readings first and then meta, and returns the first field with this server id, or
     * null.
     */
    public Field getFieldFromServerId(int serverId) {
        for (Field field : mReadings.values()) {
            if (field.getServerId() == serverId)
                return field;
        }

        for (Field field : mMeta.values()) {
            if (field.getServerId() == serverId)
                return field;
        }

        return null;
    }

    /**
     * For certain type ids, moves named meta fields into readings and gives each one a reading
     * type and a unit. Most are keyed by reading type label, while dateTime and strengthValue keep
     * their own labels. Each named field must already be in meta, except the dateTime field of
     * type 11, which is checked first.
     */
    public void setReadingTypes(Context context) {

        if(mType != null) {
            switch ((int) mType.getTypeId()) {
                case 5:
                    Field field = mMeta.get("dateTime");
                    mMeta.remove(field.getLabel());
                    field.setLabel("dateTime");
                    mReadings.put(field.getLabel(), field);

                    field = mMeta.get("Duration");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "DURATION"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "MIN"));
                    field.setLabel("Duration");
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("Distance");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "DISTANCE"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "MI"));
                    field.setLabel("DISTANCE");
                    mReadings.put(field.getReadingType().getLabel(), field);


                    field = mMeta.get("Calories");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "CALORIES"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "CAL"));
                    field.setLabel("CALORIES");
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("Steps");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "STEPS"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "STRIDES"));
                    field.setLabel("STEPS");
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("FLOORS");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "FLOORS"));
                    field.setLabel("FLOORS");
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
                case 7:
                    field = mMeta.get("quantity");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "CIGARETTES"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    field.setLabel("quantity");
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
                case 24:
                    field = mMeta.get("dateTime");
                    mMeta.remove(field.getLabel());
                    field.setLabel("dateTime");
                    mReadings.put(field.getLabel(), field);

                    field = mMeta.get("SYMPTOM_SAD");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_SAD"));
                    field.setLabel("SYMPTOM_SAD");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("SYMPTOM_NERVOUS");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_NERVOUS"));
                    field.setLabel("SYMPTOM_NERVOUS");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("SYMPTOM_VAGINAL_DRYNESS");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_VAGINAL_DRYNESS"));
                    field.setLabel("SYMPTOM_VAGINAL_DRYNESS");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("SYMPTOM_SWEATS");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_SWEATS"));
                    field.setLabel("SYMPTOM_SWEATS");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("SYMPTOM_LACK_OF_ENERGY");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_LACK_OF_ENERGY"));
                    field.setLabel("SYMPTOM_LACK_OF_ENERGY");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("SYMPTOM_TROUBLE_THINKING");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SYMPTOM_TROUBLE_THINKING"));
                    field.setLabel("SYMPTOM_TROUBLE_THINKING");
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
                case 11:
                    if (mMeta.containsKey("dateTime")) {
                        field = mMeta.get("dateTime");
                        mMeta.remove(field.getLabel());
                        field.setLabel("dateTime");
                        mReadings.put(field.getLabel(), field);
                    }

                    field = mMeta.get("TimeSlept");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "SLEEP_DURATION"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "MIN"));
                    field.setLabel("SLEEP_DURATION");
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("TimeToFallAsleep");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "TIME_TAKEN_TO_FALL_ASLEEP"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "MIN"));
                    field.setLabel("TIME_TAKEN_TO_FALL_ASLEEP");
                    mReadings.put(field.getReadingType().getLabel(), field);

                    field = mMeta.get("BathroomTrips");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "TRIPS_TO_BATHROOM"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    field.setLabel("TRIPS_TO_BATHROOM");
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
                case 15:
                    field = mMeta.get("didYouCareYourWound");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "CHANGED_DRESSING"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    field.setLabel("CHANGED_DRESSING");
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
                // strengthValue keeps its label as key so it does not overwrite Dose, which is
                // filed under the MEDICATION reading label. This matches the strengthValue
                // exception in buildFormFromCursor.
                case 21:
                    field = mMeta.get("strengthValue");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "MEDICATION"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "MG"));
                    field.setLabel("strengthValue");
                    mReadings.put(field.getLabel(), field);

                    field = mMeta.get("Dose");
                    mMeta.remove(field.getLabel());
                    field.setReadingType(ReadingType.getReadingTypeByName(context, "MEDICATION"));
                    field.setUnit(GoalUnit.getUnitByServerString(context, "COUNT"));
                    field.setLabel("MEDICATION");
                    mReadings.put(field.getReadingType().getLabel(), field);
                    break;
            }
        }
    }
}
