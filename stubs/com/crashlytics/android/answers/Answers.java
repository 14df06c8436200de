// Stand-in for the crash reporting service's event log, which no registry here serves: it writes
// each custom event to the Android log and keeps nothing else.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Custom event: " + event);
    }
}
