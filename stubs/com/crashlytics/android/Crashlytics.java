// Stand-in for the crash reporting service, which no registry here serves: it writes what it is
// given to the Android log and keeps nothing else.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
