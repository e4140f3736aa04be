/*
 * Owns one UVC camera opened over a USB control block and turns its frames into byte arrays for an
 * OnUVCCameraListener. USBMonitor events arrive in deviceConnectListener: connect stores the
 * control block and schedules an open 2000 ms later, while detach cancels that, closes the camera
 * and clears the stored block and size. Opening and closing run as tasks on a one-thread executor
 * under lock, so a reopen destroys the previous camera before creating the next. Each open picks a
 * size from the camera's list, records it in GlobalState.usbDeviceConfig and previewSize, renders
 * into an offscreen surface and hands every frame to the listener's onFrame.
 */
package com.drasano.idepstech.usb;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * UVC Camera Controller
 */

public class UsbCameraManager {
    private final String TAG = "DDLog";

    private UVCCamera uvcCamera;
    private USBMonitor usbMonitor;
    private SurfaceTexture surfaceTexture;
    private Surface previewSurface;
    /**
     * Guards uvcCamera, the surfaces and usbMonitor between the executor thread and callers of
     * register, unRegister and activityOnDestroy.
     */
    private final Object lock = new Object();
    /**
     * Set during a successful open and reset by closeCamera.
     */
    private boolean isActive, isPreview;
    /**
     * Handle for the permitted device from the last onConnect; null before connect and after
     * detach, and every open returns early while it is null.
     */
    private USBMonitor.UsbControlBlock ctrlBlock;
    private Activity activity;
    // One thread at a time, so an open and a close run in the order they were queued
    private ExecutorService threadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private OnUVCCameraListener uvcCameraListener;
    /**
     * Copy of the size chosen by the last open; it is what onFrame reports and what the controller
     * compares against on resume. Cleared on detach.
     */
    private Size previewSize;//当前usb的分辨率

    /**
     * Bound to the creating thread's looper; used only to delay and cancel openCamRunnable.
     */
    private Handler handler = new Handler();

    public UsbCameraManager(Activity activity, OnUVCCameraListener uvcCameraListener) {
        this.activity = activity;
        this.uvcCameraListener = uvcCameraListener;
        usbMonitor = new USBMonitor(activity, deviceConnectListener);
    }

    public void activityOnStop() {
        Log.v(TAG, "onStop:");
        unRegister();
    }

    public void activityOnDestroy() {
        Log.v(TAG, "onDestroy:");
        // A pending delayed open is cancelled first so it cannot queue after the close; the close
        // itself runs later on the executor, while the monitor is destroyed right away under lock.
        handler.removeCallbacks(openCamRunnable);
        closeCamera();
        synchronized (lock) {
            if (usbMonitor != null) {
                usbMonitor.destroy();
                usbMonitor = null;
            }
        }
    }

