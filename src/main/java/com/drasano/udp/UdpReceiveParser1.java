/*
 * Reassembles JPEG images from UDP packages split across several datagrams. Each call to parse
 * appends one package's payload to a shared growable Netty buffer and counts packages per frame
 * id. When a package flagged as last arrives and the count matches the one it declares, the
 * buffered bytes are scanned for JPEG markers and each image found goes to the listener. Otherwise
 * the partial frame is dropped. One shared instance serves all callers, and parse and release lock
 * on it.
 */
package com.drasano.udp;

import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.ParseUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class UdpReceiveParser1 {

    private static volatile UdpReceiveParser1 instance;
    /**
     * Id byte of the frame being collected, compared with byte 0 of each package; starts at 0.
     */
    private int frameId;
    private volatile ByteBuf frameBuffer;
    private onParseResultListener parseResultListener;

    /**
     * Packages appended since the frame id last changed or a frame ended.
     */
    private int pkgNum;
    /**
     * Offset of the latest JPEG start marker in the current scan, or -1 when none is seen.
     */
    private int jpegStartIndex;

    public interface onParseResultListener{
        void onJpegData(byte[] data,short type);

        //电压正常
        void onNormal();
        //电压过低
        void onLowPower();
    }

    private UdpReceiveParser1() {
        pkgNum=0;
        jpegStartIndex=-1;
        frameId =0;
        frameBuffer = Unpooled.buffer(1024*100);
    }
    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static UdpReceiveParser1 getInstance() {
        if (instance == null) {
            synchronized (UdpReceiveParser1.class) {
                if (instance == null) {
                    instance = new UdpReceiveParser1();
                }
            }
        }

        return instance;
    }

    private void clearBuffer(){
        frameBuffer.clear();
        pkgNum = 0;
        jpegStartIndex = -1;
    }


    public synchronized void parse(byte[] data){
        try{
            //buffer nearly full, clear
            if(frameBuffer.readableBytes()>1024*100-256){
                clearBuffer();
            }
            //new frameId
            if(frameId!=data[0]){
                pkgNum = 0;
            }
            frameId = data[0];
            // Skips the 4-byte header; a package shorter than 4 bytes throws and is logged by the
            // catch.
            frameBuffer.writeBytes(data,4,data.length-4);
            pkgNum++;

            boolean isEnd = data[1] == 1;
            DDLog.w("udp数据:"+ParseUtil.byteToHexString(data));
            DDLog.w("udp数据 is end:"+isEnd);
            DDLog.w("udp数据 pkgNum:"+pkgNum);
            DDLog.w("udp数据 data2:"+data[2]);
            if(isEnd){
                // Example: three packages with 3 in byte 2 of the last give pkgNum 3 and are
                // decoded; losing one gives 2, so the buffer is cleared.
                if(pkgNum==data[2]){
                    pkgNum = 0;
                    byte[] frameBytes = getWrittenBytes();
                    int dataLen = frameBytes.length;
                    for(int i=0;i<dataLen-1;i++){
                        // 0xFF 0xD8 starts a JPEG and 0xFF 0xD9 ends one; start at 10 and end at
                        // 500 copy 492 bytes, end marker included.
                        if(frameBytes[i] == -1 && frameBytes[i+1] == -40){
                            jpegStartIndex = i;
                        }
                        if(frameBytes[i] == -1 && frameBytes[i+1] == -39 && jpegStartIndex!=-1 && i>jpegStartIndex){
                            byte[] jpegData = new byte[i-jpegStartIndex+2];
                            System.arraycopy(frameBytes,jpegStartIndex,jpegData,0,jpegData.length);
                            if(parseResultListener!=null){
                                parseResultListener.onJpegData(jpegData,(short)0);
                            }
                        }
                    }
                    jpegStartIndex=-1;
                    // the next frame starts on an empty buffer
                    frameBuffer.clear();
                }else{
                    clearBuffer();
                }
                pkgNum=0;
            }

        }catch (Exception e){
            DDLog.e("解析出错："+e.getMessage());
        }

    }

    private synchronized void parseJpeg(){

    }

    private byte[] getWrittenBytes(){
        if(frameBuffer.writerIndex()<=0){
            return null;
        }
        byte[] bytes = new byte[frameBuffer.writerIndex()];
        frameBuffer.getBytes(0,bytes);
        return bytes;
    }



    /**
     * Leaves pkgNum and jpegStartIndex as they are.
     */
    public synchronized void release(){
        frameId=0;
        frameBuffer.clear();
    }

    public void setParseResultListener(onParseResultListener parseResultListener) {
        this.parseResultListener = parseResultListener;
    }
}
