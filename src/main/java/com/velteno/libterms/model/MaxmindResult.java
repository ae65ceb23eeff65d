/*
 * Turns a MaxMind country lookup result into a TermsConfig. The country field is filled through
 * its setter; asTermsConfig checks that the country and its ISO code are present, then passes the
 * code to asTermsConfigFromCountry. That method starts from global defaults, takes the minimum age
 * from a per-country table, and sets three display flags by matching whole entries in
 * comma-separated code lists. The static lists and age table are built once when the class loads,
 * and only read after that.
 */
package com.velteno.libterms.model;

import com.velteno.libterms.config.ServerConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MaxmindResult implements Serializable {
// ------------------------------ FIELDS ------------------------------

        private MaxmindCountry country;
        // European country codes that get the EU dialog text
        private final static String EU_COUNTRY_CODES = "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT," +
                "NL,PL,PT,RO,SK,SI,ES,SE,GB,AL,AD,BA,GE,XK,MK,MD,MC,ME,SM,RS,TR,VT,IS,LI,NO,CH";
        /**
         * Holds a single entry, so the China advisory is on only for an exact "CN".
         */
        private final static String GAPP_COUNTRY_CODES = "CN";
        private final static String IMPRESSUM_COUNTRY_CODES = "DE";
        private static final long serialVersionUID = -3808314345641651929L;

        // Map of countries with their minimum ages
        private static final Map<String, Integer> MIN_AGE_PRG;

        static
        {
            // Keys are exact uppercase ISO codes, so lookups are case-sensitive; a country missing
            // from the table keeps ServerConfig.GLOBAL_MINIMUM_AGE.
            Map<String, Integer> aMap = new HashMap<String, Integer>(30);
            aMap.put("AU", 13);
            aMap.put("AT", 14);
            aMap.put("BE", 13);
            aMap.put("CN", 16);
            aMap.put("DE", 16);
            aMap.put("DK", 13);
            aMap.put("ES", 14);
            aMap.put("FI", 13);
            aMap.put("FR", 15);
            aMap.put("HR", 16);
            aMap.put("HU", 16);
            aMap.put("IE", 16);
            aMap.put("IT", 16);
            aMap.put("JP", 13);
            aMap.put("KR", 18);
            aMap.put("NL", 16);
            aMap.put("NO", 13);
            aMap.put("PL", 16);
            aMap.put("PT", 16);
            aMap.put("RO", 16);
            aMap.put("RU", 14);
            aMap.put("SE", 16);
            aMap.put("SK", 16);

            MIN_AGE_PRG = aMap;
        }

        public MaxmindCountry getCountry() {
            return country;
        }

        public void setCountry(MaxmindCountry country) {
            this.country = country;
        }


        /**
         * @return the config derived from this country
         */
        public TermsConfig asTermsConfig()
        {
            // A config cannot be built without a country and its ISO code.
            if (getCountry() == null || getCountry().getIso_code() == null)
            {
                throw new IllegalStateException("Attempt to generate terms config without country");
            }
            return asTermsConfigFromCountry(getCountry().getIso_code());

        }



        /**
         * Uses only pCountry and ignores this object's country field, so it can build a config for
         * any code. pCountry must not be null, because String.contains on the next checks throws
         * NullPointerException for a null argument.
         */
        public TermsConfig asTermsConfigFromCountry(final String pCountry)
        {
            // Every field gets a default first, so a code matching no list or table still gives a
            // complete config: no documents, version 0, and terms acceptance required.
            TermsConfig countryConfig = new TermsConfig();
            countryConfig.setTermsOfService(null);
            countryConfig.setEula(null);
            countryConfig.setPrivacyPolicy(null);
            countryConfig.setCountryCode("unknown");
            countryConfig.setVersion(0);
            countryConfig.setAgeRequired(ServerConfig.GLOBAL_MINIMUM_AGE);
            countryConfig.setAgeFailureWaitTime(ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS);
            countryConfig.setRequiresReaccept(false);
            countryConfig.setRequiresTermsAccept(true);
            countryConfig.setRealNameSensitive(true);
            countryConfig.setShouldDisplayChinaAdvisory(false);
            countryConfig.setDisplayImpressum(false);
            countryConfig.setEuDialogText(false);
            // Either branch leaves the global minimum age; only the table check below can change
            // it.
            if (EU_COUNTRY_CODES.contains(pCountry))
            {
                countryConfig.setAgeRequired(ServerConfig.GLOBAL_MINIMUM_AGE);
            }
            else
            {
                countryConfig.setAgeRequired(ServerConfig.GLOBAL_MINIMUM_AGE);
            }
            // For example, "FR" gives 15 and "KR" gives 18, while "US" is not in the table and
            // keeps the global minimum.
            if (MIN_AGE_PRG.containsKey(pCountry))
            {
                countryConfig.setAgeRequired(MIN_AGE_PRG.get(pCountry));
            }

            // Replaces the "unknown" default with the code exactly as given, even when it is
            // empty.
            countryConfig.setCountryCode(pCountry);
            // Each flag comes from whether the code is a whole entry of the matching comma-separated
            // list. For example, "DE" turns on both the EU dialog text and the impressum, "CN" turns
            // on only the China advisory, and a blank code turns on none.
            countryConfig.setEuDialogText(isListed(EU_COUNTRY_CODES, pCountry));
            countryConfig.setShouldDisplayChinaAdvisory(isListed(GAPP_COUNTRY_CODES, pCountry));
            countryConfig.setDisplayImpressum(isListed(IMPRESSUM_COUNTRY_CODES, pCountry));
            return countryConfig;
        }

        private static boolean isListed(String countryCodes, String pCountry)
        {
            // Wrapping both sides in commas allows only whole entries to match. For example,
            // ",AT,BE,...," contains ",BE," but not ",E,", so a partial code never matches.
            return ("," + countryCodes + ",").contains("," + pCountry + ",");
        }

}
