/*
 * Parses the multipart body by hand: request() reads each part's header lines byte by byte through
 * readLine, takes the Content-Length found by readPartHeaders, then reads exactly that many bytes
 * with readFully. The decoder runs on the calling thread, so decoding speed sets the read pace.
 * The fields call and isClosed are shared with close() and are only touched under the instance
 * lock. request() resets isClosed on entry, so a close() made before a request starts has no
 * effect on it.
 */
package com.drasano.jpeg;

import com.torrelin.baselib.utils.DDLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads an HTTP MJPEG stream (multipart/x-mixed-replace) and feeds every JPEG part to
 * LocalJpegPlayer.decode. One stream at a time; close() from another thread ends it.
 */
public class MjpegProvider {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MjpegProvider instance;

    /**
     * If the stream stalls longer than the read timeout, the read throws, and request() returns -1
     * because isClosed is still false.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();
    /**
     * Kept so close() can cancel the running request.
     */
    private Call call;
    /**
     * Set by close() so that the exception cancelling raises inside request() counts as a normal
     * end (0), not an error.
     */
    private boolean isClosed;

    private MjpegProvider() {
    }

    public static MjpegProvider getInstance() {
        if (instance == null) {
            synchronized (MjpegProvider.class) {
                if (instance == null) {
                    instance = new MjpegProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks while the stream runs. Returns 0 when the stream ends or close() is called, -1 when
     * it cannot be connected or read.
     */
    public int request(String url) {
        Call c;
        synchronized (this) {
            isClosed = false;
            // The call is created and published under the lock. A racing close() either sees it
            // and cancels it, or ran earlier and is undone by the isClosed reset.
            call = client.newCall(new Request.Builder().url(url).build());
            c = call;
        }
        Response response = null;
        try {
            response = c.execute();
            if (!response.isSuccessful()) {
                DDLog.e("mjpeg http " + response.code());
                return -1;
            }
            InputStream in = response.body().byteStream();
            while (true) {
                int length = readPartHeaders(in);
                if (length == -2) {
                    return 0;   // the server ended the stream between parts
                }
                if (length < 0) {
                    DDLog.e("mjpeg part without Content-Length");
                    return -1;
                }
                // A body shorter than its Content-Length throws EOFException, which ends the
                // stream with -1 unless close() was called.
                byte[] jpeg = readFully(in, length);
                LocalJpegPlayer.decode(jpeg, jpeg.length);
            }
        } catch (Exception e) {
            // Cancelling makes execute() or a pending read throw. The flag tells that case apart
            // from a real failure.
            synchronized (this) {
                if (isClosed) {
                    return 0;
                }
            }
            DDLog.e("mjpeg stream error:" + e.getMessage());
            return -1;
        } finally {
            if (response != null) {
                response.close();
            }
            synchronized (this) {
                // Cleared only if unchanged, so a newer request() that has already stored its own
                // call keeps it.
                if (call == c) {
                    call = null;
                }
            }
        }
    }

    public void close() {
        synchronized (this) {
            isClosed = true;
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Skips blank lines, then reads header lines (boundary included) up to the blank line before
     * the body. Returns its Content-Length, -1 without one, -2 at end of stream.
     */
    private int readPartHeaders(InputStream in) throws IOException {
        // Example part: "--frame", "Content-Type: image/jpeg", "Content-Length: 5120", then a
        // blank line; this returns 5120. The blank line left after the previous body arrives while
        // started is false, so it is skipped. A Content-Length that is not a number makes parseInt
        // throw, and request() returns -1.
        int length = -1;
        boolean started = false;
        while (true) {
            String line = readLine(in);
            if (line == null) {
                return -2;
            }
            if (line.isEmpty()) {
                if (started) {
                    return length;
                }
                continue;
            }
            started = true;
            int colon = line.indexOf(':');
            // colon > 0 rejects lines that start with a colon. Header names match without regard
            // to case.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
    }

    private String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                int end = sb.length();
                if (end > 0 && sb.charAt(end - 1) == '\r') {
                    sb.setLength(end - 1);
                }
                return sb.toString();
            }
            // Each byte becomes one char, so header bytes are not decoded as UTF-8.
            sb.append((char) b);
        }
        // At end of stream a partial last line is still returned. Null only when nothing was read.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            // read may return fewer bytes than asked, so this loops until the whole frame is in.
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new EOFException("frame cut short");
            }
            off += n;
        }
        return data;
    }
}
