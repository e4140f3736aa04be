/*
 * Single callback fired when the app language changes.
 */
package com.drasano.idepstech.interfaces;

/**
 * 切换语言
 */
public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
