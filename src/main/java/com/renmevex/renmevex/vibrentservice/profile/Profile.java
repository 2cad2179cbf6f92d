/*
 * Caches the user's profile fields and three groups of filter entries from four private
 * SharedPreferences files into static maps, which a lazily created singleton exposes.
 * fromPreferences must be called first. It creates the instance whose monitor guards every
 * accessor, and it loads the maps once. Getters and setters change only memory until saveChanges
 * or saveFilterChanges writes the maps back. clearAll and clearFilterPrefs wipe the files and then
 * reload through fromPreferences.
 */
package com.renmevex.renmevex.vibrentservice.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Profile {
    private static final String TAG = "Profile";
    private static final String PREFS_FILE = "fitninja_profile";
    private static final String FILTER_FILE = "filter_prefs";
    private static final String MEAL_TYPE_FILE = "meal_type_prefs";
    private static final String SENSOR_TYPE_FILE = "sensor_prefs";


    private static final String KEY_TITLE = "title";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_MIDDLE_NAME = "middleName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_GENDER = "Gender";
    private static final String KEY_ACTIVITY_LEVEL = "ActivityLevel";
    private static final String KEY_STATUS = "status";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_ACCT_TYPE = "accnt_type";
    public static final String KEY_JOURNAL_FILTER = "journal_filter";
    private static final String KEY_FILTER_NAME = "filter_name";
    private static final String KEY_FILTER_ID = "filter_id";

	private static final String KEY_PROVIDER_IDS = "key_provider_ids";
    private static final String KEY_BIRTHDATE = "birthDate";
	private static final String KEY_LOCAL_IMAGE = "imgPath";
    private static final String KEY_THUMBNAIL_URL = "thumb";
    private static final String KEY_IMG_URL = "imgUrl";
    private static final String KEY_USER_ID = "uID";
	public static final String KEY_USERNAME = "username"; 
    private static final String KEY_PREVUSERNAME = "prevusername";

    /**
     * Null until fromPreferences runs, so any accessor called before that throws
     * NullPointerException at synchronized(sInstance), as does any accessor called while mData is
     * null.
     */
    private static Profile sInstance = null;
    /**
     * Values are typed by key: most are Strings, birthDate and filter_id are Long, and status and
     * accnt_type are Integer. The typed getters and saveChanges cast and unbox to exactly these
     * types.
     */
    private static Map<String, Object> mData;
    private static Map<String, Object> mFilters;
    private static Map<String, Object> mMealFilterTypes;
    private static Map<String, Object> mSensorFilters;


    /**
     * Only builds a path under ImageUtils' default storage directory. Nothing here creates or
     * checks the file.
     */
    public static String getProfilePicPath()
    {
        return ImageUtils.getDefaultStorage()+File.separator+"profile_pic.png";
    }

    public static String getOldProfilePicPath()
    {
        return ImageUtils.getDefaultStorage()+File.separator+"old_profile_pic.png";
    }

    private Profile()
    {
    }

    /**
     * Returns the shared instance and fills the static maps from disk on the first call, or on the
     * first call after mData has been set to null. Later calls return the cached data without
     * reading any file, whichever Context is passed.
     */
    public static Profile fromPreferences(Context context)
    {
        //lazily init Profile singleton
    	synchronized (Profile.class) {
    		// The class lock ensures that two threads making a concurrent first call still produce
    		// one instance, whose monitor every other method then uses.
    		if ( sInstance == null )
    			sInstance = new Profile();
    	}
    	synchronized (sInstance) {
            //load preferences if not already loaded
            if ( mData == null ){
                // now load and cache settings
                mData = new HashMap<String, Object>();
                mFilters = new HashMap<String, Object>();
                mMealFilterTypes = new HashMap<String, Object>();

                // Mode 0 is Context.MODE_PRIVATE. Missing keys get defaults: an empty string for
                // text and -1 for numbers, so a fresh install reports a birth date, status and
                // account type of -1.
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
                mData.put(KEY_USERNAME, prefs.getString(KEY_USERNAME, ""));
                mData.put(KEY_TITLE, prefs.getString(KEY_TITLE, ""));
                mData.put(KEY_FIRST_NAME, prefs.getString(KEY_FIRST_NAME, ""));
                mData.put(KEY_MIDDLE_NAME, prefs.getString(KEY_MIDDLE_NAME, ""));
                mData.put(KEY_LAST_NAME, prefs.getString(KEY_LAST_NAME, ""));
                mData.put(KEY_GENDER, prefs.getString(KEY_GENDER, ""));
                mData.put(KEY_BIRTHDATE, prefs.getLong(KEY_BIRTHDATE, -1));
                mData.put(KEY_ACTIVITY_LEVEL, prefs.getString(KEY_ACTIVITY_LEVEL, ""));
                mData.put(KEY_LOCAL_IMAGE, prefs.getString(KEY_LOCAL_IMAGE, ""));
                mData.put(KEY_THUMBNAIL_URL, prefs.getString(KEY_THUMBNAIL_URL, ""));
                mData.put(KEY_COMPANY, prefs.getString(KEY_COMPANY, ""));
                mData.put(KEY_USER_ID, prefs.getString(KEY_USER_ID, ""));
                mData.put(KEY_STATUS, prefs.getInt(KEY_STATUS, -1));
                mData.put(KEY_ACCT_TYPE, prefs.getInt(KEY_ACCT_TYPE, -1));
				mData.put(KEY_FILTER_ID, prefs.getLong(KEY_FILTER_ID, -1));
				mData.put(KEY_FILTER_NAME, prefs.getString(KEY_FILTER_NAME, ""));
				// get the provider ids
				mData.put(KEY_PROVIDER_IDS, prefs.getString(KEY_PROVIDER_IDS, ""));

                mData.put(KEY_PREVUSERNAME, prefs.getString(KEY_PREVUSERNAME, ""));
                //Get all stored filters into Map
                prefs = context.getSharedPreferences(FILTER_FILE,0);
                // getAll returns values in the types they were stored with. saveFilterChanges
                // writes only strings, so filter values read back here are Strings even if they
                // were added as numbers.
                Map<String, ?> filters = prefs.getAll();
                mFilters = (Map<String, Object>) filters;

                //Get all stored meal type filters into Map
                prefs = context.getSharedPreferences(MEAL_TYPE_FILE,0);
                filters = prefs.getAll();
                mMealFilterTypes = (Map<String, Object>) filters;

                // Unlike the other two filter maps, the sensor map is loaded only when it is null.
                // clearAll resets mData but not mSensorFilters, so in-memory sensor entries
                // survive clearAll.
                if(mSensorFilters == null){
                    mSensorFilters = new HashMap<String,Object>();
                    //Get all stored sensor filters into Map
                    prefs = context.getSharedPreferences(SENSOR_TYPE_FILE,0);
                    filters = prefs.getAll();
                    mSensorFilters = (Map<String,Object>) filters;
                }
            }
		}
    	
        return sInstance;
    }
    
    /**
     * Returns null for any key that was never loaded or set, including keys outside the fixed set
     * above.
     */
    public Object getValueByKey( String key )
    {
    	synchronized (sInstance ) {
    		return mData.get(key);
    	}
    }
    
    /**
     * No type check is made. Storing, say, a String under status makes getStatus throw
     * ClassCastException and makes saveChanges catch the error and return false.
     */
    public void setValueByKey( String key, Object data )
    {
    	synchronized (sInstance ) {
    		mData.put(key, data);
    	}
    }

    /**
     * Writes every field except imgUrl, which is never persisted. If a Long or Integer field holds
     * null or a value of the wrong type, the cast or unboxing throws before commit, so nothing is
     * written and the method returns false. For example, setJournalFilter("x", null) followed by
     * saveChanges returns false.
     */
    public boolean saveChanges(Context context)
    {
    	synchronized (sInstance ) {
	        try
	        {
	            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString(KEY_USERNAME, (String) mData.get(KEY_USERNAME));
	            editor.putString(KEY_TITLE, (String) mData.get(KEY_TITLE));
	            editor.putString(KEY_FIRST_NAME, (String) mData.get(KEY_FIRST_NAME));
	            editor.putString(KEY_MIDDLE_NAME, (String) mData.get(KEY_MIDDLE_NAME));
	            editor.putString(KEY_LAST_NAME, (String) mData.get(KEY_LAST_NAME));
	            editor.putString(KEY_GENDER, (String) mData.get(KEY_GENDER));
	            editor.putLong(KEY_BIRTHDATE, (Long) mData.get(KEY_BIRTHDATE));
	            editor.putString(KEY_ACTIVITY_LEVEL, (String) mData.get(KEY_ACTIVITY_LEVEL));
	            editor.putString(KEY_LOCAL_IMAGE, (String) mData.get(KEY_LOCAL_IMAGE));
	            editor.putString(KEY_THUMBNAIL_URL, (String) mData.get(KEY_THUMBNAIL_URL));
	            editor.putString(KEY_COMPANY, (String) mData.get(KEY_COMPANY));
	            editor.putString(KEY_USER_ID, (String) mData.get(KEY_USER_ID));
	            editor.putInt(KEY_STATUS, (Integer) mData.get(KEY_STATUS));
                editor.putInt(KEY_ACCT_TYPE, (Integer) mData.get(KEY_ACCT_TYPE));
				editor.putString(KEY_FILTER_NAME, (String) mData.get(KEY_FILTER_NAME));
				editor.putLong(KEY_FILTER_ID, (Long) mData.get(KEY_FILTER_ID));
				// save provider ids
				editor.putString(KEY_PROVIDER_IDS, (String) mData.get(KEY_PROVIDER_IDS));
				editor.putString(KEY_PREVUSERNAME, (String) mData.get(KEY_PREVUSERNAME));

	            editor.commit();
	            return true;
	        }
	        catch (Exception e)
	        {
	            Log.e(TAG, "Error saving user profile", e);
	            LogManager.getLogManager(context).log(LogType.ERROR, e);
	            return false;
	        }
    	}
    }

    /**
     * The three files are committed one after another. An exception part way through leaves the
     * earlier files already rewritten and returns false.
     */
    public boolean saveFilterChanges(Context context){
    	synchronized (sInstance ) {
	        try
	        {
	            SharedPreferences prefs = context.getSharedPreferences(FILTER_FILE, 0);
	            SharedPreferences.Editor editor = prefs.edit();
	            if( mFilters != null){
		            editor.clear();
		            for(String key : mFilters.keySet())
		            {
		                // Values are written back as strings, so a filter added as 5L is saved as
		                // "5" and comes back from disk as the String "5", not a Long. The editor is
		                // cleared first, so keys gone from the map are removed from the file.
		                editor.putString(key, String.valueOf(mFilters.get(key)));
		            }
		            editor.commit();
	            }

                // Like the filter file, the meal type file is cleared before rewriting, so it ends
                // up matching the map exactly. A null value is stored as the text "null".
                if(mMealFilterTypes != null){
                    prefs = context.getSharedPreferences(MEAL_TYPE_FILE, 0);
                    editor = prefs.edit();
                    editor.clear();
                    for(String key : mMealFilterTypes.keySet())
                    {
                        editor.putString(key, String.valueOf(mMealFilterTypes.get(key)));
                    }
                    editor.commit();
                }

                // The sensor file is not cleared first, so a key removed from mSensorFilters stays
                // on disk and reappears on the next load.
                if(mSensorFilters != null) {
                    prefs = context.getSharedPreferences(SENSOR_TYPE_FILE, 0);
                    editor = prefs.edit();
                    for (String key : mSensorFilters.keySet()){
                        editor.putString(key, String.valueOf(mSensorFilters.get(key)));
                    }
                    editor.commit();
                }

                return true;
	        }
	        catch (Exception e)
	        {
	            Log.e(TAG, "Error saving user profile", e);
	            LogManager.getLogManager(context).log(LogType.ERROR, e);
	            return false;
	        }
    	}
    }
    
    public String getUserName(){
    	synchronized (sInstance ) {
    		return (String) mData.get(KEY_USERNAME);
    	}
    }

	public void setUserName(String username) {
		synchronized (sInstance ) {
			mData.put(KEY_USERNAME, username);
		}		
	}
	
	public String getUserId(){
		synchronized (sInstance ) {
			return (String) mData.get(KEY_USER_ID);
		}
	}
	
	public void setUserId(String userid) {
		synchronized (sInstance ) {
			mData.put(KEY_USER_ID, userid);
		}		
	}
        
    public String getTitle() {
    	synchronized (sInstance ) {
    		return (String) mData.get(KEY_TITLE);
    	}
    }

	public void setTitle(String title) {
		synchronized (sInstance ) {
			mData.put(KEY_TITLE, title);
		}		
	}
	
	public String getFirstName() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_FIRST_NAME);
		}
	}
	
	public void setFirstName(String firstName) {
		synchronized (sInstance ) {
			mData.put(KEY_FIRST_NAME, firstName);
		}		
	}

	public String getMiddleName() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_MIDDLE_NAME);
		}
	}
	
	public void setMiddleName(String middleName) {
		synchronized (sInstance ) {
			mData.put(KEY_MIDDLE_NAME, middleName);
		}		
	}

	public String getLastName() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_LAST_NAME);
		}
	}
	
	public void setLastName(String lastName) {
		synchronized (sInstance ) {
			mData.put(KEY_LAST_NAME, lastName);
		}		
	}

	public String getGender() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_GENDER);
		}
	}
	
	public void setGender(String gender) {
		synchronized (sInstance ) {
			mData.put(KEY_GENDER, gender);
		}		
	}
	
	/**
	 * Unboxes the stored Long. It returns -1 when no birth date was saved and throws if null was
	 * stored through setValueByKey.
	 */
	public long getBirthDate() {
		synchronized (sInstance ) {
			return (Long)mData.get(KEY_BIRTHDATE);
		}
	}	
	

	public void setBirthDate(long birthDate) {
		synchronized (sInstance ) {
			mData.put(KEY_BIRTHDATE, birthDate);
		}		
	}


	public String getActivityLevel() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_ACTIVITY_LEVEL);
		}
	}
	
	public void setActivityLevel(String activityLevel) {
		synchronized (sInstance ) {
			mData.put(KEY_ACTIVITY_LEVEL, activityLevel);
		}		
	}
	
	/**
	 * imgUrl is neither loaded nor saved, so this returns null until setImgUrl is called in the
	 * current process.
	 */
	public String getImgUrl() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_IMG_URL);
		}
	}
	
	public void setImgUrl(String img_url) {
		synchronized (sInstance ) {
			mData.put(KEY_IMG_URL, img_url);
		}		
	}
	
	public String getImgPath() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_LOCAL_IMAGE);
		}
	}
	
	public void setImgPath(String img_path) {
		synchronized (sInstance ) {
			mData.put(KEY_LOCAL_IMAGE, img_path);
		}		
	}
	
	public String getThumbnailUrl() {
		synchronized (sInstance ) {
			return (String) mData.get(KEY_THUMBNAIL_URL);
		}
	}
	
	public void setThumbnailUrl(String thumb_url) {
		synchronized (sInstance ) {
			mData.put(KEY_THUMBNAIL_URL, thumb_url);
		}		
	}
	
	public String getCompany() {
		synchronized (sInstance ) {
			
			return (String) mData.get(KEY_COMPANY);
		}
	}
	
	public void setCompany(String company) {
		synchronized (sInstance ) {
			mData.put(KEY_COMPANY, company);
		}		
	}
	
	/**
	 * Returns -1 when no status was saved, because of the load default.
	 */
	public int getStatus(){
		synchronized (sInstance ) {
			return (Integer) mData.get(KEY_STATUS);
		}
	}

    public void setStatus(int type){
    	synchronized (sInstance ) {
    		mData.put(KEY_STATUS, type);
    	}
    }
	
	/**
	 * Returns -1 when no account type was saved, for the same reason as getStatus.
	 */
	public int getAccountType(){
		synchronized (sInstance ) {
			return (Integer) mData.get(KEY_ACCT_TYPE);
		}
	}
	
	public void setAccountType(int type){
		synchronized (sInstance ) {
			mData.put(KEY_ACCT_TYPE, type);
		}
	}

	public String getFilterName(){
		synchronized (sInstance ) {
			return (String) mData.get(KEY_FILTER_NAME);
		}
	}

	/**
	 * Returns the boxed Long, so a null passed to setJournalFilter comes back as null rather than
	 * throwing here.
	 */
	public Long getFilterId(){
		synchronized (sInstance ) {
			return (Long) mData.get(KEY_FILTER_ID);
		}
	}


	/**
	 * Sets the name and id together in memory only. Both reach disk through saveChanges, which
	 * fails if formID is null.
	 */
	public void setJournalFilter(String formName, Long formID){
		synchronized (sInstance ) {
			mData.put(KEY_FILTER_NAME, formName);
			mData.put(KEY_FILTER_ID, formID);
		}
    }
    
    public String getPrevUserName(){
    	synchronized (sInstance ) {
    		return (String) mData.get(KEY_PREVUSERNAME);
    	}
    }
    
    public void setPrevUserName(String prevusername){
    	synchronized (sInstance ) {
    		mData.put(KEY_PREVUSERNAME, prevusername);
    	}
    }
    
    /**
     * Returns the cached map object itself. A caller's changes alter what saveFilterChanges
     * writes, and the result is null after clearFilterPrefs until addFilter runs.
     */
    public Map<String, Object> getFilters()
    {
    	synchronized (sInstance ) {
    		return mFilters;
    	}
    }
    
    /**
     * Putting an existing key replaces its value. The map is recreated when it was nulled by
     * clearFilterPrefs.
     */
    public void addFilter(String formName, Object id)
    {
    	synchronized (sInstance ) {
	    	if(mFilters == null)
	    		mFilters = new HashMap<String, Object>();
	    	mFilters.put(formName, id);
    	}
    }

    /**
     * Memory only. The key disappears from the file at the next saveFilterChanges, which clears
     * and rewrites that file.
     */
    public void removeFilter(String key){
    	synchronized (sInstance ) {
    		if(mFilters != null)
    			mFilters.remove(key);
    	}
    }
    
    public void clearFilters()
    {
    	synchronized (sInstance ) {
	    	if(mFilters != null)
	    		mFilters.clear();
    	}
    }

    /**
     * Also returns the live cached map, or null after clearFilterPrefs.
     */
    public Map<String, Object> getMealTypeFilters()
    {
    	synchronized (sInstance ) {
    		return mMealFilterTypes;
    	}
    }

    public void addMealTypeFilter(String name, Object id)
    {
    	synchronized (sInstance ) {
    		if(mMealFilterTypes == null)
    			mMealFilterTypes = new HashMap<String, Object>();
    		mMealFilterTypes.put(name, id);
    	}
    }

    /**
     * Clears memory only. The file keeps its entries until saveFilterChanges clears and rewrites
     * it.
     */
    public void clearMealTypeFilters()
    {
    	synchronized (sInstance ) {
	        if(mMealFilterTypes != null && mMealFilterTypes.size() > 0)
	            mMealFilterTypes.clear();
    	}
    }

    public Map<String, Object> getSensorFilters(){
    	synchronized (sInstance ) {
    		return mSensorFilters;
    	}
    }

    public void addSensorFilter(String name, Object value){
    	synchronized (sInstance ) {
	        if(mSensorFilters == null){
	            mSensorFilters = new HashMap<String,Object>();
	        }
	        mSensorFilters.put(name, value);
    	}
    }

    /**
     * Clears memory only. Because saveFilterChanges never clears the sensor file, the cleared
     * entries stay on disk and return on the next load.
     */
    public void clearmSensorFilters(){
    	synchronized (sInstance ) {
	        if(mSensorFilters != null){
	            mSensorFilters.clear();
	        }
    	}
    }

    /**
     * Locks on sInstance only while the cached data is reset and reloaded.
     */
    public void clearAll(Context context){
		// The previous user name is read from disk rather than from mData, so a setPrevUserName
		// that has not been saved is lost. An empty value is not written back.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String prevUserName = prefs.getString(KEY_PREVUSERNAME, "");
		prefs.edit().clear().commit();
		// keep the previous user name across a full reset
		if (prevUserName.length() > 0) {
			prefs.edit().putString(KEY_PREVUSERNAME, prevUserName).commit();
		}

		// fromPreferences locks sInstance again, which is allowed because Java monitors are
		// reentrant. With mData null, it reloads defaults plus the filter and meal type maps from
		// their files, while the sensor map keeps its contents.
		synchronized (sInstance ) {
			mData = null;

			//Re-create data.
			Profile.fromPreferences(context);
		}
    }

    /**
     * Empties all three filter files and nulls the cached maps without taking the sInstance lock.
     * The profile file and mData are left untouched.
     */
    public void clearFilterPrefs(Context context){
		SharedPreferences prefs = context.getSharedPreferences(FILTER_FILE, 0);
		prefs.edit().clear().commit();

        prefs = context.getSharedPreferences(MEAL_TYPE_FILE, 0);
        prefs.edit().clear().commit();

        prefs = context.getSharedPreferences(SENSOR_TYPE_FILE, 0);
        prefs.edit().clear().commit();

        mFilters = null;
        mMealFilterTypes = null;
        mSensorFilters = null;


        // mData is still loaded here, so fromPreferences skips its load block and all three filter
        // maps stay null. addFilter, addMealTypeFilter and addSensorFilter recreate theirs on demand.
        Profile.fromPreferences(context);
    }
}
