/*
 * Bridges calls from Unity to a Terms session and sends the session's listener events back to
 * Unity. The *OnUIThread methods run on the caller's thread. The initialise variant stores the
 * session settings in fields before posting, and every variant posts its work to the activity's UI
 * thread. initialiseTermsSession builds the session from those fields, and the show and query
 * methods need that session first. The show methods start the activities whose intents the session
 * returns. registerForTermsNotification records a Unity object and method per identifier. Each
 * listener callback then reads its slot and forwards an empty message through UnitySendMessage, so
 * registration must happen before the event fires.
 */
package com.velteno.termsunityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.TermsUIConfig;

import java.lang.reflect.Method;
import java.util.HashMap;

/** Unity plugin provides Unity bindings to the Terms Android library
 *
 */
public class TermsUnity implements TermsListener {
	private static final String LOG_TAG = "TermsUnity";
	private Activity mActivity = null;
	/**
	 * Indexed by AgeVerificationCallbackIdentifier ordinal; each slot is a map whose "object" and
	 * "method" keys name the Unity receiver and the method to call on it.
	 */
	private final HashMap callbacksArray[];
	private Terms.TermsComplianceLevel complianceLevel;

	private boolean preCOPPA = false;
	private TermsUIConfig termsConfig;
	private boolean useCustomSkin = false;
	private boolean isChinaOnly = false;
    private String resourcePackageName = null;

	/**
	 * Null until initialiseTermsSession succeeds and again after closeTermsSession; the query
	 * methods below check for null and return null or false.
	 */
	private Terms terms;
	
	public TermsUnity(Activity unityActivity) {
		Log.i(LOG_TAG, "Constructor called with currentActivity = " + unityActivity);
		mActivity = unityActivity;

		// Create array to hold our callbacks - we will create all the HashMaps at this point
		callbacksArray = new HashMap[AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal()];
		// Every slot starts as an empty map, so a callback whose identifier was never registered
		// reads a null "object" and sends nothing instead of failing on a null slot; with the enum
		// as shown the array has six slots.
		for(int i = 0; i < AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal(); i++) {
			callbacksArray[i] = new HashMap();
		}
	}

