package com.velteno.libterms;

import android.content.Intent;

/**
 * A terms and age-gate session: intents and texts for the legal documents, the dialogs and the
 * configuration download.
 */
public interface Terms
{
    /**
     * The game's age rating. Unity sends it as an ordinal, so the order is fixed.
     */
    enum TermsComplianceLevel
    {
        /**
         * New levels must go at the end; inserting or reordering would change what each ordinal
         * sent by Unity means.
         */
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
        TERMS_COMPLIANCE_LEVEL_AGE_GATED,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT
    }

    void startDownloadOfLatestAgeVerificationData();

    void userRequestedRetryDownload();

    Intent intentForTermsDialogActivity();

    Intent intentForGAPPAdvisory();

    Intent intentForTermsOfService();

    Intent intentForPrivacyPolicy();

    Intent intentForEndUserLicenseAgreement();

    Intent intentForUserAgreement();

    String textForTermsOfServiceButton();

    String textForPrivacyPolicyButton();

    String textForEndUserLicenseAgreementButton();

    String textForUserAgreementButton();

    boolean isGAPPAdvisoryRequired();

    String textForRealNameSensitiveDialog();
}
