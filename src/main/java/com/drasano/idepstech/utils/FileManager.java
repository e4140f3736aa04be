package com.drasano.idepstech.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.drasano.idepstech.bean.BaseFile;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The app's media folders on external storage and the shared picture and video lists (newest
 * first). The lists are never replaced, so adapters can hold them.
 * Layout: &lt;external storage&gt;/InspectionCamera/{Pictures, Videos, Crash, .thumbs, .header.png}.
 */
public class FileManager {

    private static volatile FileManager instance;

    private static final String APP_FOLDER = "InspectionCamera";
    /**
     * Free space needed to take a photo or keep recording: 100 MB.
     */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    private final ArrayList<BaseFile> pictureList = new ArrayList<>();
    private final ArrayList<BaseFile> videoList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FileManager() {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }

    private File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
    }

    /**
     * The named folder below the app folder, created when missing.
     */
    private String getDir(String name) {
        File dir = new File(getRootDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public String getPictureDir() {
        return getDir("Pictures");
    }

    public String getVideoDir() {
        return getDir("Videos");
    }

    public String getCrashDir() {
        return getDir("Crash");
    }

    private String getThumbDir() {
        return getDir(".thumbs");
    }

    public ArrayList<BaseFile> getPictureList() {
        return pictureList;
    }

    public ArrayList<BaseFile> getVideoList() {
        return videoList;
    }

    /**
     * Refills both lists from the folders: .jpg pictures and .mp4 videos, newest first.
     */
    public void init() {
        pictureList.clear();
        for (File file : listNewestFirst(getPictureDir(), ".jpg")) {
            pictureList.add(new BaseFile(file.getAbsolutePath(), BaseFile.TYPE_PICTURE));
        }
        videoList.clear();
        for (File file : listNewestFirst(getVideoDir(), ".mp4")) {
            BaseFile video = new BaseFile(file.getAbsolutePath(), BaseFile.TYPE_VIDEO);
            loadVideoInfo(video);
            videoList.add(video);
        }
        DDLog.i("FileManager init: " + pictureList.size() + " pictures, " + videoList.size() + " videos");
    }

    private File[] listNewestFirst(String dir, final String suffix) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        ArrayList<File> result = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.length() > 0 && file.getName().toLowerCase().endsWith(suffix)) {
                result.add(file);
            }
        }
        File[] sorted = result.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        return sorted;
    }

    /**
     * Crash files written by CrashHandler, or null when there are none.
     */
    public ArrayList<String> getCrashFiles() {
        File[] files = new File(getCrashDir()).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Deletes the file (and a video's thumbnail) from disk. The list entry is left to the caller.
     * A file that is already gone counts as deleted.
     */
    public boolean deleteFile(BaseFile baseFile) {
        File file = new File(baseFile.getFilePath());
        boolean deleted = !file.exists() || file.delete();
        if (deleted && baseFile.getThumbPath() != null) {
            new File(baseFile.getThumbPath()).delete();
        }
        return deleted;
    }

    /**
     * Writes the bitmap as JPEG, lists it first among the pictures and tells the media store.
     */
    public boolean saveBmp2Gallery(Context context, Bitmap bitmap, String path) {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return false;
            }
            out.flush();
        } catch (Exception e) {
            DDLog.e("save picture failed: " + e.getMessage());
            file.delete();
            return false;
        } finally {
            closeQuietly(out);
        }
        addFirst(pictureList, new BaseFile(path, BaseFile.TYPE_PICTURE));
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
        return true;
    }

    /**
     * Lists a finished recording first among the videos, with thumbnail and duration, and tells
     * the media store. A missing or empty file is ignored.
     */
    public void saveVideoToGallery(Context context, String path) {
        File file = new File(path);
        if (!file.exists() || file.length() == 0) {
            DDLog.w("no video to save: " + path);
            return;
        }
        BaseFile video = new BaseFile(path, BaseFile.TYPE_VIDEO);
        loadVideoInfo(video);
        addFirst(videoList, video);
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"video/mp4"}, null);
    }

    public boolean isMemoryEnoughToRecording(Context context) {
        File root = getRootDir();
        if (!root.exists()) {
            root.mkdirs();
        }
        long free = root.getUsableSpace();
        if (free < MIN_FREE_BYTES) {
            DDLog.w("free space too low: " + free);
            return false;
        }
        return true;
    }

    /**
     * The cached avatar, or null when none is saved.
     */
    public Bitmap getHeaderBitmap() {
        File file = getHeaderFile();
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void saveHeaderBitmap(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File file = getHeaderFile();
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            DDLog.e("save header failed: " + e.getMessage());
        } finally {
            closeQuietly(out);
        }
    }

    private File getHeaderFile() {
        return new File(getRootDir(), ".header.png");
    }

    /**
     * Fills duration, size, bit rate and thumbnail where the retriever can read them. The
     * thumbnail is the first frame, saved once as JPEG in the thumbnail folder.
     */
    private void loadVideoInfo(BaseFile video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getFilePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                video.setDurationFormatStr(FormatUtil.getFormatTime((int) (Long.parseLong(duration) / 1000)));
            }
            video.setWidth(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            video.setHeight(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            video.setBitRate(parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000);

            File thumb = new File(getThumbDir(), new File(video.getFilePath()).getName() + ".jpg");
            if (!thumb.exists()) {
                Bitmap frame = retriever.getFrameAtTime();
                if (frame != null) {
                    FileOutputStream out = new FileOutputStream(thumb);
                    try {
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } finally {
                        closeQuietly(out);
                    }
                }
            }
            if (thumb.exists()) {
                video.setThumbPath(thumb.getAbsolutePath());
            }
        } catch (Exception e) {
            DDLog.w("video info not read: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds on the main thread, where the adapters read the lists. An entry with the same path
     * (an overwritten file) is dropped first, so a path is listed once.
     */
    private void addFirst(final ArrayList<BaseFile> list, final BaseFile file) {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getFilePath().equals(file.getFilePath())) {
                        list.remove(i);
                    }
                }
                list.add(0, file);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            add.run();
        } else {
            mainHandler.post(add);
        }
    }

    private static void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
