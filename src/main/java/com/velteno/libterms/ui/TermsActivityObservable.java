/*
 * Process-wide singleton that the terms screen uses to report what the player did. The age is
 * stored apart from the event, so it must be set before DIALOG_ACCEPT_WAS_PRESSED is sent for
 * observers to read it.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells the terms session what the player did in the terms activity.
 */
public final class TermsActivityObservable extends Observable {

    public enum Events {
        DIALOG_ACCEPT_WAS_PRESSED,
        USER_REQUESTED_RETRY_DOWNLOAD
    }

    private static final TermsActivityObservable instance = new TermsActivityObservable();

    private Integer ageOnAcceptance;

    private TermsActivityObservable() {
    }

    public static TermsActivityObservable getInstance() {
        return instance;
    }

    public void notifyEvent(Events event) {
        // Observable.notifyObservers does nothing unless the changed flag is set. Observers run at
        // once on the calling thread.
        setChanged();
        notifyObservers(event);
    }

    public void setAgeOnAcceptance(Integer age) {
        ageOnAcceptance = age;
    }

    public Integer getAgeOnAcceptance() {
        return ageOnAcceptance;
    }
}