    public UVCCamera getUVCCamera() {
        return uvcCamera;
    }

    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    private final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.v(TAG, "onAttach:");
            // With this flag set the device is not passed on, so no permission request is made and
            // only the dialog appears; the dialog is created once and not shown twice.
            if (GlobalState.isAndroid10TargetOver28) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (android10NotSupportDialog == null) {
                            android10NotSupportDialog = new Android10NotSupportDialog(activity);
                        }
                        if (!android10NotSupportDialog.isShowing()) {
                            android10NotSupportDialog.show();
                        }
                    }
                });
            } else {
                uvcCameraListener.onAttach(device);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.v(TAG, "onDettach:");
            // The delayed open is cancelled before the block is cleared; an open already queued on
            // the executor keeps the block it was given at call time.
            handler.removeCallbacks(openCamRunnable);
            closeCamera();
            ctrlBlock = null;
            previewSize = null;
            uvcCameraListener.onDetach();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v(TAG, "onConnect:");
            UsbCameraManager.this.ctrlBlock = ctrlBlock;
            uvcCameraListener.onConnect();
            // openCamRunnable reads ctrlBlock when it runs, and a detach within the 2000 ms
            // removes it and clears the block.
            handler.postDelayed(openCamRunnable, 2000);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:");

        }

        @Override
        public void onCancel(final UsbDevice device) {

        }
    };

    private Android10NotSupportDialog android10NotSupportDialog;

    private Runnable openCamRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the ctrlBlock field at run time, not when the runnable was posted.
            openCamera(ctrlBlock, null, null);
        }
    };

    public void register() {
        synchronized (lock) {
            if (usbMonitor != null) {
                usbMonitor.register();
            }
        }
    }

    public void unRegister() {
        synchronized (lock) {
            if (usbMonitor != null) {
                usbMonitor.unregister();
            }
        }
    }

    public void requestPermission(UsbDevice device) {
        // Does nothing when either the device or the monitor is null.
        if (device != null && usbMonitor != null)
            usbMonitor.requestPermission(device);
    }

    public boolean hasPermission(UsbDevice device) {
        boolean result = false;
        // Returns false when either the device or the monitor is missing.
        if (device != null && usbMonitor != null) {
            result = usbMonitor.hasPermission(device);
        }
        return result;
    }


    public Size getPreviewSize() {
        return previewSize;
    }

    private void initSurface() {
        // The previous texture and Surface are released first, so at most one offscreen pair
        // exists at a time.
        releaseSurface();
        surfaceTexture = new SurfaceTexture(199106);
        previewSurface = new Surface(surfaceTexture);
    }

    private void releaseSurface() {
        // Each release has its own try so a failure on the texture still lets the Surface be
        // released.
        try {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        } catch (Exception e) {

        }
        try {
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
        } catch (Exception e) {

        }
    }

    public interface OnUVCCameraListener {
        void onFrame(byte[] frameData, Size size);

        void onConnect();

        void onAttach(UsbDevice device);

        void onDetach();
    }

    public interface OnOpenCamListener {
        void onCloseCam();

        void onOpenCam();
    }

    public void openCamera(Size size, OnOpenCamListener camListener) {
        // Reopens with the block from the last connect; a size that is null or not in the camera's
        // list leads to the default size chosen below.
        openCamera(ctrlBlock, size, camListener);
    }

    private void openCamera(final USBMonitor.UsbControlBlock ctrlBlock, final Size size, final OnOpenCamListener camListener) {
        // With no block, the method returns before queuing anything, so camListener is not called
        // at all.
        if (ctrlBlock == null) {
            return;
        }
        DDLog.e("openCamera");
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        // onCloseCam runs on the executor thread, before the old camera is
                        // destroyed.
                        if (camListener != null) {
                            camListener.onCloseCam();
                        }
                        if (uvcCamera != null) {
                            DDLog.e("close camera1");
                            uvcCamera.destroy();
                            uvcCamera = null;
                        }
                        DDLog.e("open camera...");
                        if (ctrlBlock == null) return;
                        final UVCCamera camera = new UVCCamera();
                        camera.open(ctrlBlock);
                        Log.i(TAG, "supportedSize:" + camera.getSupportedSize());
                        List<Size> list = camera.getSupportedSizeList();
                        if (list == null || list.isEmpty()) {
                            // A camera with no sizes is let go, or it would stay claimed
                            camera.destroy();
                            return;
                        }

                        // sizeFrom becomes 2 only when the requested size is in the camera's list
                        // and a config already exists; then the config's current size is kept. In
                        // every other case, including a null size, the config is rebuilt from the
                        // list and its first size taken.
                        int sizeFrom = 0;//0:默认值，1：初始化，2：手动选择
                        boolean inPreviewListContainSize = false;
                        for (Size s : list) {
                            if (s.equal(size)) {
                                inPreviewListContainSize = true;
                                break;
                            }
                        }
                        if (inPreviewListContainSize && size != null && GlobalState.usbDeviceConfig != null) {
                            sizeFrom = 2;
                        }

                        if (sizeFrom != 2) {//则为默认参数
                            GlobalState.usbDeviceConfig = new UsbDeviceConfig(list);
                            GlobalState.usbDeviceConfig.setCurSize(GlobalState.usbDeviceConfig.getFirstSize());
                            // For the isEutto flavor a 1280x720 MJPEG entry replaces the first
                            // size; if several match, the last one in the list wins.
                            if (FlavorUtils.isEutto()) {
                                for (Size p : GlobalState.usbDeviceConfig.getSupportSizes()) {
                                    if (p.width == 1280 && p.height == 720 && p.type == GlobalState.FORMAT_MJPEG) {
                                        GlobalState.usbDeviceConfig.setCurSize(p);
                                    }
                                }
                            }
                        }

                        try {
                            // A failed clone leaves previewSize at its previous value.
                            previewSize = GlobalState.usbDeviceConfig.getCurSize().clone();
                        } catch (Exception e) {

                        }

                        //设置预览宽高
                        try {
                            DDLog.e("set preview size ");
                            camera.setPreviewSize(GlobalState.usbDeviceConfig.getCurSize().width, GlobalState.usbDeviceConfig.getCurSize().height, GlobalState.usbDeviceConfig.getCurSize().getStreamType());
                        } catch (final IllegalArgumentException e) {
                            try {
                                //不支持所选分辨率时，回退到640x480
                                camera.setPreviewSize(640, 480, 0);
                            } catch (final IllegalArgumentException e1) {
                                // If even 640x480 is refused, the camera is destroyed and
                                // uvcCamera stays null.
                                camera.destroy();
                                return;
                            }
                        }
                        // Frames are drawn into an offscreen SurfaceTexture tied to no view; only
                        // the frame callback carries image data out.
                        initSurface();
                        if (previewSurface != null) {
                            isActive = true;
                            camera.setPreviewDisplay(previewSurface);
                            // A one-element array lets the callback change the flag, since an
                            // anonymous class can only capture effectively final locals; onOpenCam
                            // therefore fires on the first frame only.
                            final boolean[] isStream = {false};
                            final IFrameCallback frameCallback = new IFrameCallback() {
                                @Override
                                public void onFrame(ByteBuffer frame) {
                                    if (!isStream[0]) {
                                        isStream[0] = true;
                                        if (camListener != null) {
                                            camListener.onOpenCam();
                                        }
                                    }
                                    // The array is sized to the buffer's whole capacity, and a new
                                    // one is allocated per frame and handed to the listener.
                                    int len = frame.capacity();
                                    byte[] data = new byte[len];
                                    frame.get(data);
                                    uvcCameraListener.onFrame(data, previewSize);
                                }
                            };
                            camera.setFrameCallback(frameCallback, 4);
                            DDLog.e("start preview");
                            camera.startPreview();
                            isPreview = true;
                        }
                        synchronized (lock) {
                            // The new camera is stored only at the end of the open, so
                            // getUVCCamera returns null while an open is in progress.
                            uvcCamera = camera;
                        }
                    } catch (Exception e) {
                        // Any failure is only logged; a failure after the old camera was destroyed
                        // leaves uvcCamera null.
                        DDLog.e("打开报错:" + e.getMessage());
                    }
                }
            }
        });

    }

    public void closeCamera() {
        // The close is asynchronous, so getUVCCamera can still return the old camera right after
        // this call. The surface goes with the camera, on the same thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DDLog.e("close camera");
                    if (uvcCamera != null) {
                        DDLog.e("close camera1");
                        uvcCamera.destroy();
                        uvcCamera = null;
                    }
                    DDLog.e("destroy camera");
                    isActive = isPreview = false;
                    releaseSurface();
                }
            }
        });
    }
}
