/*
 * Callbacks for a photo capture starting, finishing with a success flag, or failing.
 */
package com.torrelin.baselib.listeners;

public interface OnTakePhotoStateListener {
    void onTakePhoto(boolean succeed);

    void onStart();

    void onError(String error);
}
