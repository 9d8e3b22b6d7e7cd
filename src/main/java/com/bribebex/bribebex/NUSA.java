/*
 * Holds app-wide constants (the server host, REST paths, JSON and form keys, item type names and
 * result codes) plus static helpers backed by SharedPreferences. The user and token live in the
 * "BribeBex_Preferences" file, and the font choice lives in a separate "font" file as an index
 * into font_sizes. getDID returns the GCM registration id when there is one and otherwise
 * Installation.id. md5 hex-encodes a digest, and wrapFont wraps HTML in a span sized from the
 * stored font index.
 */
package com.bribebex.bribebex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NUSA {
	// Shared Preferences file and keys
	public static final String PREFS_FILE = "BribeBex_Preferences";
	public static final String did_unregistered = "USER_UNREGISTERED";
	public static final String phone_none = "USER_UNLISTED";
	
	/**
	 * HOST ends in "/" and the paths have no leading slash, so callers join them by plain
	 * concatenation.
	 */
	public static final String HOST = "https://www.civicaction.example/";
	public static final String path_Reps = "restful_apps/delegation/";
	/**
	 * This path and path_SendFax end in "?", so a query string can be appended directly.
	 */
	public static final String path_SignIn = "restful_apps/token/?";
	public static final String path_NewsAndBlogs = "restful_apps/articles/";
	public static final String path_NewsDetail = "restful_apps/articles/";
	public static final String path_Actions = "restful_apps/actions/";
	public static final String path_PreviewFax = "restful_apps/actions/faxes/first/";
	public static final String path_SendFax = "sendfax/?";
	public static final String form_signup = "nusa_sendfax_signup_mobile_form";
	public static final String app_android = "android";
	public static final String op_submit = "submit";
	public static final String keyApp = "app";
	public static final String keyDID = "did";
	public static final String keyOperation = "op";
	public static final String keyEmail = "email";
	public static final String keyName = "name";
	public static final String keyFormID = "form_id";
	public static final String keyUser = "user";
	public static final String keyToken = "token";
	/**
	 * keyAlertWhen and keyDate share the key "date".
	 */
	public static final String keyAlertWhen = "date";
	public static final String keyMessage = "message";
	public static final String keyData = "data";
	public static final String keyID = "id";										
	public static final String keyReps = "representatives";
	public static final String keyActions = "actions_and_info";
	public static final String keyNews = "news_and_blogs";
	public static final String keyMatters = "matters";
	public static final String keyTitle = "title";	
	public static final String keyText = "text";	
	public static final String keyDescription = "desc";	
	public static final String keyPosition = "position";	
	public static final String keyOffices = "offices";
	public static final String keyRecipients = "recipients";
	public static final String keyParty = "party";
	public static final String keyPhone = "phone";
	public static final String keyState = "state";
	public static final String keyIcon = "icon";
	public static final String keyDate = "date";
	public static final String keyType = "type";
	public static final String typePhone = "phone";
	public static final String typePhoneCall = "phonecall";
	public static final String typeMeeting = "meeting";
	public static final String typeMatters = "matters";
	public static final String typeFax = "fax";
	public static final String typeNoThanks = "nothanks";
	public static final String typeReps = "reps";
	public static final String typeNews = "news";
	public static final String typeBlog = "blog";
	public static final String typeAlert = "alert";
	public static final String typePetition = "petition";
	public static final String typeInfo = "info";
	public static final String keyURL = "url";	
	public static final String keyBody = "body";	
	public static final String keyPageTitle = "pageTitle";	
	public static final int codeNoThanks = 0;
	public static final int codeConfirm = 1;
	public static final int codeCancel = 2;
	public static final String keyAuthor = "author";
	public static final String keyTeaser = "teaser";
	public static final String keyBackground = "background";
	public static final String keySubtext = "subtext";
	public static final String keySuccess = "success";
	public static final String keyAddress = "address1";
	public static final String keyCity = "city";
	public static final String keyZip = "zip";
	public static final String keyPassword = "password";
	public static final String keyFirstName = "first_name";
	public static final String keyLastName = "last_name";
	public static final String keyHonorific = "honorific";
	public static final String keyFirst = "firstname";
	public static final String keyLast = "lastname";
	public static final String keyActionID = "action_id";
	public static final String keyFeedback = "feedback";
	public static final String keySteps = "steps";
	public static final String keyMeetingWhen = "when";
	public static final String keyMeetingRSVP = "rsvp";
	public static final String keyCompleted = "completed";
	public static final String keyHTMLFile = "HTMLFile";
	public static final String keyPreviewFax = "previewFax";
	public static final String keyActionCount= "actionCount";
	public static final String keyLayout = "layout";	
	public static final String keyReason = "reason";	
	public static final String keyFont = "font";
	public static final String keyNodes = "nodes";
	public static final String keyNotification = "notification";

	public static String getUser(Activity a)
	{
		SharedPreferences settings = a.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Null when no user has been stored.
		String user = settings.getString(NUSA.keyUser, null);
		return user;
	}
	public static void setUser(String user, Activity a)
	{
		SharedPreferences settings = a.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NUSA.keyUser, user);
        // commit writes synchronously, unlike the apply used in setFont.
        editor.commit();		
	}

	public static String getDID(Activity a)
	{
		// DID is the GCM registration id, or the installation id if not registered
		String did = GCMRegistrar.getRegistrationId(a);
		// The GCM library returns "" when the device is not registered, so both null and empty
		// fall back to the installation id.
		if (did==null || did.equals(""))
			did = Installation.id(a);
		return did;
	}	
	
	public static String getToken(Activity a)
	{
		SharedPreferences settings = a.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Null when no token has been stored.
		String token = settings.getString(NUSA.keyToken, null);
		return token;
	}
	public static void setToken(String token, Activity a)
	{
		SharedPreferences settings = a.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NUSA.keyToken, token);
        editor.commit();		
	}
	
	public static String md5(final String s) {
	    
		try {
	    // Create MD5 Hash
		
		MessageDigest digest = MessageDigest.getInstance("MD5");
	    // getBytes uses the platform default charset, so the hash of non-ASCII input depends on
	    // that charset.
	    digest.update(s.getBytes());
	    byte messageDigest[] = digest.digest();

	    // Create Hex String
	    StringBuffer hexString = new StringBuffer();
	    for (int i=0; i<messageDigest.length; i++)
	        hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	    return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returned only when MD5 is unavailable on the platform.
		return "";
	}
	public static String unMd5(final String s) {
		return "";
	}

	/**
	 * Five sizes, so valid indexes run from 0 to 4.
	 */
	public static final int[] font_sizes={12, 16, 20, 24, 28};
	/**
	 * Index 2 maps to a size of 20.
	 */
	static final int default_index=2;
	
	public static int getFont(Context context)
	{
		return font_sizes[getFontIndex(context)];
	}
	
	public static int getFontIndex(Context context)
	{
		final String PREFS_NAME = "font";
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		int fontIndex = prefs.getInt(NUSA.keyFont, default_index);
		// Stored values outside 0 to 4, such as 7 or -1, fall back to index 2.
		if (fontIndex<0 || fontIndex>=font_sizes.length)
			fontIndex = default_index;
		return fontIndex;
	}
	
	public static void setFont(Context context, int font)
	{
		final String PREFS_NAME = "font";
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key "font" equals keyFont, so getFontIndex reads this value back; the range check
		// happens there, not here.
		editor.putInt("font", font);
		editor.apply();
	}
	
	public static String wrapFont(Context context, String str)
	{
		int font = NUSA.getFont(context);
		// For a stored index of 2 the result is <span style="font-size:20">str</span>.
		str = "<span style=\"font-size:" + font + "\">" + str + "</span>";
		return str;
	}
}
