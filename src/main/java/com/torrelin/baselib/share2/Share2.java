package com.torrelin.baselib.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares one file through the system chooser. Built with Share2.Builder.
 */
public class Share2 {

    private final Activity activity;
    private final String contentType;
    private final String title;
    private final Uri shareFileUri;
    private final boolean isSingle;
    private final int requestCode;

    /**
     * Every builder field is copied here, so later builder calls do not change this instance.
     */
    private Share2(Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.title = builder.title;
        this.shareFileUri = builder.shareFileUri;
        this.isSingle = builder.isSingle;
        this.requestCode = builder.requestCode;
    }

    /**
     * Opens the chooser; its result comes back to the activity's onActivityResult.
     */
    public void shareBySystem() {
        Intent intent;
        // Multiple mode still sends only the one URI, wrapped in a one-item list, because
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM to be a list.
        if (isSingle) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(shareFileUri);
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(contentType);
        // Lets the receiving app read a content URI, such as one from FileUtil.getFileUri, without
        // holding file permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
    }

    /**
     * Each setter only stores its value and returns the builder so calls chain. Nothing is checked
     * until shareBySystem() runs.
     */
    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private String title;
        private Uri shareFileUri;
        private boolean isSingle = true;
        private int requestCode;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        /**
         * True sends the file with ACTION_SEND, false with ACTION_SEND_MULTIPLE.
         */
        public Builder setIsSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
