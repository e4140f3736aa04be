package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Body text of OkDialog. A plain multi-line TextView; long text wraps onto further lines.
 */
public class AutoWrapTextView extends TextView {

    public AutoWrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
