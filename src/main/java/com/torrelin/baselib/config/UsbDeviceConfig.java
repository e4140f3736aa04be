/*
 * Normalizes a USB camera's supported frame sizes and tracks the size currently chosen. The
 * constructor works on the caller's list in place. It sorts by width ascending, drops YUV entries
 * when any MJPEG entry exists, collapses adjacent equal sizes, then logs the result. getFirstSize
 * picks a default from that ordered list and records it as the current size, which setCurSize can
 * later replace.
 */
package com.torrelin.baselib.config;

import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UsbDeviceConfig {
    private List<Size> supportSizes;
    private Size curSize;
    private int productId;

    /**
     * supportSizes must be non-null and modifiable, since it is sorted and pruned through
     * Iterator.remove; the reference is kept, not copied.
     */
    public UsbDeviceConfig(List<Size> supportSizes) {
        this.supportSizes = supportSizes;
        sort(this.supportSizes);
        // 如果有 MJPEG ，就去除所有的 YUV 类型. Before removeRepeat, which keeps the first entry of a
        // size, so a YUV entry cannot take the place of the MJPEG one.
        removeYuvIfHasMjpeg(this.supportSizes);
        removeRepeat(this.supportSizes);
        print();
    }

    /**
     * Returns the smallest-width size whose width lies in 640..1280 inclusive, else the smallest
     * overall. Example: widths 320, 800, 1920 give 800; widths 320, 1920 give 320. A null or empty
     * list returns null and leaves curSize unchanged.
     */
    public Size getFirstSize() {
        if (supportSizes != null && supportSizes.size() > 0) {
            for (Size supportSize : supportSizes) {
                if (640 <= supportSize.width && supportSize.width <= 1280) {
                    curSize = supportSize;
                    return curSize;
                }
            }
            curSize = supportSizes.get(0);
            return curSize;
        }
        return null;
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size curSize) {
        this.curSize = curSize;
    }

    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    /**
     * 排序Sizes
     */
    private void sort(List<Size> supportSizes) {
        // Collections.sort is stable, so entries of equal width keep their incoming order, which
        // decides which of two adjacent duplicates survives.
        Collections.sort(supportSizes, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                return Integer.compare(o1.width, o2.width);
            }
        });
    }

    /**
     * 删除重复的Size
     */
    private void removeRepeat(List<Size> supportSizes) {
        int pre_width=0;
        int pre_height=0;
        Iterator<Size> iterator = supportSizes.iterator();
        while (iterator.hasNext()){
            Size size = iterator.next();
            // An entry is dropped only when both width and height equal the entry just before it,
            // so equal sizes are merged only when the width sort leaves them adjacent.
            if (pre_width==size.width&&pre_height==size.height){
                iterator.remove();
            }
            pre_width = size.width;
            pre_height = size.height;
        }
    }

    /**
     * 遍历 Sizes
     * 如果有 MJPEG ==> true，就去除所有的 YUV 类型
     */
    private void removeYuvIfHasMjpeg(List<Size> supportSizes) {
        boolean hasMjpeg = false;
        Iterator<Size> iterator;
        iterator = supportSizes.iterator();
        while (iterator.hasNext()) {
            Size size = iterator.next();

            // One MJPEG entry is enough to trigger YUV removal, so the scan stops at the first
            // one.
            if (size.type == GlobalState.FORMAT_MJPEG) {
                hasMjpeg = true;
                break;
            }
        }

        if (hasMjpeg) {
            iterator = supportSizes.iterator();
            while (iterator.hasNext()) {
                Size size = iterator.next();

                if (size.type == GlobalState.FORMAT_YUV) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 设备功能打印
     */
    public void print(){
        for (int i = 0; i < supportSizes.size(); i++) {
            DDLog.i("Size:" + supportSizes.get(i).width +"x"+ supportSizes.get(i).height);
        }
        DDLog.w("==============================");
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
