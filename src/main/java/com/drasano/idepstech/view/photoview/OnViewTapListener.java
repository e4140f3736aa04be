package com.drasano.idepstech.view.photoview;

import android.view.View;

/**
 * Called when the user taps a PhotoView; x and y are in the view's coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
