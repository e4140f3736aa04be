/*
 * Checked exception whose getMessage returns only the string given to its constructor, or null
 * without one.
 */
package com.torrelin.baselib.exceptions;

public class ColorFormatNotSupportException extends Exception {
    private String error;

    public ColorFormatNotSupportException() {
    }

    public ColorFormatNotSupportException(String error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        return error;
    }
}
