/*
 * Mutable bean of boxed fields that SharedData saves and loads whole between runs. Every field can
 * be null, and null stands for "never set", not false or 0. The fields and their types make up the
 * stored format, so renaming, retyping or removing one changes what old files can be read into.
 */
package com.velteno.libterms.config;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.Serializable;
import java.util.Date;

/**
 * The state SharedData keeps between runs, written to disk by Java serialization.
 */
public class StoredConfig implements Serializable {

	/**
	 * Fixed so files written before a compatible change, such as an added field, still load;
	 * changing this number makes every stored file unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a reference type. A field that is missing from an older stored file comes
	 * back as null, so readers must check for null before unboxing.
	 */
	private String countryCode;
	/**
	 * Unboxing a null here, as in an int comparison, throws NullPointerException.
	 */
	private Integer versionUserAccepted;
	private Boolean hasAcceptedOnFirstRun;
	private Boolean reacceptIsPending;
	private Integer ageOfUserOnAccept;
	/**
	 * Serialized together with this object, so TermsConfig must stay Serializable and keep a
	 * compatible shape.
	 */
	private TermsConfig lastTermsConfig;
	/**
	 * Stored as a Date object, not a number, inside the same stream.
	 */
	private Date dateLastCheckedDate;
	private Boolean termAcceptanceRequired;
	private Boolean ageGateRequired;
	private Boolean canPassUnderAge;
	/**
	 * Java serializes enum constants by name, so renaming or removing a TermsComplianceLevel
	 * constant breaks loading files that hold it.
	 */
	private Terms.TermsComplianceLevel previousTermsComplianceLevel;
	private String resourcePackageName;
	private Boolean gappAdvisoryRequired;
	private Boolean euDialogText;
	/**
	 * Three-valued like the other flags: a null must be read as neither true nor false before it
	 * is unboxed.
	 */
	private Boolean isWaitingForData;
	private Boolean isStraightToRetry;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Integer getVersionUserAccepted() {
		return versionUserAccepted;
	}

	public void setVersionUserAccepted(Integer versionUserAccepted) {
		this.versionUserAccepted = versionUserAccepted;
	}

	public Boolean getHasAcceptedOnFirstRun() {
		return hasAcceptedOnFirstRun;
	}

	public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun) {
		this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
	}

	public Boolean getReacceptIsPending() {
		return reacceptIsPending;
	}

	public void setReacceptIsPending(Boolean reacceptIsPending) {
		this.reacceptIsPending = reacceptIsPending;
	}

	public Integer getAgeOfUserOnAccept() {
		return ageOfUserOnAccept;
	}

	public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
		this.ageOfUserOnAccept = ageOfUserOnAccept;
	}

	public TermsConfig getLastTermsConfig() {
		return lastTermsConfig;
	}

	public void setLastTermsConfig(TermsConfig lastTermsConfig) {
		this.lastTermsConfig = lastTermsConfig;
	}

	public Date getDateLastCheckedDate() {
		return dateLastCheckedDate;
	}

	public void setDateLastCheckedDate(Date dateLastCheckedDate) {
		this.dateLastCheckedDate = dateLastCheckedDate;
	}

	public Boolean getTermAcceptanceRequired() {
		return termAcceptanceRequired;
	}

	public void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
		this.termAcceptanceRequired = termAcceptanceRequired;
	}

	public Boolean getAgeGateRequired() {
		return ageGateRequired;
	}

	public void setAgeGateRequired(Boolean ageGateRequired) {
		this.ageGateRequired = ageGateRequired;
	}

	public Boolean getCanPassUnderAge() {
		return canPassUnderAge;
	}

	public void setCanPassUnderAge(Boolean canPassUnderAge) {
		this.canPassUnderAge = canPassUnderAge;
	}

	public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
		return previousTermsComplianceLevel;
	}

	public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousTermsComplianceLevel) {
		this.previousTermsComplianceLevel = previousTermsComplianceLevel;
	}

	public String getResourcePackageName() {
		return resourcePackageName;
	}

	public void setResourcePackageName(String resourcePackageName) {
		this.resourcePackageName = resourcePackageName;
	}

	public Boolean getGappAdvisoryRequired() {
		return gappAdvisoryRequired;
	}

	public void setGappAdvisoryRequired(Boolean gappAdvisoryRequired) {
		this.gappAdvisoryRequired = gappAdvisoryRequired;
	}

	public Boolean getEuDialogText() {
		return euDialogText;
	}

	public void setEuDialogText(Boolean euDialogText) {
		this.euDialogText = euDialogText;
	}

	public Boolean getIsWaitingForData() {
		return isWaitingForData;
	}

	public void setIsWaitingForData(Boolean isWaitingForData) {
		this.isWaitingForData = isWaitingForData;
	}

	public Boolean getIsStraightToRetry() {
		return isStraightToRetry;
	}

	public void setIsStraightToRetry(Boolean isStraightToRetry) {
		this.isStraightToRetry = isStraightToRetry;
	}
}
