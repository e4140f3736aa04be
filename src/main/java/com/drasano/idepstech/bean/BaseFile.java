/*
 * Holds one media file's path and type plus display data: the last-modified time is fixed at
 * construction, size and relative path are computed from disk on each call, and duration, pixel
 * size, bit rate, thumbnail and selection are set by callers.
 */
package com.drasano.idepstech.bean;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One picture or video in the app's media folders.
 */
public class BaseFile implements Serializable {

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PICTURE = 2;

    private String filePath;
    /**
     * One of TYPE_VIDEO or TYPE_PICTURE as passed in; the constructor does not check it.
     */
    private int mediaType;
    private String thumbPath;
    private String durationFormatStr;
    private String createTimeFormatStr;
    private int width;
    private int height;
    /**
     * Bit rate in kbps.
     */
    private int bitRate;
    private boolean select;

    /**
     * The create time is read from the file's last-modified time.
     */
    public BaseFile(String filePath, int mediaType) {
        this.filePath = filePath;
        this.mediaType = mediaType;
        File file = new File(filePath);
        // A file missing at construction leaves createTimeFormatStr null.
        if (file.exists()) {
            createTimeFormatStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(file.lastModified()));
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getFileName() {
        return new File(filePath).getName();
    }

    /**
     * The path below the external storage root, or null when the file lies elsewhere.
     */
    public String getRelativePath() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The separator is part of the test, so with root "/storage/emulated/0" a path like
        // "/storage/emulated/01/a.jpg" is not taken for a child.
        if (filePath != null && filePath.startsWith(root + File.separator)) {
            // Drops the root and its separator: "/storage/emulated/0/InspectionCamera/a.jpg" gives
            // "InspectionCamera/a.jpg".
            return filePath.substring(root.length() + 1);
        }
        return null;
    }

    /**
     * The file size as text, e.g. "1.25MB".
     */
    public String getSizeFormatStr() {
        // Read from disk on each call; a missing file has length 0 and shows "0B".
        long size = new File(filePath).length();
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Locale.US keeps the decimal point a dot whatever the device language; 1536 bytes
            // gives "1.50KB".
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            // 1,310,720 bytes gives 1310720 / 1024 / 1024 = "1.25MB".
            return String.format(Locale.US, "%.2fMB", size / 1024f / 1024f);
        }
        // Anything from 1 GB up is shown in GB.
        return String.format(Locale.US, "%.2fGB", size / 1024f / 1024f / 1024f);
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getDurationFormatStr() {
        return durationFormatStr;
    }

    public void setDurationFormatStr(String durationFormatStr) {
        this.durationFormatStr = durationFormatStr;
    }

    public String getCreateTimeFormatStr() {
        return createTimeFormatStr;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
