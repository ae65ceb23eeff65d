/*
 * Process-wide singleton that reports download events to the terms screen. The success flag is set
 * apart from the events, so it must be set before notifyEvent for observers to read the new value.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells the terms activity about the configuration download.
 */
public final class TermsObservable extends Observable {

    public enum Events {
        TERMS_DOWNLOAD_FINISHED,
        CONFIG_DOWNLOAD_RESTARTED
    }

    private static final TermsObservable instance = new TermsObservable();

    /**
     * Volatile so a write from another thread is seen by the reader.
     */
    private volatile boolean downloadWasSuccessful;

    private TermsObservable() {
    }

    public static TermsObservable getInstance() {
        return instance;
    }

    public void notifyEvent(Events event) {
        // Without the changed flag, notifyObservers sends nothing.
        setChanged();
        notifyObservers(event);
    }

    public void setDownloadWasSuccessful(boolean successful) {
        downloadWasSuccessful = successful;
    }

    public boolean downloadWasSuccessful() {
        return downloadWasSuccessful;
    }
}
