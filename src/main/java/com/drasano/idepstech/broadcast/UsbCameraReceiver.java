/*
 * Keeps one process-wide USB camera, opens a UVC camera for it on a worker thread, and passes
 * frames and state changes on to registered listeners. The USBMonitor callbacks set up in initUsb
 * store or clear a control block on CameraThread and then notify the shared lock. updateSize and
 * the no-frame timeout notify the same lock. On each wake-up the thread either destroys the
 * camera, applies a pending preview size, or reopens the camera, so every camera operation runs on
 * that one thread while it holds lock. State changes reach listeners on the main looper, while
 * frames reach them on the thread that delivers onFrame.
 */
package com.drasano.idepstech.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB广播接收者
 */

public class UsbCameraReceiver implements OnUsbCameraListener {
    /*---单例---*/
    private static volatile UsbCameraReceiver instance;
    /**
     * Created with the instance and started in the constructor, so the camera thread is already
     * waiting on lock before initUsb registers for device events.
     */
    private CameraThread cameraThread = new CameraThread();
    /**
     * Main-looper handler that posts listener state notifications and runs the reconnect timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    //超时时间
    private final int TIMEOUT = 5000;
    /*是否开启相机线程*/
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /*是否更新分辨率*/
    private AtomicBoolean isUpdateSize = new AtomicBoolean(false);
    //更新的Size
    private Size updateSize;
    //usb设备名字
    private String usbName;
    /*USB*/
    private USBMonitor usbMonitor;
    /**
     * Monitor shared by the USB callbacks, updateSize, the timeout and the camera thread. The
     * thread holds it for its whole loop and only releases it inside wait(), so other threads
     * block on it until the thread is waiting again.
     */
    private Object lock = new Object();
    /**
     * A copy-on-write set lets listeners be added or removed while onStateChanged or
     * onFrameCallback iterates over it, without a concurrent-modification error.
     */
    private Set<OnUsbCameraListener> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Written in onStateChanged under the instance monitor, but read without locking by getState
     * and addUsbCallback, hence volatile.
     */
    private volatile UsbState state = UsbState.STATE_NONE;

    /**
     * Double-checked locking: the outer check skips synchronization once the instance exists, and
     * the inner check stops two racing callers from each building an instance and each starting a
     * camera thread.
     */
    public static UsbCameraReceiver getInstance() {
        if (instance == null) {
            synchronized (UsbCameraReceiver.class) {
                if (instance == null) {
                    instance = new UsbCameraReceiver();
                    return instance;
                }
            }
        }
        return instance;
    }

    private UsbCameraReceiver() {
        cameraThread.start();
    }

