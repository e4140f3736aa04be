/*
 * Streams video from a Wi-Fi camera into PreviewManager. A background thread checks every 500 ms
 * whether a stream may start, then runs one stream at a time and blocks until that stream ends.
 * MoLink devices are read frame by frame from NativeLibs, decoded from JPEG and converted to I420.
 * Other devices play an RTSP URL through NativePlayer or any other URL through MjpegProvider.
 * Every decoded frame reaches onCallback and is then handed to PreviewManager on the Handler's
 * thread. Lifecycle calls set the pause and destroy flags that the loop reads, and stopPreview
 * ends the running stream so the loop can start a new one.
 */
package com.drasano.idepstech.wifi;

import android.content.Context;
import android.os.Handler;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.ffmpeg.OnYuvListener;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.MjpegProvider;
import com.wifiview.nativelibs.NativeLibs;

import jpegkit.JpegDecoder;

public class WifiCameraController implements ICameraController {
    private OnWifiCameraEventListener listener;
    /**
     * Reset before each stream and set by the first frame that follows; recording, photos,
     * rotation and scaling do nothing while it is false.
     */
    private boolean isPreviewing=false;
    private boolean isPause = false;
    private Thread playThread =null;
    private Context context;
    /**
     * Created without a Looper argument, so it binds to the thread that builds this controller,
     * and all frame handling runs on that thread.
     */
    private Handler handler=new Handler();
    private boolean isDestroy = false;
    /**
     * True while the loop thread is inside one stream attempt, so a second attempt cannot start.
     */
    private boolean isRequest=false;
    /**
     * Incremented for each non-MoLink attempt that returns nonzero and reset on activity pause.
     */
    private int reConnectCount = 0;
    /**
     * Loop condition of moLinkStream; clearing it from any thread ends the frame loop at its next
     * check.
     */
    private boolean isMoLinkStreaming =false;
    private boolean isMoLinkPreview =false;
    private boolean isSwitchCamera = false;
    /**
     * Set only while a posted frame runs on the handler thread; frames that arrive in that window
     * are dropped, not queued.
     */
    private boolean isHandleData = false;
    private NativeLibs moLinkLibs;


    /**
     * Registers this controller's listeners with the static players, so frames from either player
     * reach onCallback.
     */
    public WifiCameraController(Context context, OnWifiCameraEventListener listener){
        this.listener = listener;
        this.context = context;
        NativePlayer.setYuvListener(yuvListener);
        LocalJpegPlayer.setYuvListener(jpegYuvListener);
        moLinkLibs = new NativeLibs();
    }

