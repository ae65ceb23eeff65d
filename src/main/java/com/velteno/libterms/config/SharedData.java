/*
 * Keeps one serialized StoredConfig record of terms-acceptance state in the app's private file
 * storage and exposes its fields through delegating getters and setters. A caller constructs an
 * instance and calls loadStoredConfig, which reads the file or falls back to defaults. It then
 * reads and changes fields, and calls saveStoredConfig to write the whole record back. The
 * accessors dereference storedConfig, so they throw NullPointerException until loadStoredConfig or
 * setToDefaults has run; getLocaleCountryCode reads only the device locale. The static load and
 * save methods synchronize on the class, so file access from different instances does not
 * interleave.
 */
package com.velteno.libterms.config;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;

public class SharedData {

	private static final String LOG_TAG = "SharedData";

	private final Context context;
	/**
	 * Chosen once in the constructor; when true, getFileName draws a per-instance random name
	 * instead of the shared fixed one.
	 */
	private final boolean randomizeFileName;
	/**
	 * Null until loadStoredConfig or setToDefaults runs; every field accessor reads and writes
	 * through this single object.
	 */
	private StoredConfig storedConfig;
	private String cachedFileName;


	public SharedData (Context ctx) {
		this(ctx, false);
	}

	/**
	 * Create with config randomization option
	 * @param ctx		context
	 * @param randomize	should the name of the file used by this object get a random suffix?
	 */
	public SharedData (Context ctx, boolean randomize) {
		// Rejected early because every load, save and package-name lookup needs the context.
		if (ctx == null){
			throw new IllegalArgumentException("No context supplied");
		}

		context = ctx;
		randomizeFileName = randomize;
	}

	/**
	 * Returns the fixed shared name unless randomization was requested, so all non-random
	 * instances read and write the same file.
	 */
	private String getFileName() {
		if (randomizeFileName) {
			if (cachedFileName == null) {
				// The name is drawn once per instance and cached, so save and load on the same
				// object hit the same file; a new instance gets a new name and cannot read an
				// earlier one. nextInt may be negative, giving a name such as
				// "Velteno-SharedData--42".
				cachedFileName = "Velteno-SharedData-" + new Random().nextInt();
			}
			return cachedFileName;
		}
		return "Velteno-SharedData";
	}

    /**
	 * reads the stored config from the given file. returns null if the file is missing or cannot be read.
	 */
	private synchronized static StoredConfig loadConfig(Context ctx, String fileName) {
		FileInputStream disk_in = null;
		ObjectInputStream in = null;
		StoredConfig newStoredConfig = null;

		try {
			// The file is opened through the application context, so the same private file is
			// found whatever kind of context was passed in.
			disk_in = ctx.getApplicationContext().openFileInput(fileName);
			in = new ObjectInputStream(disk_in);

			newStoredConfig = (StoredConfig) in.readObject();
		} catch (FileNotFoundException nofile) {
			Log.d(LOG_TAG, "Shared data file not found");
		} catch (Throwable e) {
			// Any other failure, such as corrupt bytes or a stored class that no longer matches
			// StoredConfig, is logged and leaves the result null.
			Log.w(LOG_TAG, e);
		} finally {
			try {
				if (in != null) {
					// Closing the object stream also closes disk_in.
					in.close();
				} else if (disk_in != null) {
					// The ObjectInputStream constructor failed, so disk_in is closed on its own.
					disk_in.close();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, t);
			}
		}

		// Null signals both a missing file and an unreadable one; loadStoredConfig treats them the
		// same.
		return newStoredConfig;
	}