    /**
     * Builds the USBMonitor with the device callbacks and registers it; nothing reaches the camera
     * thread until this has run with a context.
     */
    public void initUsb(Context ctx) {
        usbMonitor = new USBMonitor(ctx, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                DDLog.e("USB ATTACH");
                // On attach, state becomes ATTACHED, the product name is kept for saveModel, and
                // permission is requested. If getProductName throws, usbName keeps its previous
                // value.
                if (device != null) {
                    onStateChanged(UsbState.STATE_ATTACHED);
                    DDLog.e("USB request permission");
                    try {
                        usbName = device.getProductName();
                    } catch (Exception e) {
                    }
                    usbMonitor.requestPermission(device);
                }
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                onStateChanged(UsbState.STATE_CONNECTED);
                // Hands the block to the camera thread and wakes it; with no pending size update,
                // the thread takes the reopen branch and starts a fresh camera on this block.
                synchronized (lock) {
                    cameraThread.setCtrlBlock(ctrlBlock);
                    lock.notify();
                }

            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                // Disconnect only changes state; the camera is torn down when detach clears the
                // control block.
                onStateChanged(UsbState.STATE_DISCONNECT);
            }

            @Override
            public void onDettach(UsbDevice device) {
                onStateChanged(UsbState.STATE_DETACHED);
                // The camera thread wakes, sees the null block and destroys the camera.
                synchronized (lock) {
                    cameraThread.setCtrlBlock(null);
                    lock.notify();
                }

            }

            @Override
            public void onCancel(UsbDevice device) {
            }
        });
        usbMonitor.register();
    }

    /**
     * Stores the size, raises the flag and wakes the thread. The size is applied only if a camera
     * is open. Otherwise the wake-up falls into the reopen branch and the flag stays set for a
     * later wake-up.
     */
    public void updateSize(Size updateSize) {
        synchronized (lock) {
            this.updateSize = updateSize;
            isUpdateSize.set(true);
            lock.notify();
        }
    }

    /**
     * 设置成功后需要保存数据到本地
     */
    private void saveModel(List<Size> supportedSizeList) {
        // Builds one line per device. For example, usbName "Cam" with sizes 640x480 and 1280x720
        // gives Cam {"640,480";"1280,720";}. Nothing is written if the name or list is null, and
        // any exception is swallowed.
        try {
            if (usbName != null && supportedSizeList != null) {
                //保存配置到本地
                StringBuilder stringBuilder=new StringBuilder();
                stringBuilder.append(usbName+" {");
                for (Size size :supportedSizeList){
                    stringBuilder.append("\""+size.width+","+size.height+"\";");
                }
                stringBuilder.append("}");
                SPHelper.getInstance().setDeviceModel(stringBuilder.toString());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A new listener is told the current state at once, on the caller's thread, so it does not
     * wait for the next transition. A listener already present is neither added again nor
     * re-notified.
     */
    public void addUsbCallback(OnUsbCameraListener listener) {
        //不重复添加不包含的才加入
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
            listener.onStateChanged(state);

        }
    }

    public void removeCallback(OnUsbCameraListener listener) {
        if (callbacks.contains(listener)) {
            callbacks.remove(listener);
        }
    }

    /**
     * Synchronized on the instance, and a repeat of the current state is dropped. So the
     * PREVIEWING call made on every frame posts only once per transition. Each runnable captures
     * usbState, so it delivers the state it was posted for even if state has changed since.
     */
    @Override
    public synchronized void onStateChanged(final UsbState usbState) {
        if (state == usbState) {
            return;
        }
        state = usbState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUsbCameraListener listener : callbacks) {
                    listener.onStateChanged(usbState);
                }
            }
        });
    }

    /**
     * Frames go to each listener synchronously on the calling thread, and all listeners receive
     * the same array.
     */
    @Override
    public void onFrameCallback(byte[] image, final boolean justJpeg, int w, int h) {
        for (OnUsbCameraListener listener : callbacks) {
            listener.onFrameCallback(image, justJpeg, w, h);
        }
    }

    public UsbState getState() {
        return state;
    }

    /**
     * NONE is the initial value. The USB callbacks move state through ATTACHED, CONNECTED,
     * DISCONNECT and DETACHED, and the first frame sets PREVIEWING.
     */
    public enum UsbState {

        // UVCCamera状态
        STATE_NONE,
        STATE_ATTACHED,
        STATE_CONNECTED,
        STATE_PREVIEWING,
        STATE_DISCONNECT,
        STATE_DETACHED

    }


    /*摄像头线程*/
    public class CameraThread extends Thread {
        /**
         * Written by the USB callbacks and read by run, both while holding lock; null means no
         * usable device.
         */
        private USBMonitor.UsbControlBlock ctrlBlock;

        public void setCtrlBlock(USBMonitor.UsbControlBlock ctrlBlock) {
            this.ctrlBlock = ctrlBlock;
        }

        @Override
        public void run() {
            // Holds lock for the entire loop, so setCtrlBlock, updateSize and the timeout can only
            // take effect while this thread is inside wait().
            synchronized (lock) {
                //初始化相机
                isRunning.set(true);
                isUpdateSize.set(false);
                UVCCamera camera = null;

                // One preview surface is made once and reused by every camera this thread opens.
                Surface surface = new Surface(new SurfaceTexture(199106));
                while (isRunning.get()) {
                    try {
                        lock.wait();
                        // After waking, the thread sleeps 200 ms while still holding lock, so
                        // other threads' changes wait until the next wait().
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // With no control block (detached), nothing can be opened and the current
                        // camera is destroyed.
                        if (ctrlBlock == null) {
                            if (camera != null) {
                                camera.destroy();
                                camera = null;
                            }
                            continue;
                        }
                        //检测是否更新分辨率
                        if (camera != null && isUpdateSize.get()) {
                            // The flag is cleared before the size check, so a null size, or one
                            // equal to the current size, is simply consumed.
                            isUpdateSize.set(false);
                            if (updateSize != null && !updateSize.equal(GlobalState.usbDeviceConfig.getCurSize())) {
                                camera.stopPreview();//停止预览
                                //设置当前分辨率
                                DDLog.e("设置预览的surface ："+surface);
                                camera.setPreviewDisplay(surface);
                                GlobalState.usbDeviceConfig.setCurSize(updateSize);
                                // The MJPEG flag and dimensions are captured as finals for the
                                // frame callback, so frames always report the configuration in
                                // force when the callback was set.
                                final boolean justJpeg = GlobalState.usbDeviceConfig.getCurSize().type == GlobalState.FORMAT_MJPEG;
                                //更新码流类型的宽度
                                final int previewWidth = GlobalState.usbDeviceConfig.getCurSize().width;
                                final int previewHeight = GlobalState.usbDeviceConfig.getCurSize().height;
                                DDLog.e("设置预览的size:"+GlobalState.usbDeviceConfig.getCurSize().toString());
                                camera.setPreviewSize(GlobalState.usbDeviceConfig.getCurSize().width,
                                        GlobalState.usbDeviceConfig.getCurSize().height, GlobalState.usbDeviceConfig.getCurSize().getStreamType());
                                DDLog.e("更新设置预览的回调");

                                // Arms a TIMEOUT (5000 ms) watchdog that the first frame cancels.
                                // If no frame arrives, reConnectRunnable wakes the thread; since
                                // the update flag is already clear, it takes the reopen branch.
                                handler.postDelayed(reConnectRunnable,TIMEOUT);
                                //设置预览回调
                                camera.setFrameCallback(new IFrameCallback() {
                                    @Override
                                    public void onFrame(ByteBuffer frame) {
                                        // Copies the buffer's full capacity into a new array for
                                        // every frame.
                                        final byte[] image = new byte[frame.capacity()];
                                        frame.get(image);
                                        //回调
                                        onFrameCallback(image, justJpeg, previewWidth, previewHeight);
                                        onStateChanged(UsbState.STATE_PREVIEWING);
                                        handler.removeCallbacks(reConnectRunnable);
                                    }
                                }, 4);
                                DDLog.e("更新分辨率开始预览");
                                //开始预览
                                camera.startPreview();
                            }
                        }
                        //切换相机
                        else {
                            // Reached when no camera is open or no size update is pending. So a
                            // wake-up from onConnect, the timeout, or an update with no camera
                            // open destroys any current camera and opens a new one.
                            if (camera != null) {
                                DDLog.e("销毁镜头");
                                camera.destroy();
                                camera = null;
                            }
                            if (ctrlBlock == null) {
                                DDLog.e("ctrl block为空");
                                continue;
                            }
                            //开启相机
                            DDLog.e("开启镜头");
                            camera = new UVCCamera();
                            camera.open(ctrlBlock);
                            DDLog.i("支持的分辨率:" + camera.getSupportedSize());
                            List<Size> supportedSizeList = camera.getSupportedSizeList();
                            // With no size list, the opened camera stays open without preview
                            // until the next wake-up destroys it.
                            if (supportedSizeList == null) {
                                DDLog.e("镜头的size为空");
                                continue;
                            }
                            saveModel(supportedSizeList);
                            //配置
                            DDLog.e("更新配置");
                            // The global config is rebuilt from this camera's sizes and starts on
                            // the first size, so sizes chosen for an earlier camera are discarded.
                            GlobalState.usbDeviceConfig = new UsbDeviceConfig(supportedSizeList);
                            GlobalState.usbDeviceConfig.setCurSize( GlobalState.usbDeviceConfig.getFirstSize());

                            DDLog.e("设置预览的size:"+GlobalState.usbDeviceConfig.getCurSize().toString());
                            //默认设置第一项
                            camera.setPreviewSize(GlobalState.usbDeviceConfig.getCurSize().width,
                                    GlobalState.usbDeviceConfig.getCurSize().height, GlobalState.usbDeviceConfig.getCurSize().getStreamType());
                            //设置预览surface
                            DDLog.e("设置预览的surface ："+surface);
                            camera.setPreviewDisplay(surface);
                            DDLog.e("设置预览的回调");

                            final boolean justJpeg = GlobalState.usbDeviceConfig.getCurSize().type == GlobalState.FORMAT_MJPEG;
                            //更新码流类型的宽度
                            final int previewWidth = GlobalState.usbDeviceConfig.getCurSize().width;
                            final int previewHeight = GlobalState.usbDeviceConfig.getCurSize().height;


                            handler.postDelayed(reConnectRunnable,TIMEOUT);
                            /**设置预览回调**/
                            camera.setFrameCallback(new IFrameCallback() {
                                @Override
                                public void onFrame(ByteBuffer frame) {
                                    final byte[] image = new byte[frame.capacity()];
                                    frame.get(image);
                                    //回调
                                    onFrameCallback(image, justJpeg, previewWidth, previewHeight);


                                    onStateChanged(UsbState.STATE_PREVIEWING);
                                    handler.removeCallbacks(reConnectRunnable);
                                }
                            }, 4);
                            DDLog.e("开始预览");
                            //开始预览
                            camera.startPreview();
                        }
                    } catch (Exception e) {
                        // Any failure is only logged, and the loop returns to wait() with the
                        // camera as far as it got configured.
                        DDLog.e("打开镜头出错:" + e.getMessage());
                    }
                }
            }
        }
        // 超时未收到帧时唤醒相机线程
        private Runnable reConnectRunnable =new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and blocks there until the camera thread releases lock
                // in wait().
                synchronized (lock) {
                    lock.notify();
                }
            }
        };
    }

}
