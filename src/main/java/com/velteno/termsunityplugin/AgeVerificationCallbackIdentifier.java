/*
 * Lists the notifications the plugin can forward; each constant's ordinal indexes a callback slot,
 * and TERMS_CALLBACK_LAST_ITEM's ordinal is the slot count.
 */
package com.velteno.termsunityplugin;

enum AgeVerificationCallbackIdentifier {
	CRITERIA_MET,
	CRITERIA_NOT_MET,
	PENDING_DIALOG_DISPLAY,
	COUNTRY_IS_REAL_NAME_SENSITIVE,
	GAPP_ADVISORY_PENDING_DIALOG_DISPLAY,
	COUNTRY_REQUIRES_IMPRESSUM,
	TERMS_CALLBACK_LAST_ITEM
};
