/*
 * Singleton that takes each decoded YUV frame, draws it on a GL view, and on request turns one
 * frame into a saved JPEG or feeds frames to a recorder. setGlSurfaceView must run first, because
 * it supplies the Context, the shutter sound player and the touch handling that later calls use.
 * takePhoto only raises a flag; the next frame given to onPreviewData starts a background thread
 * that converts, scales and saves the picture. startRecord prepares a RecordManager and sets
 * isRecord, after which frames are handed to it until stopRecord or onRecordError clears the flag.
 */
package com.drasano.idepstech;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrelin.baselib.SoundPoolPlayer;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.MagicTouchListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;

public class PreviewManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile PreviewManager instance = null;

    private PreviewManager() {

    }

    public static PreviewManager getInstance() {

        if (instance == null) {
            synchronized (PreviewManager.class) {
                // Second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null)
                    instance = new PreviewManager();
            }
        }

        return instance;
    }

    private Context context;

    private JfGLSurfaceView glSurfaceView;

    /**
     * Zoom factor kept across views, where 1 means no zoom; zooming in caps it at 2.6 and zooming
     * out floors it at 1.
     */
    private double scaleLevel = 1f;

    private int rotateDegree = 0;

    private boolean isRecord = false;

    /**
     * Volatile because takePhoto sets it on the caller's thread while onPreviewData reads and
     * clears it on the frame thread.
     */
    private volatile boolean isPhotoRequested = false;

    private boolean isHandleData = false;

    /**
     * True from the frame that starts a capture until its save thread finishes, on success or
     * error.
     */
    private boolean isTakingPhoto = false;

    private String videoPath;

    /**
     * Last record time seen from the recorder, so the free-memory check runs only when that value
     * changes.
     */
    private int recordTime = 0;

    private RecordManager recordManager;

    private OnTakePhotoStateListener takePhotoStateListener;

    private SoundPoolPlayer soundPoolPlayer;

    private String photoPath;

    /**
     * Size the saved photo is scaled to when it differs from the frame size.
     */
    private int photoWidth;

    private int photoHeight;

    private OnPreviewListener previewListener;

    public void setGlSurfaceView(JfGLSurfaceView glSurfaceView) {

        this.glSurfaceView = glSurfaceView;
        // A new camera screen's view shows the kept rotation and zoom.
        glSurfaceView.setRotate(rotateDegree);
        glSurfaceView.setScale((float) scaleLevel);

        this.context = glSurfaceView.getContext();

        this.soundPoolPlayer = new SoundPoolPlayer(context);

        this.glSurfaceView.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onTouchScale(int scalePercent) {
                DDLog.i("scalePercent:" + scalePercent);
                // Positive percents zoom in; zero or negative go to scaleToSmall, which adds the
                // negative percent.
                if (scalePercent > 0) {
                    scaleToBig(scalePercent);
                } else {
                    scaleToSmall(scalePercent);
                }
            }

            @Override
            public void onSingleClicked() {
                if (previewListener != null)
                    previewListener.onSingleTouched();
            }
        }));
    }

    /**
     * Called for every decoded frame. It publishes the stream size, draws the frame, then may
     * start a photo capture and feed the recorder, in that order.
     */
    public void onPreviewData(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height) {

        DDLog.e("width:" + width + ",height:" + height);

        if (GlobalState.moLinkWifiDeviceConfig != null) {

            // resolutions and fakeResolutions are parallel lists of "W*H" strings; the frame size
            // is looked up in the first and the entry at the same index is published. For example,
            // if resolutions[1] is "1280*720" and fakeResolutions[1] is "1920*1080", a 1280x720
            // frame publishes 1920x1080. With no match the previous stream size stays, and a
            // malformed entry throws NumberFormatException out of this method.
            if (GlobalState.moLinkWifiDeviceConfig.fakeResolutions != null) {


                for (int i = 0; i < GlobalState.moLinkWifiDeviceConfig.resolutions.size(); i++) {

                    String resolution = GlobalState.moLinkWifiDeviceConfig.resolutions.get(i);

                    // split takes a regex, so the star must be escaped.
                    String[] wh = resolution.split("\\*");
                    int w = Integer.valueOf(wh[0]);
                    int h = Integer.valueOf(wh[1]);
                    if (w == width && h == height) {
                        String fakeResolution = GlobalState.moLinkWifiDeviceConfig.fakeResolutions.get(i);

                        String[] fakeWH = fakeResolution.split("\\*");
                        int fakeW = Integer.valueOf(fakeWH[0]);
                        int fakeH = Integer.valueOf(fakeWH[1]);

                        GlobalState.moLinkWifiDeviceConfig.streamWidth = fakeW;

                        GlobalState.moLinkWifiDeviceConfig.streamHeight = fakeH;
                        break;
                    }

                }
            }
            else
            {
                GlobalState.moLinkWifiDeviceConfig.streamWidth = width;

                GlobalState.moLinkWifiDeviceConfig.streamHeight = height;
            }
        }

        if (glSurfaceView != null) {
            // Drawing comes before the photo and record checks, so the view updates even when this
            // method returns early.
            glSurfaceView.setYUVData(width, height, yuvY, yuvU, yuvV);
        }

        if (isHandleData) return;


        if (isPhotoRequested) {

            // Cleared here before the worker starts, so only this frame is captured and a later
            // takePhoto can ask again.
            isPhotoRequested = false;
            isTakingPhoto = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        DDLog.w("开始拍照");
                        //生成 ARGB_8888 的原始bitmap
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        // The three planes are merged into one I420 buffer, the layout the native
                        // converter fills the bitmap from.
                        byte[] yuv420 = YuvTransformer.yuv420To(yuvY, yuvU, yuvV, width, height, GlobalState.YUV_FORMAT.YUV420);
                        long time = System.currentTimeMillis();
                        NativePlayer.i420ToBitmap(yuv420, width, height, bitmap);
                        DDLog.w("拍照耗时：" + (System.currentTimeMillis() - time));

                        if (width != photoWidth || height != photoHeight) {
                            // Filter false picks nearest pixels rather than bilinear smoothing.
                            bitmap = Bitmap.createScaledBitmap(bitmap, photoWidth, photoHeight, false);
                        }


                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        // Each photo is named by the current time under the picture directory.
                        photoPath = FileManager.getInstance().getPictureDir() + File.separator + FormatUtil.formatCurTime() + ".jpg";

                        boolean result = FileManager.getInstance().saveBmp2Gallery(context, bitmap, photoPath);

                        takePhotoStateListener.onTakePhoto(result);

                    } catch (Exception e) {

                        // Any failure in conversion or saving is reported with the exception
                        // message, which may be null.
                        takePhotoStateListener.onError(e.getMessage());
                    }


                    // Reached after success and after error alike, so isTakePhoto never stays true
                    // after a finished attempt.
                    isTakingPhoto = false;
                }
            }).start();


        }

        if (isRecord) {
            if (recordManager != null) {
                if (recordManager.getRecordTime() != recordTime) {

                    if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
                        // Low memory stops recording only once the previous time is at least 2;
                        // before that, recording goes on. With a previous time of 2 and the
                        // recorder now at 3, a short memory check stops the recording.
                        if (recordTime >= 2) {
                            stopRecord();
                            recordManager.recordError(context.getString(R.string.txt_full_memory));
                            // Returning skips adding this frame to the stopped recording.
                            return;
                        }
                    }

                    recordTime = recordManager.getRecordTime();

                }

                recordManager.addYuvData(yuvY, yuvU, yuvV, width, height);
            }
        }
    }


    /**
     * Checks memory first, resets the time counter and reuses one RecordManager across recordings.
     * isRecord is set only after the recorder starts; a ColorFormatNotSupportException is logged
     * only.
     */
    public void startRecord(int type, int width, int height, OnRecordingStateListener listener) {

        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            listener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        try {
            DDLog.w("开始录像");

            recordTime = 0;

            videoPath = FileManager.getInstance().getVideoDir() + File.separator + FormatUtil.formatCurTime() + ".mp4";

            if (recordManager == null)
                recordManager = new RecordManager();
            recordManager.setType(type);
            recordManager.startRecord(videoPath, width, height, listener);

            isRecord = true;
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            if (e instanceof ResolutionNotSupportException) {
                listener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else if (e instanceof ColorFormatNotSupportException) {

            } else
                listener.onError(e.getMessage());
        }
    }

    public void stopRecord() {

        // The flag is cleared before endRecord so onPreviewData stops feeding frames to the
        // recorder.
        if (isRecord) {
            if (recordManager != null) {
                isRecord = false;
                recordManager.endRecord();
            }
        }
    }

    public void onRecordEnd() {
        // Saves the path built by the most recent startRecord.
        FileManager.getInstance().saveVideoToGallery(context, videoPath);
    }

    public void takePhoto(int photoWidth, int photoHeight, OnTakePhotoStateListener takePhotoStateListener) {

        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            takePhotoStateListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;

        }

        // The size is stored even when a request is pending, so the pending capture uses the
        // latest size.
        this.photoWidth = photoWidth;

        this.photoHeight = photoHeight;

        // A repeat request while one is pending returns here, with no onStart, no sound and its
        // listener unused.
        if (isPhotoRequested) return;


        // The listener is set before the flag the frame thread acts on.
        this.takePhotoStateListener = takePhotoStateListener;

        isPhotoRequested = true;

        takePhotoStateListener.onStart();

        // Needs the player created in setGlSurfaceView.
        soundPoolPlayer.play();
    }

    public boolean isTakePhoto() {

        return isTakingPhoto;
    }

    public void rotate() {
        if (glSurfaceView != null) {
            // Cycles 0, 90, 180, 270 and back to 0.
            if (rotateDegree < 270)
                rotateDegree += 90;
            else
                rotateDegree = 0;
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    public void rotate(short angle) {

        if (glSurfaceView != null) {
            // Sets the view only; rotateDegree is untouched, so rotate() and a new view carry on
            // from the kept value.
            glSurfaceView.setRotate(angle);
        }
    }

    public int getRecordTime() {

        if (isRecord)
            if (recordManager != null)
                return recordManager.getRecordTime();

        // Gives 0 whenever no recording is active.
        return 0;
    }

    public void onRecordError() {
        // Clears the flag without endRecord, so frames stop being fed.
        isRecord = false;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void scaleToBig(Integer percent) {
        if (glSurfaceView != null) {
            // Null is a fixed 0.4 step; otherwise percent is taken as hundredths, so 1.0 plus 30
            // gives 1.3.
            if (percent == null)
                scaleLevel += 0.4;

            else
                scaleLevel += (double) percent / 100;

            if (scaleLevel >= 2.6) scaleLevel = 2.6;

            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void scaleToSmall(Integer percent) {

        if (glSurfaceView != null) {

            // Null steps down 0.4; otherwise the pinch's zero or negative percent is added, so 1.3
            // plus -50 gives 0.8, then floored to 1.
            if (percent == null)
                scaleLevel -= 0.4;
            else
                scaleLevel += (double) percent / 100;

            if (scaleLevel <= 1) scaleLevel = 1f;

            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void onPause() {

        if (glSurfaceView != null) {

            glSurfaceView.pause();
        }
    }

    public void onResume() {

        if (glSurfaceView != null) {

            glSurfaceView.resume();
        }
    }

    public void clearView() {
        if (glSurfaceView != null) {

            glSurfaceView.setBlackBackground();
        }
    }

    public void onRelease() {
        // Only the sound player is released here.
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
    }


    /**
     *
     * 单击事件的回调
     */
    public interface OnPreviewListener {
        void onSingleTouched();
    }

    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }
}
