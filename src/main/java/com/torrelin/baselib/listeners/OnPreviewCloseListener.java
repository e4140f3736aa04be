/*
 * Callbacks for a preview closing normally or failing with a message.
 */
package com.torrelin.baselib.listeners;

public interface OnPreviewCloseListener {
    void onClosed();
    void onError(String error);
}
