// Stand-in for the UVC camera library's preview view (com.serenegiant.usb.widget.UVCCameraTextureView).
// The app only uses it as a parameter type; it is a plain TextureView.
package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
