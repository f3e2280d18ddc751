package com.brirotro.baselibrary.log;

/**
 * The one switch that decides whether the app writes its log lines. The Application copies
 * AppConstants.getLogEnabled() into it at start; god mode and the device service turn it on.
 */
public final class LogManager {
    private static final LogManager instance = new LogManager();

    private volatile boolean logEnabled;

    private LogManager() {
    }

    public static LogManager getInstance() {
        return instance;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }
}