    public void initialiseTermsSessionOnUIThread(final boolean preCOPPA, final boolean useCustomSkin, final int ageRating, final boolean chinaOnly, final String packageName)
    {
        Log.d(LOG_TAG, "initialiseTermsSessionOnUIThread");
        // These fields are written on the calling thread before posting, so the posted
        // initialiseTermsSession reads the values passed here.
        this.preCOPPA = preCOPPA;
        this.useCustomSkin = useCustomSkin;
        // ageRating is an ordinal into TermsComplianceLevel; a value outside its range throws
        // ArrayIndexOutOfBoundsException here, on the calling thread, and nothing is posted.
        complianceLevel = Terms.TermsComplianceLevel.values()[ageRating];
        this.isChinaOnly = chinaOnly;
        this.resourcePackageName = packageName;
        mActivity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                    initialiseTermsSession();
                } 
            });
    }

	public void closeTermsSessionOnUIThread()
	{
		Log.d(LOG_TAG, "closeTermsSessionOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			    public void run() {
				    closeTermsSession();
			    } 
			});
	}

	public void showTermsUIOnUIThread()
	{
		Log.d(LOG_TAG, "showTermsUIOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			    public void run() {
				    showTermsUI();
			    } 
			});
	}

	public void showGAPPAdvisoryOnUIThread()
	{
		Log.d(LOG_TAG, "showGAPPAdvisoryOnUIThread");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			    public void run() {
				    showGAPPAdvisory();
			    } 
			});
	}


	/**
	 * If TermsFactory throws, the error is only logged and terms keeps its previous value, which
	 * is null on a first call.
	 */
	public void initialiseTermsSession()
	{
		Log.d(LOG_TAG, "initialiseTermsSession");

		try {
			terms = TermsFactory.getInstance(mActivity, this, preCOPPA, complianceLevel, termsConfig, isChinaOnly, resourcePackageName);
		} catch (Throwable pThrowable) {
			Log.e(LOG_TAG, "Failed to initialise terms session");
			pThrowable.printStackTrace();
		}
	}

	/**
	 * identifier is an AgeVerificationCallbackIdentifier ordinal, e.g. 0 selects CRITERIA_MET;
	 * registering the same identifier again replaces the earlier object and method.
	 */
	public void registerForTermsNotification(int identifier, String callbackObject, String callbackMethod)
	{
		Log.d(LOG_TAG, "registerForTermsNotification");
		Log.d(LOG_TAG, "id = " + identifier);
		Log.d(LOG_TAG, "obj = " + callbackObject);
		Log.d(LOG_TAG, "method = " + callbackMethod);
		// With six slots the accepted range is 0 to 5; anything else is logged and ignored,
		// leaving the slot unchanged.
		if((identifier >= 0) && (identifier < AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal())) {
			HashMap map = new HashMap(2);
			map.put("object", callbackObject);
			map.put("method", callbackMethod);
			callbacksArray[identifier] = map;
		} else {
			Log.d(LOG_TAG, "Identifier not valid");
		}
	}

	public void closeTermsSession()
	{
		Log.d(LOG_TAG, "closeTermsSession");
		try {
			// Dropping the reference is the whole close; afterwards the query methods return null
			// or false until a new session is initialised.
			terms = null;
		} 
		catch (Throwable pThrowable) {
			Log.e(LOG_TAG, "Failed to close terms session");
			pThrowable.printStackTrace();
		}
	}
	
	public void showTermsUI()
	{
		Log.d(LOG_TAG, "showTermsUI");
		try	{
			// With no session, terms is null, and the exception from this call is caught and
			// logged by the catch below.
			Intent termsIntent = terms.intentForTermsDialogActivity();
			// A null intent starts nothing and logs nothing.
			if (termsIntent != null) {
				Log.d(LOG_TAG, "Starting Terms activity intent");
				mActivity.startActivity(termsIntent);
			}
		} catch (Throwable pThrowable) {
			Log.e(LOG_TAG, "Failed to get intent for terms Activity - is this set in the manifest?");
			pThrowable.printStackTrace();
		}
	}

	public void showGAPPAdvisory()
	{
		Log.d(LOG_TAG, "showGAPPAdvisory");
		try	{
			// With no session, the exception from this call is caught and logged by the catch
			// below, as in showTermsUI.
			Intent advisoryIntent = terms.intentForGAPPAdvisory();
			if (advisoryIntent != null) {
				Log.d(LOG_TAG, "Starting GAPPAdvisory activity intent");
				mActivity.startActivity(advisoryIntent);
			}
		} catch (Throwable pThrowable) {
			Log.e(LOG_TAG, "Failed to get intent for GAPPAdvisory Activity - is this set in the manifest?");
			pThrowable.printStackTrace();
		}
	}

	public boolean isGAPPAdvisoryRequired()
	{
		Log.d(LOG_TAG, "isGAPPAdvisoryRequired");
        // Without a session the advisory is reported as not required.
        if (terms != null) {
            return terms.isGAPPAdvisoryRequired();
        }
        return false;
	}
	
	public String urlForUserAgreement() 
	{
        if (terms != null) {
            // The URL is the data string of the session's user agreement intent.
            return terms.intentForUserAgreement().getDataString();
        }
        return null;
	}

	public String urlForPrivacyPolicy()
	{
        if (terms != null) {
            return terms.intentForPrivacyPolicy().getDataString();
        }
        return null;
	}

	public String textForUserAgreementButton()
	{
        if (terms != null) {
            return terms.textForUserAgreementButton();
        }
        return null;
	}

	public String textForPrivacyPolicyButton()
	{
        if (terms != null) {
            return terms.textForPrivacyPolicyButton();
        }
        return null;
	}

	public String textForRealNameSensitiveDialog()
	{
        if (terms != null) {
            return terms.textForRealNameSensitiveDialog();
        }
        return null;
	}

	@Override
		public void ageVerificationCriteriaMet() {
			Log.i(LOG_TAG, "ageVerificationCriteriaMet");
			// The method name is sent as stored; the message is always empty, so Unity receives
			// only the fact that the event fired.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.CRITERIA_MET.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			// A null or empty object name means nothing was registered for this event, so no
			// message is sent.
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}

	@Override
		public void ageVerificationCriteriaNotMet() {
			Log.i(LOG_TAG, "ageVerificationCriteriaNotMet");
			// Same lookup and send as ageVerificationCriteriaMet, using the CRITERIA_NOT_MET slot.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.CRITERIA_NOT_MET.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}

	@Override
		public void ageVerificationPendingDialogDisplay() {
			Log.i(LOG_TAG, "ageVerificationPendingDialogDisplay");
			// Same pattern, using the PENDING_DIALOG_DISPLAY slot.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.PENDING_DIALOG_DISPLAY.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}

	@Override
		public void gappAdvisoryPendingDialogDisplay() {
			Log.i(LOG_TAG, "gappAdvisoryPendingDialogDisplay");
			// Same pattern, using the GAPP_ADVISORY_PENDING_DIALOG_DISPLAY slot.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.GAPP_ADVISORY_PENDING_DIALOG_DISPLAY.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}

	@Override
		public void countryIsRealNameSensitive() {
			Log.i(LOG_TAG, "countryIsRealNameSensitive");
			// Same pattern, using the COUNTRY_IS_REAL_NAME_SENSITIVE slot.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.COUNTRY_IS_REAL_NAME_SENSITIVE.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}

	@Override
		public void countryRequiresImpressum() {
			Log.i(LOG_TAG, "countryRequiresImpressum");
			// Same pattern, using the COUNTRY_REQUIRES_IMPRESSUM slot.
			HashMap callbackDetails = callbacksArray[AgeVerificationCallbackIdentifier.COUNTRY_REQUIRES_IMPRESSUM.ordinal()];
			String callbackObject = (String) callbackDetails.get("object");
			if((callbackObject != null) && (callbackObject.length() > 0)) {
				sendMessageViaUnity("", callbackObject, (String) callbackDetails.get("method"));
			}
		}
		
		/**
		 * A null message becomes empty. Any failure, including the Unity class being absent or the
		 * call throwing, is logged and swallowed, so listener callbacks never propagate an
		 * exception from here.
		 */
		void sendMessageViaUnity(String message, String object, String method) {
			if(message == null) {
				message = "";
			}
			try {
				// Looked up by reflection so the plugin does not depend on the Unity classes at compile time
				Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				Method sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", new Class[] {
					String.class, String.class, String.class
				});
				Log.d(LOG_TAG, "Sending message " + message + " to " + object + " via " + method);
				// The receiver is null because UnitySendMessage is static; the argument order is
				// object name, method name, then message.
				sendMessageMethod.invoke(null, new Object[] {
					object, method, message
				});
			} catch (Throwable throwable) {
				Log.e(LOG_TAG, "Failed to send message to Unity");
				throwable.printStackTrace();
			}
		}
}
