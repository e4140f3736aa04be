package com.drasano.http;

/**
 * Error codes sent to the back-end in SendExceptionData.
 */
public class ErrorCode {
    /**
     * A crash file written by CrashHandler.
     */
    public static final int ERROR_CODE_CRASH = 1000;
    /**
     * The phone has no USB host (OTG) support.
     */
    public static final int ERROR_CODE_OTG_NOT_SUPPORT = 1001;
    /**
     * The camera is connected but no picture arrives.
     */
    public static final int ERROR_CODE_PLUGIN_NO_PREVIEW = 1002;
}
