/*
 * Callbacks for recording start, end, progress in seconds, errors and resolution changes.
 */
package com.torrelin.baselib.listeners;

public interface OnRecordingStateListener {
    void OnRecordStart();
    void OnRecordEnd();
    void OnRecordProgress(int second);
    void onError(String error);
    void onRecordResolutionChanged();
}