	/**
	 * writes the given config to the given file and syncs it to disk.
	 */
	private synchronized static void saveConfig(Context ctx, String fileName, StoredConfig configToSave) {

		ObjectOutputStream out = null;

		try {
			// MODE_PRIVATE truncates any existing file before writing.
			FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);

			out.writeObject(configToSave);

			fos.getFD().sync();
		} catch (IOException ioe) {
			// Only IOException is caught here, and the caller gets no sign that the save failed;
			// other exceptions propagate after the finally block closes the stream.
			Log.w(LOG_TAG, ioe);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable t) {
				Log.w(LOG_TAG, t);
			}
		}
	}


	public void loadStoredConfig() {

		// The in-memory record is replaced outright, so changes made since the last save are
		// discarded.
		storedConfig = loadConfig(context, getFileName());

		// With no usable file, defaults stay in memory only; nothing is written until
		// saveStoredConfig is called.
		if (storedConfig == null) {
			storedConfig = new StoredConfig();
			setToDefaults();
		}
	}

	public void saveStoredConfig() {
		// Calling save before any load or reset does nothing rather than writing a null record.
		if (storedConfig == null) {
			return;
		}

		saveConfig(context, getFileName(), storedConfig);
	}

	public void setToDefaults() {
		// A fresh object is used, so fields not set below, such as the last-checked date and the
		// previous compliance level, keep whatever a new StoredConfig holds. After a reset the
		// record is waiting for data.
		storedConfig = new StoredConfig();

		storedConfig.setCountryCode(null);
		storedConfig.setVersionUserAccepted(0);
		storedConfig.setHasAcceptedOnFirstRun(false);
		storedConfig.setReacceptIsPending(false);
		storedConfig.setAgeOfUserOnAccept(0);
		storedConfig.setLastTermsConfig(null);

		storedConfig.setEuDialogText(false);

        storedConfig.setIsWaitingForData(true);
        storedConfig.setIsStraightToRetry(false);
	}

	public String getCountryCode() {
		return storedConfig.getCountryCode();
	}

	public void setCountryCode(String countryCode) {
		storedConfig.setCountryCode(countryCode);
	}

	public Integer getVersionUserAccepted() {
		return storedConfig.getVersionUserAccepted();
	}

	public void setVersionUserAccepted(Integer version) {
		storedConfig.setVersionUserAccepted(version);
	}

	public Boolean getHasAcceptedOnFirstRun() {
		return storedConfig.getHasAcceptedOnFirstRun();
	}

	public void setHasAcceptedOnFirstRun(Boolean hasAccepted) {
		storedConfig.setHasAcceptedOnFirstRun(hasAccepted);
	}

	public Boolean getReacceptIsPending() {
		return storedConfig.getReacceptIsPending();
	}

	public void setReacceptIsPending(Boolean reacceptIsPending) {
		storedConfig.setReacceptIsPending(reacceptIsPending);
	}

	public Integer getAgeOfUserOnAccept() {
		return storedConfig.getAgeOfUserOnAccept();
	}

	public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
		storedConfig.setAgeOfUserOnAccept(ageOfUserOnAccept);
	}

	public TermsConfig getLastTermsConfig() {
		return storedConfig.getLastTermsConfig();
	}

	public void setLastTermsConfig(TermsConfig lastTermsConfig) {
		storedConfig.setLastTermsConfig(lastTermsConfig);
	}

	/**
	 * Method which returns the time in milliseconds since the last date checked
	 *
	 * @return the millis since last check, will return -1 if never checked before
	 */
	public long getMillisSinceLastCheckedDate() {
		Date lastDate = storedConfig.getDateLastCheckedDate();

		//might not have been checked previously
		if (lastDate == null) {
			return -1;
		}

		// Example: a last check at 1,000 ms and a current time of 61,000 ms give 60,000. If the
		// device clock has moved back past the stored date, the result is negative even though a
		// check was recorded.
		return (new Date().getTime() - lastDate.getTime());
	}

	public Date getDateLastCheckedDate() {
		return storedConfig.getDateLastCheckedDate();
	}

	public void setDateLastCheckedDate(Date dateLastCheckedDate) {
		storedConfig.setDateLastCheckedDate(dateLastCheckedDate);
	}

    public Boolean getTermAcceptanceRequired() {
        return storedConfig.getTermAcceptanceRequired();
    }

    public void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
        storedConfig.setTermAcceptanceRequired(termAcceptanceRequired);
    }

    public Boolean getAgeGateRequired() {
        return storedConfig.getAgeGateRequired();
    }

    public void setAgeGateRequired(Boolean ageGateRequired) {
        storedConfig.setAgeGateRequired(ageGateRequired);
    }

    public Boolean getCanPassUnderAge() {
        return storedConfig.getCanPassUnderAge();
    }

    public void setCanPassUnderAge(Boolean canPassUnderAge) {
        storedConfig.setCanPassUnderAge(canPassUnderAge);
    }

    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel(){
        return storedConfig.getPreviousTermsComplianceLevel();
    }

    public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousLevel){
        storedConfig.setPreviousTermsComplianceLevel(previousLevel);
    }

    public String getResourcePackageName() { return storedConfig.getResourcePackageName(); }

    public void setResourcePackageName(String resourcePackageName) {
        storedConfig.setResourcePackageName(resourcePackageName);
    }

    public Boolean getGappAdvisoryRequired() { return storedConfig.getGappAdvisoryRequired(); }

    public void setGappAdvisoryRequired(Boolean advisoryRequired) {
        storedConfig.setGappAdvisoryRequired(advisoryRequired);
    }

    public String getResourcePackageNameOrDefault() {
        // Example: with no stored package name, an app whose package is com.example.app gets
        // "com.example.app" back.
        if (storedConfig.getResourcePackageName() != null){
            return storedConfig.getResourcePackageName();
        }
        else return context.getPackageName();
    }

    public Boolean getEuDialogText() {
        // A stored null, as in a record saved before this field was set, is reported as false.
        return storedConfig.getEuDialogText() != null ? storedConfig.getEuDialogText() : false;
    }

    public void setEuDialogText(Boolean euDialogText) {
        storedConfig.setEuDialogText(euDialogText);
    }

	public String getLocaleCountryCode(){

		// Each link of the chain is checked so a missing resources object, configuration or locale
		// yields null instead of an exception; the result comes from the device locale, not from
		// the stored country code.
		if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().locale != null){
			return context.getResources().getConfiguration().locale.getCountry();
		}
		else return null;

	}

    /**
     * The setter takes a primitive, so it cannot store null, but the getter returns whatever the
     * loaded record holds, which may be null.
     */
    public void setIsWaitingForData(boolean waitingForData){
        storedConfig.setIsWaitingForData(waitingForData);
    }

    public Boolean getIsWaitingForData(){
        return storedConfig.getIsWaitingForData();
    }

    public void setIsStraightToRetry(boolean straightToRetry){
        storedConfig.setIsStraightToRetry(straightToRetry);
    }

    public Boolean getIsStraightToRetry(){
        return storedConfig.getIsStraightToRetry();
    }

}
