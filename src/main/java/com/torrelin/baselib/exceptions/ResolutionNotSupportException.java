/*
 * Checked exception whose getMessage returns only the string given to its constructor, or null
 * without one.
 */
package com.torrelin.baselib.exceptions;

public class ResolutionNotSupportException extends Exception {
    private String error;

    public ResolutionNotSupportException() {
    }

    public ResolutionNotSupportException(String error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return error;
    }
}
