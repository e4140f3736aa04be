/*
 * Portrait variant of the photo viewer that keeps all of the parent's behaviour, then shows the
 * status bar and pads the top bar by its height.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import notchtools.geek.com.notchtools.NotchTools;

public class PhotoViewerActivity extends PhotoViewerLandscapeActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        int statusBarHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
        layoutTop.setPadding(0,statusBarHeight,0,0);



    }
}
