package com.renmevex.renmevex.vibrentservice.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
import com.renmevex.renmevex.vibrentservice.entitiy.GoalUnit;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;
import com.renmevex.renmevex.vibrentservice.profile.ContactInfo;
import com.renmevex.renmevex.vibrentservice.profile.FinancialInfo;
import com.renmevex.renmevex.vibrentservice.profile.HealthInfo;
import com.renmevex.renmevex.vibrentservice.profile.Profile;
import com.renmevex.renmevex.vibrentservice.reminder.ReminderManager;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds various generic functionalities.
 */
public class GenericUtils {

	public static final String MIME_TYPE_IMAGE_PNG = "image/png";
	public static final String MIME_TYPE_IMAGE_JPG = "image/jpeg";
	public static final String MIME_TYPE_IMAGE_BMP = "image/bmp";

	public static final int SEND_MESSAGE = 111;
	public static final int MAX_PAGE_SIZE = 20;

	/**
	 * Only static helpers, so no instances are created.
	 */
	private GenericUtils () {

	}

	/**
	 * Finds the mime type given for a path in the html string.
	 * 
	 * @param context Current active context
	 * @param lastPath Token to be searched on in
	 * @param htmlString The string to be searched on
	 * @return The mime type found, or an empty string on failure
	 */
	public static String searchHTMLforURLMimeType (Context context, String lastPath, String htmlString) {
		// Finds lastPath, then the first "mimeType" token after it, and returns the rest of that
		// line trimmed and with quotes removed. If lastPath is absent, indexOf gives -1 and the
		// search starts from the beginning.
		String mime = "";
		try {
			int startPointIndex = htmlString.indexOf(lastPath);
			String tokenString = "\"mimeType\" :";
			startPointIndex = htmlString.indexOf(tokenString, startPointIndex);
			if (startPointIndex < 0) {
				return mime;
			}
			// The token is 12 characters long, so the value starts just past the colon.
			startPointIndex = startPointIndex + String.valueOf(tokenString).length();
			// Without a newline after the token, substring throws, and the empty string is
			// returned after logging.
			int endPointIndex = htmlString.indexOf("\n", startPointIndex);
			mime = htmlString.substring(startPointIndex, endPointIndex).trim();
			mime = mime.replace("\"", "");
		}
		catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
		}

