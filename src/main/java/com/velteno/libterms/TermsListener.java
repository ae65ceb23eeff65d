package com.velteno.libterms;

/**
 * Receives the results of a terms session.
 */
public interface TermsListener
{
    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    void ageVerificationPendingDialogDisplay();

    void gappAdvisoryPendingDialogDisplay();

    void countryIsRealNameSensitive();

    void countryRequiresImpressum();
}
