/*
 * Sends configuration commands to the camera through NativeLibs and turns its resolution reply
 * into a sorted, de-duplicated list of "W*H" strings. Each public command except setFakeResolution
 * runs on the shared EXECUTER pool and reports back on that pool thread, not on the caller's
 * thread. Resolution state is shared through GlobalState.moLinkWifiDeviceConfig: check010Custom
 * may rewrite the parsed list and fill fakeResolutions, whose entries line up by index with
 * resolutions, so a displayed name maps onto a real size. startKeyButtonStateThread polls remote
 * key codes every 500 ms and fills resolutions while it is still null, passing key events to the
 * single static keyButtonListener.
 */
package com.drasano.idepstech.wifi;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.utils.DDLog;
import com.wifiview.nativelibs.NativeLibs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MoLinkController {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    private static final int KEEP_ALIVE_TIME = 10;
    /**
     * With an unbounded LinkedBlockingQueue the offer never fails, so ThreadPoolExecutor never
     * grows past the 3 core threads. The polling loop from startKeyButtonStateThread holds one of
     * them for as long as it runs, and all other commands queue behind the remaining two.
     */
    protected static final ThreadPoolExecutor EXECUTER = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Both callbacks are invoked on an EXECUTER pool thread, so a listener that touches UI must
     * switch threads itself.
     */
    public interface GetResolutionListener{
        void onGetResolutions(ArrayList<String> resolutions);
        void onRequestFailed();
    }

    /**
     * 获取分辨率
     * @param listener
     */
    public static void getResolution(final GetResolutionListener listener) {
        // The fetched list goes only to the listener and is not stored in GlobalState. After
        // reporting, the current global config is pushed to keyButtonListener, so it is refreshed
        // after every fetch, whether the fetch succeeded or failed.
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                DDLog.e("Get resolution...");
                // Blocking native request whose raw reply is decoded by parseSupportResolutions; a
                // null or empty reply ends in onRequestFailed.
                byte[] data = NativeLibs.nativeCmdGetResolution("192.168.10.123");
                ArrayList<String> arraySupportResolution = parseSupportResolutions(data);
                if (arraySupportResolution != null)
                    listener.onGetResolutions(arraySupportResolution);
                else
                    listener.onRequestFailed();

                if (keyButtonListener != null){
                    keyButtonListener.onGetConfig(GlobalState.moLinkWifiDeviceConfig);
                }
            }
        });
    }

    /**
     * Byte 0 is the entry count and entry i starts at offset 5*i: width low byte at 5i+1 and high
     * byte at 5i+2, height low byte at 5i+3 and high byte at 5i+4. Example: {1, 0x80, 0x02, 0xE0,
     * 0x01, 0} gives width 128 + (2 << 8) = 640 and height 224 + 256 = 480, so "640*480". The
     * method returns null for null or empty data and when no entry survives the parse.
     */
    public static ArrayList<String> parseSupportResolutions(byte[] data){
        ArrayList<String> arraySupportResolution = null;
        if (data != null && data.length > 0) {
            byte count = data[0];
            arraySupportResolution = new ArrayList<>();
            List<int[]> temps = new ArrayList<int[]>();

            for (int i = 0; i < count; i++) {
                int index = i * 5;
                // Entry i is read only while the array is longer than 5*i + 5 bytes. A reply that
                // ends early therefore yields fewer entries than the count claims.
                if (index + 5 >= data.length)
                    break;

                // The low byte goes through byteToInt so that values 128..255 stay positive, and
                // the high byte is shifted into bits 8 and up.
                int width = byteToInt(data[index + 1]) + (data[index + 2] << 8);
                int height = byteToInt(data[index + 3]) + (data[index + 4] << 8);

                temps.add(new int[]{width, height});
            }
            DDLog.w("=============================");

            // Sorts ascending by width, then by height. The exact-order matching in check010Custom
            // depends on this order.
            Collections.sort(temps, new Comparator<int[]>() {
                @Override
                public int compare(int[] o1, int[] o2) {
                    if ((o1[0] - o2[0]) == 0)
                        return o1[1] - o2[1];
                    else
                        return o1[0] - o2[0];
                }
            });

            // 去除重复的分辨率
            for (int i = 0; i < temps.size(); i++) {
                // Because the list is sorted, equal sizes are adjacent, and the contains check
                // keeps only the first of each.
                int[] sizes = temps.get(i);
                String size = sizes[0] + "*" + sizes[1];
                if (!arraySupportResolution.contains(size)) {
                    DDLog.e(""+size);
                    arraySupportResolution.add(size);
                }
            }

            // check010Custom edits and returns the same list object. temps is no longer needed
            // once the strings are built.
            ArrayList<String> checkedResolutions = check010Custom(arraySupportResolution);
            temps.clear();
            if (checkedResolutions.size() > 0)
                return checkedResolutions;
        }
        return null;
    }

    /**
     * 特殊处理部分设备的分辨率
     * @param arraySupportResolution
     * @return
     */
    private static ArrayList<String> check010Custom(ArrayList<String> arraySupportResolution) {
        // Stores the parsed list, before any edit, as the device model text "MoLink:[...]". Any
        // failure while saving it is swallowed so that parsing continues.
        try {
            if (arraySupportResolution != null) {
                SPHelper.getInstance().setDeviceModel("MoLink:" + Arrays.toString(arraySupportResolution.toArray()));
            }
        }catch (Exception ignored){}

        // 单录制 1280(720)  1600*1200  1920*1080 (3)
        if (arraySupportResolution != null && arraySupportResolution.size() == 5 &&
                arraySupportResolution.get(0).equals("320*240") &&
                arraySupportResolution.get(1).equals("640*480") &&
                arraySupportResolution.get(2).equals("800*600") &&
                arraySupportResolution.get(3).equals("1024*768") &&
                arraySupportResolution.get(4).equals("1280*720")){
            // First known list: 320*240 is dropped, leaving 640*480, 800*600, 1024*768 and
            // 1280*720. Display names 640*480, 1280*720, 1600*1200 and 1920*1080 pair with those
            // four by index.
            arraySupportResolution.remove(0);
            if (GlobalState.moLinkWifiDeviceConfig != null){
                GlobalState.moLinkWifiDeviceConfig.isDual = false;
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions = new ArrayList<>();
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(0,arraySupportResolution.get(0));
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(1,"1280*720");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(2,"1600*1200");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(3,"1920*1080");
            }

        }else if (arraySupportResolution != null && arraySupportResolution.size() == 4 &&
                arraySupportResolution.get(0).equals("320*240") &&
                arraySupportResolution.get(1).equals("640*360") &&
                arraySupportResolution.get(2).equals("640*480") &&
                arraySupportResolution.get(3).equals("1280*720")){
            // Second known list: the real list stays as it is. Its four entries are shown as
            // 640*480, 1280*720, 1600*1200 and 1920*1080 by index, so 320*240 is displayed as
            // 640*480.
            if (GlobalState.moLinkWifiDeviceConfig != null){
                GlobalState.moLinkWifiDeviceConfig.isDual = false;
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions = new ArrayList<>();
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(0,"640*480");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(1,"1280*720");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(2,"1600*1200");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(3,"1920*1080");
            }

        }else if (arraySupportResolution != null && arraySupportResolution.size() == 5 &&
                    arraySupportResolution.get(0).equals("640*472") &&
                    arraySupportResolution.get(1).equals("640*480") &&
                    arraySupportResolution.get(2).equals("1280*480") &&
                    arraySupportResolution.get(3).equals("1280*712") &&
                    arraySupportResolution.get(4).equals("1280*720")){
            // Third known list: after two removals the list is [1280*480, 1280*712, 1280*720]. The
            // three sets then reverse it to [1280*720, 1280*712, 1280*480], which pair with the
            // display names 1920*1080, 1920*1078 and 1920*720.
            arraySupportResolution.remove(0);
            arraySupportResolution.remove(0);
            arraySupportResolution.set(0,"1280*720");
            arraySupportResolution.set(1,"1280*712");
            arraySupportResolution.set(2,"1280*480");

            if (GlobalState.moLinkWifiDeviceConfig != null){
                GlobalState.moLinkWifiDeviceConfig.isDual = true;
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions = new ArrayList<>();
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(0,"1920*1080");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(1,"1920*1078");
                GlobalState.moLinkWifiDeviceConfig.fakeResolutions.add(2,"1920*720");
                // Asynchronously requests index 0 of this same list, which is 1280*720, and
                // ignores the outcome. Because the task reads the list only when it runs, later
                // edits to the list can change the size that is sent.
                setResolution(arraySupportResolution, 0, new SetParamsListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        }
        // Any list that matches none of the three patterns is returned unchanged.
        return arraySupportResolution;
    }

    /**
     * Turns a signed byte into 0..255. For example, (byte)0xE0 is -32, and -32 + 256 = 224.
     */
    private static int byteToInt(byte b){
        int sum = b;
        if(sum<0)
            sum += 256 ;
        return sum ;
    }

    /**
     * The commands below report onSuccess when the native call returns a value above 0, and
     * onFailed otherwise.
     */
    public interface SetParamsListener{
        void onSuccess();
        void onFailed();
    }

    /**
     * Sends the exact size given, with a fixed 30 as the last native argument.
     */
    public static void setResolution(final int width, final int height, final SetParamsListener listener) {
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                int result = NativeLibs.nativeCmdSetResolution("192.168.10.123", width, height, 30);
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    /**
     * 根据下标切换分辨率
     * @param resolutionText
     * @param resolutionItem
     * @param listener
     */
    public static void setResolution(final List<String> resolutionText, final int resolutionItem,  final SetParamsListener listener) {
        // The "W*H" text is parsed on the pool thread. A bad index or malformed text throws inside
        // the task, and in that case neither callback is called.
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                String sizeText = resolutionText.get(resolutionItem);
                int index = sizeText.indexOf("*");
                int width = Integer.parseInt(sizeText.substring(0, index));
                int height = Integer.parseInt(sizeText.substring(index + 1, sizeText.length()));

                int result = NativeLibs.nativeCmdSetResolution("192.168.10.123", width, height, 30);
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    /**
     * 设置wifi名称
     * @param wifiName
     * @param listener
     */
    public static void setWifiName(final String wifiName, final SetParamsListener listener) {
        // The name is passed through to the native command as it is.
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                int result = NativeLibs.nativeCmdSetName("192.168.10.123", wifiName);
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    /**
     * After a 100 ms pause, finds the current stream size in fakeResolutions and sends the real
     * size at the next index of resolutions, wrapping to 0 after the last one. Example after the
     * third known list: a stream of 1920*1078 is at fake index 1, so index 2 is chosen and
     * 1280*480 is sent. The send is queued as a further task, which then reports to the listener.
     */
    public static void nextResolution(final SetParamsListener listener){
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    // An unknown stream size returns quietly, and no callback fires.
                    if (GlobalState.moLinkWifiDeviceConfig.streamWidth == 0 ||
                            GlobalState.moLinkWifiDeviceConfig.streamHeight == 0)
                        return;

                    DDLog.e("\u5f53\u524d\u5206\u8fa8\u7387\uff1a" + GlobalState.moLinkWifiDeviceConfig.streamWidth + "*" +
                            GlobalState.moLinkWifiDeviceConfig.streamHeight);
                    int width = GlobalState.moLinkWifiDeviceConfig.streamWidth;
                    int height = GlobalState.moLinkWifiDeviceConfig.streamHeight;
                    String streamResolution = width + "*" + height;
                    int resolutionIndex = GlobalState.moLinkWifiDeviceConfig.fakeResolutions.indexOf(streamResolution);
                    DDLog.e("index:" + resolutionIndex);
                    // indexOf gives -1 for a size that is not listed, which makes nextIndex 0 and
                    // selects the first entry.
                    int nextIndex = resolutionIndex + 1;
                    if (nextIndex > GlobalState.moLinkWifiDeviceConfig.resolutions.size() - 1)
                        nextIndex = 0;

                    String sizeText = GlobalState.moLinkWifiDeviceConfig.resolutions.get(nextIndex);
                    int index = sizeText.indexOf("*");
                    int nextWidth = Integer.parseInt(sizeText.substring(0, index));
                    int nextHeight = Integer.parseInt(sizeText.substring(index + 1, sizeText.length()));

                    // 修改分辨率
                    setResolution(nextWidth,nextHeight,listener);
                }catch (Exception e){
                    // Covers a null config or list, or malformed text. In those cases onFailed is
                    // called instead of the send.
                    listener.onFailed();
                    DDLog.e("\u5207\u6362\u5206\u8fa8\u7387\u5931\u8d25:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. When fakeResolutions exists, the chosen display name is swapped
     * for the real entry at the same index; otherwise the text is parsed as it is. A name missing
     * from fakeResolutions gives index -1, and the lookup then throws on the caller's thread
     * rather than reporting onFailed.
     */
    public static void setFakeResolution(String resolutionSetting, SetParamsListener listener) {
        if (GlobalState.moLinkWifiDeviceConfig.fakeResolutions != null){
            int index = GlobalState.moLinkWifiDeviceConfig.fakeResolutions.indexOf(resolutionSetting);
            resolutionSetting = GlobalState.moLinkWifiDeviceConfig.resolutions.get(index);
        }
        int index = resolutionSetting.indexOf("*");
        int width = Integer.parseInt(resolutionSetting.substring(0, index));
        int height = Integer.parseInt(resolutionSetting.substring(index + 1, resolutionSetting.length()));
        // 修改分辨率
        setResolution(width,height,listener);
    }


    /**
     * 设置wifi密码
     * @param wifiPassword
     * @param listener
     */
    public static void setWifiPassword(final String wifiPassword, final SetParamsListener listener) {
        // The password is passed through to the native command as it is.
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                int result = NativeLibs.nativeCmdSetPassword("192.168.10.123", wifiPassword);
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    /**
     * 清除wifi密码
     * @param listener
     */
    public static void resetPassword(final SetParamsListener listener) {
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the password with a single native call. The outcome is reported through
                // the listener like the other commands.
                int result = NativeLibs.nativeCmdClearPassword("192.168.10.123");
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    /**
     * 重启设备
     * @param listener
     */
    public static void rebootDevice(final SetParamsListener listener) {
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                // Only the native call's result is reported; nothing here waits for the device to
                // come back.
                int result = NativeLibs.nativeCmdSendReboot("192.168.10.123");
                if (result > 0)
                    listener.onSuccess();
                else
                    listener.onFailed();
            }
        });
    }

    private static final int CMD_SET_WIFI_NAME = 0x01;
    private static final int CMD_SET_WIFI_PASSWORD = 0x02;
    private static final int CMD_SET_WIFI_CLEAR_PASSWORD = 0x03;
    private static final int CMD_SET_REBOOT = 0x04;
    private static final int CMD_SET_CAMERA_RESOLUTION = 0x08;
    private static final int CMD_GET_CAMERA_RESOLUTION = 0x09;

    /**
     * Holds a single static listener. Each setKeyButtonListener call replaces it, and the pool
     * threads read it on every poll.
     */
    private static KeyButtonListener keyButtonListener;

    /**
     * Loops until isMoLinkDevice becomes false or the config becomes null. Each pass dispatches
     * key codes 1 to 4, ignores other codes and sleeps 500 ms. Calling this method twice starts
     * two loops, and each loop holds one pool thread.
     */
    public static void startKeyButtonStateThread(){
        EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                int remoteKey = 0;
                while (GlobalState.isMoLinkDevice && GlobalState.moLinkWifiDeviceConfig != null){
                    // The native call blocks the loop, so a slow reply stretches the time between
                    // polls beyond 500 ms.
                    remoteKey = NativeLibs.nativeCmdGetRemoteKey("192.168.10.123");
                    if (keyButtonListener != null){
                        switch (remoteKey){
                            case 0x01:
                                keyButtonListener.onKeyPhoto();
                                break;
                            case 0x02:
                                keyButtonListener.onKeyVideo();
                                break;
                            case 0x03:
                                keyButtonListener.onKeyZoomIn();
                                break;
                            case 0x04:
                                keyButtonListener.onKeyZoomOut();
                                break;
                        }
                    }

                    // 重新获取分辨率配置
                    if (GlobalState.moLinkWifiDeviceConfig != null){
                        // Fetches the resolution list only while it is null. A failed parse leaves
                        // it null, so the next pass tries again.
                        if (GlobalState.moLinkWifiDeviceConfig.resolutions == null){
                            byte[] data = NativeLibs.nativeCmdGetResolution("192.168.10.123");
                            ArrayList<String> arraySupportResolution = parseSupportResolutions(data);
                            if (arraySupportResolution != null)
                                GlobalState.moLinkWifiDeviceConfig.resolutions = arraySupportResolution;
                        }
                    }
                    try {
                        // An interrupted sleep is ignored. The while condition is the only way the
                        // loop ends.
                        Thread.sleep(500);
                    }catch (Exception ignored){}
                }
            }
        });

    }

    /**
     * Implementations are called from pool threads, apart from the onGetConfig call that
     * setKeyButtonListener makes on the caller's thread.
     */
    public interface KeyButtonListener{
        void onKeyPhoto();
        void onKeyVideo();
        void onKeyZoomIn();
        void onKeyZoomOut();
        void onGetConfig(MoLinkWifiDeviceConfig config);
    }

    public static void setKeyButtonListener(KeyButtonListener listener){
        keyButtonListener = listener;
        // The new listener receives the current config at once, which may be null, before any key
        // event arrives.
        keyButtonListener.onGetConfig(GlobalState.moLinkWifiDeviceConfig);
    }
}
