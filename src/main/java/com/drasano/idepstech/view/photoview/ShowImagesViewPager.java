package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager of PhotoViews used by the image detail dialog.
 */
public class ShowImagesViewPager extends ViewPager {

    public ShowImagesViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
