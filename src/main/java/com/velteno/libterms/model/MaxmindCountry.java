package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * The country part of the country lookup response; Jackson binds "iso_code".
 */
public class MaxmindCountry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getter and setter names give the JSON key iso_code; renaming them breaks the binding.
     */
    private String iso_code;

    public String getIso_code() {
        return iso_code;
    }

    public void setIso_code(String iso_code) {
        this.iso_code = iso_code;
    }
}
