// Stand-in for the crash reporting service's custom event, which no registry here serves: it
// holds the event's name for the stand-in Answers to log.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
