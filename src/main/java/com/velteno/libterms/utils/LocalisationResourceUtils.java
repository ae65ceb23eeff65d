package com.velteno.libterms.utils;

import android.content.Context;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.util.Locale;

public class LocalisationResourceUtils {

    public static final String ANCHOR_START_TAG = "<a";

    /**
     * Lazily created without synchronisation, so calls from two threads at once could each build
     * an instance.
     */
    private static LocalisationResourceUtils instance;

    private static final String logTag = "LocalisationResourceUtils";

    protected LocalisationResourceUtils() {
    }

    public static LocalisationResourceUtils getInstance() {
        if (instance == null) {
            instance = new LocalisationResourceUtils();
        }
        return instance;
    }

    /**
     * Builds the accept text, wrapping each link label found in the template in an anchor with its
     * URL. A label or link that is blank or missing leaves its text unwrapped.
     */
    public String getTermsString(TermsConfig config, Context context, String packageName, boolean isEU) {
        String stringTemplate = getResourceString(context, packageName, isEU ? "iAcceptLabel_EU" : "iAcceptLabel_ROW");
        String privacyPolicyLabel = getResourceString(context, packageName, "inlineLink_privacyPolicy");
        String userAgreementLabel = getResourceString(context, packageName, "inlineLink_userAgreement");
        TermsTextIntentProvider intentProvider = new TermsTextIntentProvider(config, context, packageName);
        String privacyPolicyLink = intentProvider.intentForPrivacyPolicy().getDataString();
        String userAgreementLink = intentProvider.intentForUserAgreement().getDataString();

        if (StringUtils.isNotBlank(privacyPolicyLabel) && StringUtils.isNotBlank(privacyPolicyLink)) {
            String wrappedLabel = "<a href=\"" + privacyPolicyLink + "\">" + privacyPolicyLabel + "</a>";
            // The label and its replacement are taken literally. Every occurrence is wrapped, not
            // just the first.
            stringTemplate = stringTemplate.replace(privacyPolicyLabel, wrappedLabel);
        }

        // Runs after the privacy policy step, so if one label contains the other, text already
        // inside the first anchor can be wrapped again.
        if (StringUtils.isNotBlank(userAgreementLabel) && StringUtils.isNotBlank(userAgreementLink)) {
            String wrappedLabel = "<a href=\"" + userAgreementLink + "\">" + userAgreementLabel + "</a>";
            stringTemplate = stringTemplate.replace(userAgreementLabel, wrappedLabel);
        }

        return stringTemplate;
    }

    private String getResourceString(Context pContext, String pPackageName, String stringName) {
        // Resource names carry a "velteno_" prefix and are looked up in the given package, not
        // necessarily the app's own.
        int stringID = pContext.getResources().getIdentifier("velteno_" + stringName, "string", pPackageName);
        // getIdentifier returns 0 when no such resource exists, so callers get null instead of an
        // exception.
        if (stringID != 0) {
            return pContext.getString(stringID);
        }
        return null;
    }

    /**
     * Get the language code from the localisation string files
     * @return language code, default of "en"
     */
    public String languageCodeFromLocalisationFiles(Context pContext, String pPackageName) {
        String localisationLanguageCode = "en";

        //Validate params
        if (pContext == null) {
            throw new IllegalArgumentException("Should specify context");
        }

        if (pPackageName == null) {
            throw new IllegalArgumentException("Should specify packageName");
        }

        //Check users language
        Locale currentLocale = Locale.getDefault();

        TermsLog.d(logTag, "Users current Locale: " + currentLocale);

        //Check which language the resource package is localised for
        String languageFromPackage = getResourceString(pContext, pPackageName, "language");
        if (languageFromPackage != null) {
            localisationLanguageCode = languageFromPackage;
        }

        // A mismatch is only logged; the package's language still wins over the device locale.
        if (localisationLanguageCode.compareTo(currentLocale.getLanguage()) != 0) {
            TermsLog.w(logTag, "Country code mismatch.  Device locale language code is " + currentLocale.getLanguage() + " which differs to language code determined from resource package " + localisationLanguageCode);
        }

        return localisationLanguageCode;
    }

    /**
     * Return the default locale of the device.
     *
     * @return Locale for the device
     */
    public Locale deviceLocale() {
        return Locale.getDefault();
    }


}