		return mime;
	}

	/**
	 * Sends logout command to all the manager and DB classes.
	 * 
	 * @param context Current active context
	 * @param isSessionExprired flag passed on to the started activity
	 */
	public static void sendLogout (Context context, boolean isSessionExprired) {
		// Does nothing unless an auth token is stored. Profile data, database, external files and
		// preferences are wiped only when the stored "password" preference is empty. Otherwise
		// only reminders are destroyed before the tour screen opens.
		try {
			String authToken = AppPrefs.getInstance(context).getString("auth_token");
			if (authToken != null && authToken.length() > 0) {
				ReminderManager.getInstance(context).destroyAll();
				String userName = AppPrefs.getInstance(context).getString("password");
				if (userName.length() == 0) {
					Profile.fromPreferences(context).clearAll(context);
					HealthInfo.fromPreferences(context).clearAll(context);
					ContactInfo.fromPreferences(context).clearAll(context);
					FinancialInfo.fromPreferences(context).clearAll(context);
					LocalDatabase.clearUserData();
					clearData(context.getExternalFilesDir(null));
					ReminderManager.getInstance(context).destroyAll();
					AppPrefs.getInstance(context).destroyAll();
				}

				// The activity class is looked up by name at run time. If the lookup fails, the
				// clearing above has already happened, and the exception is only logged.
				Intent intent = new Intent(context, Class.forName("com.renmevex.renmevex.tour.TourActivity"));

				// CLEAR_TOP with SINGLE_TOP reuses an existing tour activity and drops everything
				// above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Bundle bundle = new Bundle();
				bundle.putBoolean("IS_LOGOUT", isSessionExprired);
				intent.putExtras(bundle);
				context.startActivity(intent);

				// Only this app's activity type is finished; any other context is left as it is.
				if (context instanceof SuperActionBarActivity) {
					((SuperActionBarActivity) context).finish();
				}
			}
		}
		catch (Exception exp) {
			LogManager.getLogManager(context).log(LogType.ERROR, exp);
		}
	}

	/**
	 * Recursively allows enabling of a view and its children View(s) if present.
	 * 
	 * @param view View to make it enabled / disabled
	 * @param enable flag denoting if its to enable / disable
	 */
	public static void enableView (View view, boolean enable) {
		// Applies the flag depth-first to the whole subtree. A null view is ignored.
		if (view != null) {
			view.setEnabled(enable);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int noOfChildren = viewGroup.getChildCount();
				for (int index = 0; index < noOfChildren; index++) {
					enableView(viewGroup.getChildAt(index), enable);
				}
			}
		}
	}

	/**
	 * Hides soft key board.
	 * 
	 * @param act Current active Activity
	 */
	public static void hideSoftKeyBoard (Activity act) {
		if (act != null) {
			InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

			View currentView = act.getCurrentFocus();
			// Without a focused view there is no window token, so the keyboard is not hidden.
			if (currentView != null) {
				inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Recursively removes all the files under the given path and the path itself.
	 * 
	 * @param path File path for clearing directory
	 * @return whether the path itself was deleted
	 */
	public static boolean clearData (File path) {

		// Children go first because File.delete fails on a non-empty directory. Failed child
		// deletes are ignored, and the return value reflects only the top path. A null or missing
		// path returns false.
		if (path != null && path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						clearData(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return path != null && path.delete();
	}

	/**
	 * Formats string data to 'User Frindly' format.
	 * 
	 * @param string String to be formatted
	 * @return format string
	 */
	public static String formatStingToName (String string) {

		// "NOT_SPECIFIED" becomes "Not Specified". Every underscore-separated segment must be
		// non-empty, or substring throws StringIndexOutOfBoundsException.
		String[] gender = string.split("_");
		String genderText = "";
		for (int i = 0; i < gender.length; i++) {
			genderText = genderText + " " + gender[i].toUpperCase().substring(0, 1) + gender[i].toLowerCase().substring(1);
		}
		return genderText.trim();
	}

	/**
	 * Registers a receiver for the app's own broadcasts. From SDK 33 on, other apps can't reach it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Validates an email address.
	 * 
	 * @param email Email to be validated.
	 * @return {@link true} - for proper format else {@link false}.
	 */
	public static boolean validateEmail (String email) {
		boolean flag = true;
		// The last domain part must be 2 to 6 letters. A null email throws NullPointerException.
		String emailValdation = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$";
		if (!email.matches(emailValdation)) {
			flag = false;
		}

		return flag;
	}

	/**
	 * Formats contact String
	 * 
	 * @param contactNum String format
	 * @return formatted contact number
	 */
	public static String formatContactNumber (String contactNum) {
		String phone = contactNum;
		// Only exactly 10 characters are reformatted, e.g. "5551234567" becomes "(555)123-4567".
		// Anything else, including null, is returned unchanged.
		if (phone != null && phone.length() == 10) {
			phone = "(" + phone.substring(0, 3) + ")" + phone.substring(3, 6) + "-" + phone.substring(6, 10);
		}
		return phone;
	}

	/**
	 * Calculates people's BMI
	 * 
	 * @param heightImp Current height in "cms"
	 * @param weight Current weight value
	 * @param weightGoalUnit unit of the given weight
	 * 
	 * @return float BMI of a person.
	 */
	public static float calculateBMI (String heightImp, double weight, GoalUnit weightGoalUnit) {
		// Height in centimetres divided by 100 gives metres. A height that does not parse returns
		// 0.
		double height = 0;
		if (heightImp != null) {
			try {
				height = Float.parseFloat(heightImp) / 100;
			}
			catch (Exception exp) {
				LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, exp);
				return 0;
			}
		}
		// weight is assumed to be in kg; pounds are converted with the unit's formula
		if (weightGoalUnit.getServerString().compareToIgnoreCase("LBS") == 0) {
			GoalUnit.getUnitByServerString(ApplicationData.getAppContext(), "kg");
			weight = (float) GoalUnit.convertValue(weight, weightGoalUnit.getConversionFormula());
		}

		float bmi = (float) (weight / (height * height));
		// Truncates to two decimals. For 175 cm and 70 kg the value is 22.857, which becomes
		// 22.85, not 22.86.
		return (float) ((int) (bmi * 100) / 100.0);
	}

	/**
	 * Validates is a particular string is numeric
	 * 
	 * @param str Current string item.
	 * @return boolean denoting if its numeric
	 */
	public static boolean isNumeric (String str) {
		// Accepts whatever Double.parseDouble accepts, including "NaN", "Infinity" and surrounding
		// spaces. Null throws NullPointerException, which is not caught here.
		boolean valid = true;
		try {
			Double.parseDouble(str);
		}
		catch (NumberFormatException nfe) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Validates values based on Integer
	 * 
	 * @param input String input
	 * @return boolean to denote if its an Integer
	 */
	public static boolean isInteger (String input) {
		// Values outside the int range count as non-integers, and every rejection, including null,
		// is logged as an error.
		try {
			Integer.parseInt(input);
			return true;
		}
		catch (NumberFormatException e) {
			LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
			return false;
		}
	}

	/**
	 * Validates string based on Long type casing
	 * 
	 * @param input String input
	 * @return boolean for successful long type casing
	 */
	public static boolean isLong (String input) {
		// Same rule as isInteger, with the long range.
		try {
			Long.parseLong(input);
			return true;
		}
		catch (NumberFormatException e) {
			LogManager.getLogManager(ApplicationData.getAppContext()).log(LogType.ERROR, e);
			return false;
		}
	}

	/**
	 * Checks if the text contains only A-Z and a-z chars only.
	 * 
	 * @param str String to be validated
	 * @return boolean to denote if its completely alphabetic
	 */
	public static boolean isAlpha (String str) {

		// Blank input counts as alphabetic, and spaces are allowed anywhere. Accented letters
		// fail.
		if (str.trim().isEmpty()) {
			return true;
		}
		return str.matches("[a-zA-Z ]+");
	}

	/**
	 * Checks if network connectivity is available or not
	 * 
	 * @return boolean to denote if connection is available or not.
	 */
	public static boolean isConnectionAvailable () {

		boolean avail = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationData.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Reports only whether the active network is connected; it does not check that a server is
		// reachable.
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			avail = true;
		}

		return avail;
	}

	/**
	 * returns the mac address of the current device
	 * 
	 * @param context Current active application context
	 * @return String denoting the Global MAC address of devices
	 */
	public static String getDeviceMacAddress (Context context) {

		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = null;

		// Returns null whenever Wi-Fi is off.
		if (wifiMan.isWifiEnabled()) {
			WifiInfo wInfo = wifiMan.getConnectionInfo();
			macAddress = wInfo.getMacAddress();
		}

		return macAddress;
	}

	/**
	 * returns the unique ID of the current device.
	 * 
	 * @param context Current active application context
	 * @return String denoting the unique identity of the App.
	 */
	public static String getDeviceUniqueId (Context context) {

		TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String androidId = mTelephony.getDeviceId();

		// Falls back to Settings.Secure.ANDROID_ID when telephony reports no device id.
		if (androidId == null) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return androidId;
	}

	/**
	 * Sets badge count value for only made available by Samsung phones.
	 * 
	 * @param context Current active application context
	 * @param count Current unviewed updates count
	 */
	public static void setBadgeCount (Context context, int count) {
		String launcherClassName = getLauncherClassName(context);

		String MANUFACTURE = Build.MANUFACTURER;
		// Only Samsung devices with a launcher activity in this package get the broadcast. All
		// others return silently.
		if (launcherClassName == null || !MANUFACTURE.equalsIgnoreCase("samsung")) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	/**
	 * gets launcher class name for samsung devices.
	 * 
	 * @param context Current active application context
	 * @return Launcher Activity name
	 */
	public static String getLauncherClassName (Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// Returns the first launcher activity of this package, or null if there is none.
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	/**
	 * Finds the Video Id of the YouTube URL
	 * 
	 * @param youtubeUrl URL to be checked
	 * @return Video Unique Identifier
	 */
	public static String getVideoIdOfYoutubeUrl (String youtubeUrl) {
		String video_id = null;
		CharSequence input = youtubeUrl;
		// Group 1 is the 11-character id after youtu.be/, /v/, /e/, /embed/ or a v= parameter, so
		// "youtu.be/abcdefghijk" gives "abcdefghijk". Only the first match is used.
		Pattern pattern = Pattern.compile("(?:youtube(?:-nocookie)?\\.com\\/(?:[^\\/\\n\\s]+\\/\\S+\\/|(?:v|e(?:mbed)?)\\/|\\S*?[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			video_id = matcher.group(1);
		}
		return video_id;

	}

	/**
	 * Creates the YouTube embed URL based on the video Id.
	 * 
	 * @param videoUrl Current Video url
	 * @param context Current active context
	 * @return Embed URL for the YouTube video, or null if no video Id was found.
	 */
	public static String getHTML (String videoUrl, Context context) {
		String videoHTML = null;
		String videoId = getVideoIdOfYoutubeUrl(videoUrl);
		// Stays null when no id can be extracted, so callers must check.
		if (videoId != null) {
			videoHTML = "https://www.youtube.com/embed/" + videoId + "?controls=1&modestbranding=0&rel=0&showinfo=1&autoplay=1&enablejsapi=1";
		}
		return videoHTML;
	}
}
