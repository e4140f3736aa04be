// Stand-in for the UVC camera library's preview size (com.serenegiant.usb.Size): one frame
// format and size a camera reports. Only the members this app uses.
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable, Cloneable {
    /** UVC format descriptor type: 6 is MJPEG, 4 is uncompressed (YUYV). */
    public int type;
    public int width;
    public int height;

    Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    private Size(Parcel in) {
        type = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    /** Same format and size; false for null. */
    public boolean equal(Size other) {
        return other != null && other.type == type && other.width == width && other.height == height;
    }

    /** Frame format for UVCCamera.setPreviewSize: MJPEG for type 6, YUYV otherwise. */
    public int getStreamType() {
        return type == UVCCamera.VS_FORMAT_MJPEG ? UVCCamera.FRAME_FORMAT_MJPEG : UVCCamera.FRAME_FORMAT_YUYV;
    }

    @Override
    public Size clone() throws CloneNotSupportedException {
        return (Size) super.clone();
    }

    @Override
    public String toString() {
        return "Size(" + width + "x" + height + ",type=" + type + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
