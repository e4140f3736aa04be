/*
 * Shows a screen with its status bar hidden that opens ListActivity for either pictures or videos,
 * passing the media type in the "MediaGalleryToList" extra. The return button and the back key
 * both just finish this activity.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drasano.idepstech.bean.BaseFile;

public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_gallery);

        setStateBarShow(false);

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_media_picture).setOnClickListener(this);
        findViewById(R.id.btn_media_video).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                returnToCameraActivity();
                break;

            case R.id.btn_media_picture: {
                Intent intent = new Intent(MediaGalleryActivity.this, ListActivity.class);
                intent.putExtra("MediaGalleryToList", BaseFile.TYPE_PICTURE);
                startActivity(intent);
                break;
            }

            case R.id.btn_media_video: {
                Intent intent = new Intent(MediaGalleryActivity.this, ListActivity.class);
                intent.putExtra("MediaGalleryToList", BaseFile.TYPE_VIDEO);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Back goes through the same path as the return button, so both end the screen the same way.
     */
    @Override
    public void onBackPressed() {
        returnToCameraActivity();
    }

    private void returnToCameraActivity() {
        finish();
    }
}
