/*
 * Serializable bean of the per-country terms settings; StoredConfig keeps the last one as
 * lastTermsConfig. Every field is boxed and null until set, so a value the response lacks stays
 * null.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * The terms settings for the player's country, stored with the shared data.
 */
public class TermsConfig implements Serializable {

    /**
     * This class is written inside StoredConfig's stream, so changing this number or a field type
     * breaks loading stored files.
     */
    private static final long serialVersionUID = 1L;

    private String termsOfService;
    private String eula;
    private String privacyPolicy;
    private String countryCode;
    /**
     * The terms version, kept as an Integer so that "not sent" (null) differs from 0.
     */
    private Integer version;
    /**
     * Null when no age came with the config; this class supplies no default of its own.
     */
    private Integer ageRequired;
    private Integer ageFailureWaitTime;
    /**
     * Like every Boolean here, this has three states: true, false and null. Unboxing null in a
     * condition throws NullPointerException, so test with Boolean.TRUE.equals(...) or check for
     * null first.
     */
    private Boolean requiresReaccept;
    private Boolean requiresTermsAccept;
    private Boolean realNameSensitive;
    private Boolean shouldDisplayChinaAdvisory;
    private Boolean displayImpressum;
    private Boolean euDialogText;
    /**
     * The unit is not converted here; whatever reads it must turn it into the milliseconds that
     * GAPPActivity's intent extra expects.
     */
    private Integer chinaAdvisoryDisplaySeconds;

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public void setEula(String eula) {
        this.eula = eula;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getAgeRequired() {
        return ageRequired;
    }

    public void setAgeRequired(Integer ageRequired) {
        this.ageRequired = ageRequired;
    }

    public Integer getAgeFailureWaitTime() {
        return ageFailureWaitTime;
    }

    public void setAgeFailureWaitTime(Integer ageFailureWaitTime) {
        this.ageFailureWaitTime = ageFailureWaitTime;
    }

    public Boolean getRequiresReaccept() {
        return requiresReaccept;
    }

    public void setRequiresReaccept(Boolean requiresReaccept) {
        this.requiresReaccept = requiresReaccept;
    }

    public Boolean getRequiresTermsAccept() {
        return requiresTermsAccept;
    }

    public void setRequiresTermsAccept(Boolean requiresTermsAccept) {
        this.requiresTermsAccept = requiresTermsAccept;
    }

    public Boolean getRealNameSensitive() {
        return realNameSensitive;
    }

    public void setRealNameSensitive(Boolean realNameSensitive) {
        this.realNameSensitive = realNameSensitive;
    }

    public Boolean getShouldDisplayChinaAdvisory() {
        return shouldDisplayChinaAdvisory;
    }

    public void setShouldDisplayChinaAdvisory(Boolean shouldDisplayChinaAdvisory) {
        this.shouldDisplayChinaAdvisory = shouldDisplayChinaAdvisory;
    }

    public Boolean getDisplayImpressum() {
        return displayImpressum;
    }

    public void setDisplayImpressum(Boolean displayImpressum) {
        this.displayImpressum = displayImpressum;
    }

    public Boolean getEuDialogText() {
        return euDialogText;
    }

    public void setEuDialogText(Boolean euDialogText) {
        this.euDialogText = euDialogText;
    }

    public Integer getChinaAdvisoryDisplaySeconds() {
        return chinaAdvisoryDisplaySeconds;
    }
}