    private OnYuvListener yuvListener=new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
            onCallback(yuvY,yuvU,yuvV,width,height);
        }
    };

    /**
     * The JPEG player's listener passes width and height first; both listeners reorder to
     * onCallback's argument order.
     */
    private com.drasano.jpeg.OnYuvListener jpegYuvListener = new com.drasano.jpeg.OnYuvListener() {
        @Override
        public void onYuv(int width, int height, byte[] yuvY, byte[] yuvU, byte[] yuvV) {
            onCallback(yuvY,yuvU,yuvV,width,height);
        }
    };

    private void onCallback(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height){
        if(isHandleData)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                isHandleData = true;


                // Fires onPreviewing once per stream, on the first frame after isPreviewing was
                // reset.
                if(listener!=null && !isPreviewing){
                    DDLog.w("start preview........");
                    isPreviewing=true;
                    listener.onPreviewing();
                }

                // While paused, frames still mark the preview as running but are not drawn.
                if(!isPause) {
                    PreviewManager.getInstance().onPreviewData(yuvY, yuvU, yuvV, width, height);
                    PreviewManager.getInstance().onResume();
                }

                isHandleData = false;
            }
        });
    }

    /**
     * The synchronized null check means only the first call creates the loop thread. playThread is
     * never reset, so later calls do nothing, even after the loop has exited on destroy.
     */
    @Override
    public synchronized void startPreview() {
        if(playThread==null) {
            NativePlayer.init(context,handler);
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroy) {
                        try {
                            DDLog.w("start preview...");
                            // The sleep comes before the check, so a resume waits up to about 500
                            // ms before a stream starts.
                            Thread.sleep(500);
                            // A new stream needs all of: not paused, not destroyed, no attempt in
                            // progress, no camera switch, a connected device, and Wi-Fi as the
                            // stored connection type.
                            if (!isPause && !isDestroy && !isRequest && !isSwitchCamera && GlobalState.isWifiDeviceConnected && SPHelper.getInstance().getConnectType()==GlobalState.TYPE_WIFI) {
                                DDLog.e("start play");
                                isRequest=true;
                                if(GlobalState.isMoLinkDevice){
                                    isPreviewing=false;

                                    // A pause while the library starts leaves the flag false,
                                    // so no stream runs on after the stop.
                                    isMoLinkStreaming=moLinkLibs.startPreview() && !isPause && !isDestroy;

                                    if(isMoLinkStreaming){
                                        if(listener!=null){
                                            listener.onPreviewStart();
                                        }
                                        // Blocks this thread until isMoLinkStreaming is cleared,
                                        // for example by stopPreview.
                                        moLinkStream();
                                    }

                                    // Called whether or not the library start succeeded, so every
                                    // start is matched by a stop.
                                    moLinkLibs.stopPreview();
                                    isPreviewing=false;

                                    PreviewManager.getInstance().clearView();
                                }
                                else if(GlobalState.wifiDeviceConfig!=null && !GlobalState.wifiDeviceConfig.isDeviceDetached && GlobalState.wifiDeviceConfig.streamUrl !=null){
                                    if(listener!=null){
                                        listener.onPreviewStart();
                                    }
                                    isPreviewing=false;

                                    int result;
                                    if(GlobalState.wifiDeviceConfig.streamUrl.startsWith("rtsp")){
                                        result = NativePlayer.startPlay(GlobalState.wifiDeviceConfig.streamUrl);
                                    }
                                    else {
                                        result = MjpegProvider.getInstance().request(GlobalState.wifiDeviceConfig.streamUrl);
                                    }
                                    DDLog.w("result:" + result);

                                    // When the play call returns, this attempt is over; a nonzero
                                    // result counts as one failed connection.
                                    if(result!=0){
                                        reConnectCount++;
                                    }

                                    // Clears the view so the last frame does not stay on screen
                                    // after the stream ends.
                                    PreviewManager.getInstance().clearView();
                                }

                                isRequest=false;
                                DDLog.e("stop play");
                            }
                        } catch (Exception e) {
                            // a failed attempt must not block the next one
                            isRequest=false;
                            DDLog.e("发生错误2:" + e.getMessage());
                        }
                    }
                }
            });
            playThread.start();
        }
    }

    /**
     * Runs on the loop thread. It pulls JPEG frames while isMoLinkStreaming holds, converts each
     * one to I420 and passes it to LocalJpegPlayer.
     */
    private void moLinkStream(){
        // The player is re-initialised on every stream start and gets a fresh listener, which
        // onSwitch replaces with jpegYuvListener.
        LocalJpegPlayer.destroy();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(new com.drasano.jpeg.OnYuvListener() {
            @Override
            public void onYuv(int width, int height, byte[] yuvY, byte[] yuvU, byte[] yuvV) {
                onCallback(yuvY,yuvU,yuvV,width,height);
            }
        });
        long frameCount=0;
        while (isMoLinkStreaming){
            try {
                // A null buffer means no frame is ready, and the loop polls again after 5 ms.
                byte[] frameBuffer = moLinkLibs.getOneFrameBuffer();
                if(frameBuffer!=null){
                    // skip the first few frames of the stream
                    if(++frameCount<=5){
                        continue;
                    }
                    try {
                        JpegDecoder decoder = new JpegDecoder(frameBuffer);
                        byte[] yuv=decoder.decodeToYuv();
                        decoder.release();
                        if(yuv!=null) {
                            int width = decoder.getWidth();
                            int height = decoder.getHeight();
                            int subsample = decoder.getSubsampling();
                            // I420 sizes: at 640x480, Y takes 307200 bytes and U and V take 76800
                            // each, a quarter of Y.
                            byte[] yuvY = new byte[width * height];
                            byte[] yuvU = new byte[width * height/4];
                            byte[] yuvV = new byte[width * height/4];
                            NativePlayer.yuv422ToI420(yuv, width, height, yuvY, yuvU,yuvV);
                            // Going through LocalJpegPlayer delivers the frame to whichever
                            // listener is set on it now, either the one above or jpegYuvListener
                            // after onSwitch.
                            LocalJpegPlayer.onYuvCallback(width, height, yuvY, yuvU, yuvV);
                            isMoLinkPreview = true;
                        }
                        else
                            DDLog.e("解码失败");
                    }
                    catch (Exception e){
                        DDLog.e("解码错误:"+e.getMessage());
                    }
                }
                else {
                    Thread.sleep(5);
                }

            }
            catch (Exception e){
                DDLog.w("接收流出错:"+e.getMessage());
            }
        }

        // Cleared when the stream ends, so isMoLinkPreview() reports false between streams.
        isMoLinkPreview=false;
    }

    /**
     * Asks both players to stop and ends the MoLink loop. The callback runs at once, without
     * waiting for the loop thread to leave its attempt.
     */
    @Override
    public void stopPreview(final OnPreviewCloseListener callback) {
        NativePlayer.stopPlay();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread so the caller does not wait for the close.
                MjpegProvider.getInstance().close();
            }
        }).start();

        stopRecording();
        if(this.listener!=null){
            this.listener.onPreviewStop();
        }
        isPreviewing = false;
        isMoLinkStreaming=false;
        if (callback!=null){
            callback.onClosed();
        }
    }

    public void stopMoLinkPreview(){
        isMoLinkStreaming=false;
    }

    public boolean isMoLinkPreview(){
        return isMoLinkPreview;
    }

    @Override
    public void switchAudio(boolean isOpen) {

    }

    @Override
    public void startRecording(OnRecordingStateListener callback) {
        // MoLink devices record at the MoLink stream size; other devices use the configured Wi-Fi
        // resolution.
        if(isPreviewing){
            if(GlobalState.isMoLinkDevice)
                PreviewManager.getInstance().startRecord(GlobalState.TYPE_WIFI,GlobalState.moLinkWifiDeviceConfig.streamWidth,GlobalState.moLinkWifiDeviceConfig.streamHeight,callback);
            else
                PreviewManager.getInstance().startRecord(GlobalState.TYPE_WIFI,GlobalState.wifiDeviceConfig.wifiResolutionWidth,GlobalState.wifiDeviceConfig.wifiResolutionHeight,callback);
        }
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void takePicture(OnTakePhotoStateListener callback) {
        if(isPreviewing){
            if(GlobalState.isMoLinkDevice)
                PreviewManager.getInstance().takePhoto(GlobalState.moLinkWifiDeviceConfig.streamWidth,GlobalState.moLinkWifiDeviceConfig.streamHeight,callback);
            else
                PreviewManager.getInstance().takePhoto(GlobalState.wifiDeviceConfig.wifiResolutionWidth,GlobalState.wifiDeviceConfig.wifiResolutionHeight,callback);
        }
    }

    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void rotateVideo() {
        DDLog.w("ispreview:"+isPreviewing);
        if(isPreviewing){
            PreviewManager.getInstance().rotate();
        }
    }

    @Override
    public void onActivityResume() {
        isPause=false;
        // Restarts streaming only through the loop's next check, since the loop thread already
        // exists after the first call.
        startPreview();
    }

    @Override
    public void onActivityPause() {
        // Set before stopPreview so the loop starts no new stream and frames stop being drawn,
        // while the current stream is torn down.
        isPause = true;
        reConnectCount = 0;
        stopPreview(null);
        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        // Stops the stream first; the loop then leaves its current attempt, sees isDestroy and
        // exits after at most one more sleep.
        stopPreview(null);
        isDestroy=true;
    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void setSwitchCamera(boolean is) {
        // While true, the loop starts no new stream, but a running stream keeps going.
        isSwitchCamera = is;
    }

    @Override
    public void onSwitch() {
        // Replaces the per-stream listener that moLinkStream installs with the controller's own
        // jpegYuvListener.
        LocalJpegPlayer.setYuvListener(jpegYuvListener);
    }

    @Override
    public void switchResolution() {

    }

    public void scaleToBig(Integer width){
        // Ignored until the first frame of the current stream has been shown.
        if(isPreviewing){
            PreviewManager.getInstance().scaleToBig(width);
        }
    }
    public void scaleToSmall(Integer width){
        if(isPreviewing){
            PreviewManager.getInstance().scaleToSmall(width);
        }
    }

    /**
     * onPreviewStart fires when a stream attempt begins (for MoLink, only after the library
     * starts), onPreviewing on that stream's first frame, and onPreviewStop from stopPreview.
     */
    public interface OnWifiCameraEventListener{
        void onPreviewing();

        void onPreviewStart();

        void onPreviewStop();

        void onReconnectFailed();
    }
}
