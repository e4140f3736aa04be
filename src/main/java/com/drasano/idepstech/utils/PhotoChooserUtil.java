/*
 * Gets one picture as a Bitmap, either from the camera app or from the album picker. Each take
 * method launches the other app with its own request code. The host activity must forward
 * onActivityResult and onRequestPermissionsResult here, where the request code picks the image URI
 * and decode turns it into the Bitmap the listener receives. The camera path depends on
 * cameraFile, which takePhotoForCamera sets before its result comes back.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.drasano.idepstech.BaseActivity;
import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.io.InputStream;

/**
 * Gets a picture from the camera app or from the album and hands it over as a Bitmap.
 */
public class PhotoChooserUtil {

    private static final int REQUEST_CODE_CAMERA = 1201;
    private static final int REQUEST_CODE_ALBUM = 1202;
    /**
     * Used only for the camera permission request. A grant makes onRequestPermissionsResult call
     * takePhotoForCamera again.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1203;

    private final BaseActivity activity;
    private final OnChooseListener listener;
    /**
     * Set by each camera launch and read when its result returns. A camera result that arrives
     * while it is still null yields no picture.
     */
    private File cameraFile;

    public PhotoChooserUtil(BaseActivity activity, OnChooseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Opens the camera app, writing into a temporary file. Asks for the camera permission first
     * when it is missing.
     */
    public void takePhotoForCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns without launching. The camera opens only once the grant reaches
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }
        try {
            File dir = activity.getExternalCacheDir();
            // The same file name is reused for every shot, so each new photo replaces the previous
            // one.
            cameraFile = new File(dir, "head_camera.jpg");
            // An empty file is made first: the content URI is only given for an existing file.
            if (cameraFile.exists()) {
                cameraFile.delete();
            }
            cameraFile.createNewFile();
            Uri uri = FileUtil.getFileUri(activity, "image/*", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // These flags let the camera app write into the URI and read from it.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            DDLog.e("camera not opened: " + e.getMessage());
        }
    }

    public void takePhotoForAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
        } catch (Exception e) {
            DDLog.e("album not opened: " + e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick reports nothing to the listener.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = null;
        if (requestCode == REQUEST_CODE_CAMERA && cameraFile != null) {
            // With EXTRA_OUTPUT set, the camera writes into the file rather than returning the
            // image in the intent, so the file is read instead.
            uri = Uri.fromFile(cameraFile);
        } else if (requestCode == REQUEST_CODE_ALBUM && data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            return;
        }
        Bitmap bitmap = decode(uri);
        if (bitmap != null) {
            listener.onChooseResult(bitmap);
        }
    }

    /**
     * Opens the camera once the camera permission has just been granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked, because the request asks for the camera permission
        // alone. An empty result array is ignored.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhotoForCamera();
        }
    }

    /**
     * Decodes the image at its full size. Any exception is logged and turned into null, which
     * onActivityResult drops without calling the listener.
     */
    private Bitmap decode(Uri uri) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            DDLog.e("picture not read: " + e.getMessage());
            return null;
        }
    }

    public interface OnChooseListener {
        void onChooseResult(Bitmap bitmap);
    }
}
