/*
 * Contract for log sinks that CrashlyticsHelper passes tagged, prioritised messages to.
 */
package com.evvizo.jingitcore;

public interface CustomLogger {

    void logKeyInt(String key, int value);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

}
