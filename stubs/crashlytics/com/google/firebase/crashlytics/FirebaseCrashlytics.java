package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service, which can't be had here: recorded exceptions are
 * written to the log instead of being sent.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Always returns an instance here, unlike Crashlytics, which throws while no default
     * FirebaseApp is initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable);
    }
}
